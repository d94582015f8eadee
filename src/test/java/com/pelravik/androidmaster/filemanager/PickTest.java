/*
 * Drives the file manager the way another app does when it asks for a file. Each test builds an
 * intent, starts TabsActivity with it through pick, opens the Files tab and taps a row. A plain
 * pick answers with the tapped file's Uri. Crop and wallpaper intents instead start
 * CropImageActivity, which save builds and confirms, and the tab screen then finishes with the
 * result. modeFor reads the static mode TabsActivity keeps, so its value belongs to the most
 * recent build.
 */
package com.pelravik.androidmaster.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.filemanager.ui.cropimage.CropImageActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.Wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Another app picks a file, a cropped image or a wallpaper through the Files tab. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {

	@Test
	public void pickReturnsTheTappedFileToTheCaller() throws Exception {
		Host.setUp();
		File doc = Ui.write(Host.SDCARD, "doc.txt", new byte[5]);
		TabsActivity a = pick(new Intent(TabsActivity.AGINLE_PICK_DIRECTORY_ACTION));
		Ui.click(a.getCurrentActivity(), "doc.txt");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) a).getResultCode());
		assertEquals(Uri.fromFile(doc), shadowOf((Activity) a).getResultIntent().getData());
	}

	@Test
	public void theActionAndItsExtrasChooseHowATapAnswers() throws Exception {
		Host.setUp();
		Intent crop = cropIntent();
		// crop is reused, because putExtra changes it in place: the setType below tests an intent
		// that still asks for return-data yet accepts any type, and that combination gives a plain
		// file pick.
		assertEquals(TabsActivity.OUTSIDE_OPERATOR_CROP_IMG, modeFor(crop.putExtra("return-data", true)));
		// A fresh crop intent, so return-data is absent and only set_wallpaper decides the mode.
		assertEquals(TabsActivity.OUTSIDE_OPERATOR_PUT_WALLPAPER, modeFor(cropIntent().putExtra("set_wallpaper", true)));
		assertEquals(TabsActivity.OUTSIDE_OPERATOR_PICK_FILE, modeFor(crop.setType("*/*")));
		assertEquals(TabsActivity.OUTSIDE_OPERATOR_PICK_FILE, modeFor(new Intent(Intent.ACTION_PICK)));
		assertEquals(TabsActivity.OUTSIDE_OPERATOR_NULL, modeFor(new Intent(Intent.ACTION_MAIN)));
	}

	@Test
	public void cropReturnsTheCroppedImageAsDataAndInTheOutputFile() throws Exception {
		Host.setUp();
		image("pic.png");
		Ui.write(Host.SDCARD, "notes.txt", new byte[1]);
		File out = new File(Host.SDCARD, "out.jpg");
		TabsActivity a = pick(cropIntent().putExtra("return-data", true).putExtra("output", Uri.fromFile(out)));
		Ui.click(a.getCurrentActivity(), "notes.txt");
		// A tap on a file that is not an image only shows the toast, and the screen stays open, so
		// the next tap can still go ahead.
		assertEquals(Ui.text(R.string.FileManager_CropImage_NoImageFile), ShadowToast.getTextOfLatestToast());

		Ui.click(a.getCurrentActivity(), "pic.png");
		// The tap does not crop by itself: it starts the crop screen, which Robolectric records as
		// the next started activity and which save then runs.
		save(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(a.isFinishing());
		Intent result = shadowOf((Activity) a).getResultIntent();
		Bitmap data = result.getParcelableExtra("data");
		// The size comes from outputX and outputY in cropIntent, 60 by 40, not from the 400 by 300
		// source; both are 3 to 2, matching aspectX and aspectY.
		assertEquals("60x40", data.getWidth() + "x" + data.getHeight());
		assertEquals(Uri.fromFile(out), result.getData());
		assertTrue(out.length() > 0);
	}

	@Test
	public void wallpaperPickSetsTheCroppedImageAsTheWallpaper() throws Exception {
		Host.setUp();
		image("pic.png");
		TabsActivity a = pick(cropIntent().putExtra("set_wallpaper", true));
		Ui.click(a.getCurrentActivity(), "pic.png");
		save(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Bitmap wallpaper = Wallpaper.current;
		assertEquals("60x40", wallpaper.getWidth() + "x" + wallpaper.getHeight());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) a).getResultCode());
	}

	/**
	 * Asks for a 3:2 crop scaled to 60x40; callers add return-data, output or set_wallpaper to
	 * choose what happens to the crop.
	 */
	private static Intent cropIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra("crop", "true")
				.putExtra("aspectX", 3).putExtra("aspectY", 2).putExtra("outputX", 60).putExtra("outputY", 40);
	}

	/** Another app starts the file manager with the intent; the user opens the Files tab. */
	private static TabsActivity pick(Intent intent) throws Exception {
		TabsActivity a = Robolectric.buildActivity(TabsActivity.class, intent).setup().get();
		Host.pass(1500);
		Ui.tap(a.findViewById(R.id.FileManager_TabsActivity_Tab2));
		return a;
	}

	private static int modeFor(Intent intent) {
		Robolectric.buildActivity(TabsActivity.class, intent).setup();
		// The value is static, so it reflects the setup just above only as long as nothing else
		// starts TabsActivity in between.
		return TabsActivity.getActionOperatorValue();
	}

	/** The crop screen the tap started, where the user saves the frame as it first shows. */
	private static void save(Intent started) throws InterruptedException {
		assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
		Activity crop = Robolectric.buildActivity(CropImageActivity.class, started).setup().get();
		Host.pass(300);
		crop.findViewById(R.id.CropImage_Save).performClick();
		Host.pass(300);
		assertTrue(crop.isFinishing());
	}

	private static void image(String name) throws Exception {
		// An all-black 400x300 RGB PNG written straight to the card; its pixels do not matter,
		// only that it decodes as an image.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(Host.SDCARD, name));
	}
}
