/*
 * Runs each long-press menu entry on images in Pictures as one sequence, so later steps rest on
 * earlier ones. a.png is copied and so stays for the wallpaper, and c.png is compressed and then
 * renamed to cc.png. The final folder view shows what is left. act finds a grid position through
 * ImageCategoryTest.names, long-presses it and picks the entry by its label. Copy, cut and
 * compress each end with Card.paste in the Files tab's Backup folder.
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
import android.graphics.Color;
import android.net.Uri;
import android.widget.AbsListView;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.SafeBoxOperator;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.Wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

/** Job 3: the long-press actions of an image in the image category. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLongPressTest {

	/**
	 * Set once by Card.start; it serves every paste and the final tab check.
	 */
	private TabsActivity tabs;

	@Test
	public void longPressActions() throws Exception {
		Host.setUp();
		File a = Card.image("Pictures/a.png", 40, 30, Color.RED);
		File b = Card.image("Pictures/b.png", 40, 30, Color.GREEN);
		File c = Card.image("Pictures/c.png", 40, 30, Color.BLUE);
		File d = Card.image("Pictures/d.png", 40, 30, Color.BLACK);
		File e = Card.image("Pictures/e.png", 40, 30, Color.WHITE);
		new File(Host.SDCARD, "Backup").mkdirs();
		tabs = Card.start();
		Card.click(R.id.FileManager_Category_Image);
		Card.click(R.id.FileManager_Category_Detail_Image);
		String sd = Host.SDCARD.getPath();

		// favourite, share, details
		act("a.png", "Add to favourites");
		assertEquals(Ui.text(R.string.FileManger_AddFavorite_Succeed), ShadowToast.getTextOfLatestToast());
		boolean favourite = false;
		for (FileItemMethod f : DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication()).fetchFileMangagerFavorite()) {
			// Any favourite whose path is a.png's sets the flag, and the loop does not stop early.
			favourite |= f.path.equals(a.getPath());
		}
		assertTrue(favourite);
		Card.clearStarted();
		act("a.png", "Send");
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The started intent is a chooser; the ACTION_SEND itself travels as its EXTRA_INTENT and
		// carries a.png as a file Uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));
		act("a.png", "Details");
		assertEquals("a.png", Ui.text(ShadowDialog.getLatestDialog(), R.id.FileManager_DetailDialog_Title));
		// Dismissing it keeps the details dialog from being the latest one when later steps look
		// up dialogs.
		ShadowDialog.getLatestDialog().dismiss();

		// copy, then paste in the Files tab
		act("a.png", "Copy");
		Activity files = Card.paste(tabs, "Backup", R.id.FileManager_Operate_Paste);
		assertTrue(new File(sd, "Backup/a.png").isFile());
		// a.png staying in Pictures tells a copy from a cut, and it is used again for the
		// wallpaper.
		assertTrue(a.isFile());

		// cut
		act("b.png", "Cut");
		Card.paste(tabs, "Backup", R.id.FileManager_Operate_Paste);
		assertTrue(new File(sd, "Backup/b.png").isFile());
		assertFalse(b.exists());

		// compress, then save the zip in the Files tab
		act("c.png", "Compress");
		Card.paste(tabs, "Backup", R.id.FileManager_Operate_Save);
		// The archive is saved under the image name plus .zip and holds the image under its bare
		// name.
		try (ZipFile zip = new ZipFile(new File(sd, "Backup/c.png.zip"))) {
			assertTrue(zip.getEntry("c.png") != null);
		}

		// rename
		act("c.png", "Rename");
		Card.type(ShadowDialog.getLatestDialog(), R.id.FileManager_Rename_Dialog_EditText, "cc.png");
		ShadowDialog.getLatestDialog().findViewById(R.id.FileManager_Rename_Dialog_Confirm).performClick();
		// The test waits until the listing shows cc.png and lets the UI settle before it checks
		// the card.
		Host.until(() -> ImageCategoryTest.names().contains("cc.png"));
		Ui.settle();
		assertTrue(new File(sd, "Pictures/cc.png").isFile());

		// delete asks first
		act("d.png", "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pass(1000);
		assertFalse(d.exists());

		// move to the safe box
		act("e.png", "Move to safe box");
		Host.pass(1000);
		assertFalse(e.exists());
		// The safe-box file is named by getEncryptName of the image's old path, and the image also
		// leaves the category listing.
		assertTrue(new File(SafeBoxOperator.SAFEBOX_FOLDER, SafeBoxOperator.getInstance().getEncryptName(e.getPath())).isFile());
		assertFalse(ImageCategoryTest.names().contains("e.png"));

		// set as wallpaper, through the crop screen
		Card.clearStarted();
		act("a.png", "Set as wallpaper");
		// The crop screen started for the wallpaper is built, and its Save is pressed.
		Activity crop = Card.startNext().get();
		crop.findViewById(R.id.CropImage_Save).performClick();
		// a.png is solid red, so a red centre pixel shows the wallpaper came from it.
		assertEquals(Color.RED, Wallpaper.current.getPixel(Wallpaper.current.getWidth() / 2, Wallpaper.current.getHeight() / 2));

		// open the folder in the Files tab
		act("cc.png", "Open containing folder");
		Host.pass(500);
		// Tab 1 is the Files tab.
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		// Pictures now holds only a.png and cc.png, because b.png was cut, d.png deleted and e.png
		// moved to the safe box.
		assertEquals(Arrays.asList("a.png", "cc.png"), Ui.names(files));
	}

	/** Long press on the image named name, then the menu entry with that label. */
	private void act(String name, String entry) throws Exception {
		AbsListView grid = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Image_GridView);
		// The position is the image's index in the grid adapter's list, so act needs the name to
		// be listed.
		Ui.longPress(grid, ImageCategoryTest.names().indexOf(name));
		Ui.choose(entry);
	}
}
