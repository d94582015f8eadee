/*
 * Drives one favourites flow from start to end under Robolectric. Files are written to the card,
 * then a file and a folder are added from the long-press menu. The favourites screen is reached
 * through the tree while a category detail screen is current, each row is opened, and one row is
 * removed. The row helper reads whatever activity CategoryGroupTab.group currently shows, so it is
 * only called once navigation has landed on the favourites screen. Started intents are read back
 * from the application's shadow, one per click.
 */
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
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.ui.CategoryDetailActivity;
import com.pelravik.androidmaster.filemanager.ui.CategoryFavoriteActivity;
import com.pelravik.androidmaster.filemanager.ui.CategoryGroupTab;
import com.pelravik.androidmaster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Favourites: added from the long-press menu, listed from the tree, opened and removed. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/** The favourites screen's rows, by the name they show. */
	private static View row(String name) {
		// The rows are looked up again on every call, so a row fetched before navigating is never
		// reused. A current activity without this layout id makes rows null, and the loop then
		// throws.
		ViewGroup rows = (ViewGroup) CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.FileManager_Activity_ScrollView_Layout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Every child is assumed to hold a name TextView. A child without one throws a
			// NullPointerException instead of being skipped.
			TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.FileManager_ListView_Item_Name);
			if (t.getText().toString().equals(name)) {
				return rows.getChildAt(i);
			}
		}
		// No row shows exactly this name, so the test fails and the message names the missing
		// favourite.
		throw new AssertionError("no favourite " + name);
	}

	@Test
	public void addListOpenAndRemoveFavourites() throws Exception {
		Host.setUp();
		File note = Ui.write(Host.SDCARD, "note.jpg", "n".getBytes());
		Ui.write(Host.SDCARD, "fav/inside.txt", "i".getBytes());
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "note.jpg", "Add to favourites");
		assertEquals(Ui.text(R.string.FileManger_AddFavorite_Succeed), ShadowToast.getTextOfLatestToast());
		Ui.longPress(Ui.screen(), "fav", "Add to favourites");

		// from a category's detail screen, which the tree's node used to refill instead
		Ui.tap(Ui.tabs.findViewById(R.id.FileManager_TabsActivity_Tab1));
		CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.FileManager_Category_Document).performClick();
		Host.pass(500);
		assertTrue(CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity() instanceof CategoryDetailActivity);
		// Tapping the favourites node while a detail screen is current must replace it with the
		// favourites activity and stay on tab 0.
		Ui.clickTree(Ui.text(R.string.FileManager_Type_Favorite));
		assertEquals(0, Ui.tabs.getTabHost().getCurrentTab());
		Activity favourites = CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity();
		assertTrue(favourites instanceof CategoryFavoriteActivity);
		assertTrue(row("note.jpg").isShown());

		row("note.jpg").performClick();
		// getNextStartedActivity returns the oldest unread started intent, so each click is
		// checked against the intent it produced.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(note), view.getData());

		row("fav").performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The started intent is handed by hand to the running tabs activity. After that, tab 1
		// must list the favourite folder's contents.
		new Instrumentation().callActivityOnNewIntent(Ui.tabs, open); // TabsActivity is singleTask
		Host.pass(500);
		assertEquals(1, Ui.tabs.getTabHost().getCurrentTab());
		assertEquals(Arrays.asList("inside.txt"), Ui.names(Ui.screen()));

		Ui.clickTree(Ui.text(R.string.FileManager_Type_Favorite));
		row("note.jpg").performLongClick();
		Ui.confirm();
		// After note.jpg is removed, two entries remain, with the folder's path at index 1. The
		// list is printed in the failure message.
		assertEquals(Ui.favourites().toString(), 2, Ui.favourites().size());
		assertEquals(new File(Host.SDCARD, "fav").getPath(), Ui.favourites().get(1));
		// row throws when no row shows the name, so this call checks that the folder is still
		// listed after the removal.
		row("fav");
	}
}
