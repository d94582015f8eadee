package com.pelravik.androidmaster.viewer;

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
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.category.ImageCategoryTest;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.methods.FlingGallery;
import com.pelravik.androidmaster.filemanager.ui.ImageViewer;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.Wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 6: the image viewer, opened from the image category (ACTION_VIEW of image/*). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

	private Activity viewer;
	private FlingGallery gallery;

	@Test
	public void swipeZoomDeleteWallpaperRenameDetailsSend() throws Exception {
		Host.setUp();
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null); // a new process
		Card.image("Pictures/a.png", 640, 480, Color.RED);
		Card.image("Pictures/b.png", 640, 480, Color.GREEN);
		Card.image("Pictures/c.png", 640, 480, Color.BLUE);
		AbsListView grid = imagesPage();
		open(grid, 0);
		// the viewer pages through its folder in the order the folder lists them
		List<String> folder = new ArrayList<String>(ReflectionHelpers.<List<String>>getStaticField(ImageViewer.class, "pathes"));
		assertEquals(3, folder.size());

		// swipes move one image, and stop at the ends
		for (int i = 0; i < 3; i++) {
			swipe(1);
		}
		assertEquals("Pictures(1/3)", Ui.text(viewer, R.id.Filemanager_ImageViewer_Title));
		assertEquals(colorOf(folder.get(0)), shownColor());
		swipe(-1);
		assertEquals("Pictures(2/3)", Ui.text(viewer, R.id.Filemanager_ImageViewer_Title));
		assertEquals(colorOf(folder.get(1)), shownColor());

		// pinch zoom doubles the scale; a flick then moves the image, not the page
		pinch(100, 200);
		assertEquals(2f, scale(), 0.01f);
		float x = translation();
		swipe(1, 4);
		assertEquals(x + 40, translation(), 0.5f);
		assertEquals("Pictures(2/3)", Ui.text(viewer, R.id.Filemanager_ImageViewer_Title));

		// send, set as wallpaper, details
		Card.clearStarted();
		shadowOf(viewer).clickMenuItem(Menu.FIRST + 1);
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent sent = send.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(folder.get(1), ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		shadowOf(viewer).clickMenuItem(Menu.FIRST + 2);
		Activity crop = Card.startNext().get();
		crop.findViewById(R.id.CropImage_Save).performClick();
		assertEquals(colorOf(folder.get(1)), Wallpaper.current.getPixel(Wallpaper.current.getWidth() / 2, Wallpaper.current.getHeight() / 2));
		shadowOf(viewer).clickMenuItem(Menu.FIRST + 5);
		assertEquals(new File(folder.get(1)).getName(), Ui.text(ShadowDialog.getLatestDialog(), R.id.FileManager_DetailDialog_Title));
		ShadowDialog.getLatestDialog().dismiss();

		// rename
		shadowOf(viewer).clickMenuItem(Menu.FIRST + 3);
		Card.type(ShadowDialog.getLatestDialog(), R.id.FileManager_Rename_Dialog_EditText, "renamed.png");
		ShadowDialog.getLatestDialog().findViewById(R.id.FileManager_Rename_Dialog_Confirm).performClick();
		assertFalse(new File(folder.get(1)).exists());
		assertTrue(new File(Host.SDCARD, "Pictures/renamed.png").isFile());

		// delete asks, then deletes the current image
		viewer.findViewById(R.id.Filemanager_ImageViewer_Delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Card.frames(viewer, 1000);
		assertFalse(new File(Host.SDCARD, "Pictures/renamed.png").exists());
		assertEquals("Pictures(2/2)", Ui.text(viewer, R.id.Filemanager_ImageViewer_Title));
		assertEquals(colorOf(folder.get(2)), shownColor());
	}

	@Test
	public void aPageWhoseFileIsNoImageTakesASwipeToTheNextPage() throws Exception {
		Host.setUp();
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null); // a new process
		Card.image("Pictures/a.png", 640, 480, Color.RED);
		Card.put("Pictures/b.png");
		AbsListView grid = imagesPage();
		int b = ImageCategoryTest.names().indexOf("b.png");
		open(grid, b);
		int page = ReflectionHelpers.<List<String>>getStaticField(ImageViewer.class, "pathes").indexOf(new File(Host.SDCARD, "Pictures/b.png").getPath());
		swipe(page == 0 ? -1 : 1);
		assertEquals("Pictures(" + (page == 0 ? 2 : 1) + "/2)", Ui.text(viewer, R.id.Filemanager_ImageViewer_Title));
		assertEquals(Color.RED, shownColor());
	}

	/** Opens the image category's detail page from the started app; returns its grid. */
	private static AbsListView imagesPage() throws Exception {
		Card.start();
		Card.click(R.id.FileManager_Category_Image);
		Card.click(R.id.FileManager_Category_Detail_Image);
		Host.pass(500);
		Card.clearStarted();
		return (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Image_GridView);
	}

	/** Taps the grid's image at this position and waits for the viewer to draw it. */
	private void open(AbsListView grid, int position) throws Exception {
		grid.performItemClick(null, position, position);
		viewer = Card.startNext().get();
		gallery = (FlingGallery) viewer.findViewById(R.id.horizontalview);
		Card.frames(viewer, 200);
	}

	private ImageView current() {
		ViewGroup item = (ViewGroup) ReflectionHelpers.<View[]>getField(gallery, "mViews")[1];
		return (ImageView) item.getChildAt(0);
	}

	private int shownColor() {
		Bitmap b = ((BitmapDrawable) current().getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private float scale() {
		float[] m = new float[9];
		current().getImageMatrix().getValues(m);
		return m[0];
	}

	private float translation() {
		float[] m = new float[9];
		current().getImageMatrix().getValues(m);
		return m[2];
	}

	private static int colorOf(String path) {
		String name = new File(path).getName();
		return name.startsWith("a") ? Color.RED : name.startsWith("b") ? Color.GREEN : Color.BLUE;
	}

	/** A finger swipe across the gallery: dir 1 to the right (previous), -1 to the left (next). */
	private void swipe(int dir) throws Exception {
		swipe(dir, 20);
	}

	/** Ten moves of step pixels in 100 ms. */
	private void swipe(int dir, int step) throws Exception {
		long t = SystemClock.uptimeMillis();
		float y = gallery.getHeight() / 2f, x0 = gallery.getWidth() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++) {
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + dir * i * step, y, 0));
		}
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x0 + dir * 10 * step, y, 0));
		Card.frames(viewer, 600);

	}

	/** Two fingers spread from a distance of from to a distance of to pixels. */
	private void pinch(float from, float to) throws Exception {
		long t = SystemClock.uptimeMillis();
		float cx = gallery.getWidth() / 2f, cy = gallery.getHeight() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
		gallery.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
		gallery.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, cx, cy, to));
		gallery.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, cx - to / 2, cy, 0));
		Card.frames(viewer, 100);
	}

	private static MotionEvent two(long t, int action, float cx, float cy, float dist) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = cx + (i == 0 ? -dist / 2 : dist / 2);
			c[i].y = cy;
		}
		return MotionEvent.obtain(t, t + 20, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
