package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.Node;
import com.pelravik.androidmaster.filemanager.ui.CategoryDetailActivity;
import com.pelravik.androidmaster.filemanager.ui.CategoryFavoriteActivity;
import com.pelravik.androidmaster.filemanager.ui.CategoryGroupTab;
import com.pelravik.androidmaster.filemanager.ui.TreeDirectoryView;
import com.pelravik.androidmaster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Favourites: added from the long-press menu, listed from the tree, opened and removed. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/** Taps the tree's node with that text. */
	private static void tapTree(String text) throws InterruptedException {
		ListView tree = TreeDirectoryView.getListView();
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			View row = tree.getAdapter().getView(i, null, tree);
			if (((Node) row.getTag(R.string.tree_node)).getText().equals(text)) {
				tree.performItemClick(row, i, i);
				Host.pass(500);
				return;
			}
		}
		throw new AssertionError("no tree node " + text);
	}

	/** The favourites screen's rows, by the name they show. */
	private static View row(String name) {
		ViewGroup rows = (ViewGroup) CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.FileManager_Activity_ScrollView_Layout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.FileManager_ListView_Item_Name);
			if (t.getText().toString().equals(name)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no favourite " + name);
	}

	@Test
	public void addListOpenAndRemoveFavourites() throws Exception {
		Host.setUp();
		File note = Ui.file("note.jpg", "n");
		Ui.file("fav/inside.txt", "i");
		Ui.openFilesTab();
		Ui.longPress("note.jpg", "Add to favourites");
		assertEquals(Ui.string(R.string.FileManger_AddFavorite_Succeed), ShadowToast.getTextOfLatestToast());
		Ui.longPress("fav", "Add to favourites");

		// from a category's detail screen, which the tree's node used to refill instead
		Ui.touch(Ui.tabs.findViewById(R.id.FileManager_TabsActivity_Tab1));
		CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.FileManager_Category_Document).performClick();
		Host.pass(500);
		assertTrue(CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity() instanceof CategoryDetailActivity);
		tapTree(Ui.string(R.string.FileManager_Type_Favorite));
		assertEquals(0, Ui.tabs.getTabHost().getCurrentTab());
		Activity favourites = CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity();
		assertTrue(favourites instanceof CategoryFavoriteActivity);
		assertTrue(row("note.jpg").isShown());

		row("note.jpg").performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(note), view.getData());

		row("fav").performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		new Instrumentation().callActivityOnNewIntent(Ui.tabs, open); // TabsActivity is singleTask
		Host.pass(500);
		assertEquals(1, Ui.tabs.getTabHost().getCurrentTab());
		assertEquals("inside.txt", Ui.names());

		tapTree(Ui.string(R.string.FileManager_Type_Favorite));
		row("note.jpg").performLongClick();
		Ui.confirm();
		assertEquals(Ui.favourites().toString(), 2, Ui.favourites().size());
		assertEquals(new File(Host.SDCARD, "fav").getPath(), Ui.favourites().get(1));
		row("fav");
	}
}
