/*
 * Drives the image category of a launched TabsActivity on a card filled with solid-colour PNGs.
 * The first test checks the scaled camera thumbnail and the list/grid switch, then cuts, copies,
 * deletes and sends through the multi-select toolbar, with every paste done in the Files tab. The
 * second test checks that tapping a stale position after a refresh opens nothing. The helpers
 * share one rule: positions come from the grid adapter's list, read by reflection, and select
 * assumes the list view shows its rows in that same order.
 */
package com.pelravik.androidmaster.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.zixing.cap.GenerateQRCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 3: the image category: its two folders, thumbnails, list/grid and the multi-select toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCategoryTest {

	@Test
	public void foldersThumbnailsListGridAndMultiSelect() throws Exception {
		Host.setUp();
		// Clearing the static before any page opens means the category data is built from the
		// images this test writes, not from a value left by an earlier test in the same JVM.
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null); // a new process
		Card.image("DCIM/Camera/p.png", 400, 300, Color.RED);
		File q = Card.image("Pictures/q.png", 40, 30, Color.GREEN);
		File r = Card.image("Pictures/r.png", 40, 30, Color.BLUE);
		File s = Card.image("Pictures/s.png", 40, 30, Color.BLACK);
		new File(Host.SDCARD, "Backup").mkdirs();
		new File(Host.SDCARD, "Moved").mkdirs();
		TabsActivity tabs = Card.start();

		// the camera folder: its images as thumbnails of the image, made small
		Card.click(R.id.FileManager_Category_Image);
		assertEquals(View.VISIBLE, Card.page().findViewById(R.id.FileManager_Category_Detail_ImageLayout).getVisibility());
		Card.click(R.id.FileManager_Category_Detail_Photo);
		assertEquals(Arrays.asList("p.png"), names());
		AbsListView grid = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Image_GridView);
		// The thumbnail is read from the first grid cell's icon, and bitmap unwraps a
		// TransitionDrawable first.
		Bitmap thumb = bitmap(((ImageView) grid.getChildAt(0).findViewById(R.id.FileManager_GridView_Item_Icon)).getDrawable());
		assertEquals(Color.RED, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
		// A red centre pixel shows this is p.png's image, and a width under 400 shows it was
		// scaled down from the 400 by 300 source.
		assertTrue(thumb.getWidth() < 400);

		// the other images, in a list
		Ui.back(tabs);
		Card.click(R.id.FileManager_Category_Detail_Image);
		// File listing order isn't fixed, so the names are compared sorted.
		assertEquals(Arrays.asList("q.png", "r.png", "s.png"), sorted(names()));
		Ui.menu(Card.page(), Ui.text(R.string.FileManager_Menu_BrowserMode_List));
		assertEquals(View.GONE, grid.getVisibility());
		AbsListView list = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Image_ListView);
		assertEquals(View.VISIBLE, list.getVisibility());

		// cut one, paste it in the Files tab
		select("r.png");
		// Clearing started intents first means the intent handed to the tabs is the one Cut
		// starts.
		Card.clearStarted();
		Card.click(R.id.FileManager_Operate_Cut);
		Card.deliverToTabs(tabs);
		// After the hand-over the current tab is the Files activity, which holds the paste button;
		// the same reference is reused for the copy below.
		Activity files = tabs.getCurrentActivity();
		Ui.click(files, "Moved");
		files.findViewById(R.id.FileManager_Operate_Paste).performClick();
		// The 1500 ms pass gives the paste time to run before the card is checked.
		Host.pass(1500);
		assertFalse(r.exists());
		assertTrue(new File(Host.SDCARD, "Moved/r.png").isFile());

		// copy two
		tabs.getTabHost().setCurrentTab(0);
		Host.pass(500);
		select("q.png", "s.png");
		Card.clearStarted();
		Card.click(R.id.FileManager_Operate_Copy);
		Card.deliverToTabs(tabs);
		// Back leaves Moved, where the Files tab still stands from the cut, so Backup can be
		// opened from the card root.
		Ui.back(tabs);
		Ui.click(files, "Backup");
		files.findViewById(R.id.FileManager_Operate_Paste).performClick();
		Host.pass(1500);
		assertEquals(Arrays.asList("q.png", "s.png"), sorted(Arrays.asList(new File(Host.SDCARD, "Backup").list())));
		assertTrue(q.isFile());

		// delete one
		tabs.getTabHost().setCurrentTab(0);
		Host.pass(500);
		// r.png is still listed after the move, now with its path under Moved, so deleting it here
		// removes Moved/r.png.
		select("r.png");
		Card.click(R.id.FileManager_Operate_Delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pass(1500);
		assertFalse(new File(Host.SDCARD, "Moved/r.png").exists());
		// The list keeps the originals, not the Backup copies, so only the Pictures paths of q and
		// s remain.
		assertEquals(Arrays.asList(q.getPath(), s.getPath()), sorted(names(true)));

		// send one: the QR screen of the send job opens with it
		select("q.png");
		Card.clearStarted();
		Card.click(R.id.FileManager_Operate_Send);
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GenerateQRCodeActivity.class.getName(), send.getComponent().getClassName());
		// The size is 1 because only q.png was ticked.
		assertEquals(1, send.getIntExtra("size", 0));
	}

	@Test
	public void anImageTappedAsARefreshedListArrivesIsTheImageShown() throws Exception {
		Host.setUp();
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null); // a new process
		Card.image("Pictures/q.png", 40, 30, Color.GREEN);
		File r = Card.image("Pictures/r.png", 40, 30, Color.BLUE);
		Card.start();
		Card.click(R.id.FileManager_Category_Image);
		Card.click(R.id.FileManager_Category_Detail_Image);
		// shown is r.png's position in the list as it stood before the refresh.
		int shown = names().indexOf("r.png");

		// r.png is deleted elsewhere and Refresh pressed; the new list is ready as r.png is tapped
		r.delete();
		Card.page().findViewById(R.id.FileManager_Top_RefreshBtn).performClick();
		// The page's handler is read by reflection, so the refreshed list is in place before the
		// tap, as a user tapping right after Refresh would meet it.
		Host.posted(ReflectionHelpers.getField(Card.page(), "handler"), 32);
		Card.clearStarted();
		((AbsListView) Card.page().findViewById(R.id.FileManager_Category_Image_GridView)).performItemClick(null, shown, shown);
		// With r.png gone, the old position no longer leads to r.png, and no viewer may start for
		// it.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Host.pass(500);
		assertEquals(Arrays.asList("q.png"), names());
	}

	public static List<String> names() {
		return names(false);
	}

	/** The names the images page lists, or their paths (a copy leaves its original listed). */
	static List<String> names(boolean paths) {
		// Names always come from the grid's adapter, even while the list view is shown; getList is
		// reached by reflection.
		AbsListView list = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Image_GridView);
		List<String> names = new ArrayList<String>();
		for (FileItemMethod f : ReflectionHelpers.<List<FileItemMethod>>callInstanceMethod(list.getAdapter(), "getList")) {
			names.add(paths ? f.path : f.name);
		}
		return names;
	}

	/** Ticks the boxes of the named images in the list. */
	public static void select(String... which) throws Exception {
		AbsListView list = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Image_ListView);
		for (String name : which) {
			int i = names().indexOf(name);
			// getChildAt counts only rows on screen, so the first visible position is subtracted;
			// each named image must be listed and scrolled into view.
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			row.findViewById(R.id.FileManager_ListView_Item_CheckBox).performClick();
		}
		// The 300 ms pass lets the ticks settle before the caller presses a toolbar button.
		Host.pass(300);
	}

	static Bitmap bitmap(Drawable d) {
		if (d instanceof TransitionDrawable) {
			// A TransitionDrawable fades from layer 0 to layer 1, so layer 1 is the picture it
			// ends on.
			d = ((TransitionDrawable) d).getDrawable(1);
		}
		return ((BitmapDrawable) d).getBitmap();
	}

	static List<String> sorted(List<String> l) {
		List<String> s = new ArrayList<String>(l);
		java.util.Collections.sort(s);
		return s;
	}
}
