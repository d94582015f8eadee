/*
 * Tests the category scan three ways: the counts the category page shows after the first scan, the
 * rules of JNIClass.categoryFromJNI called directly, and scans that overlap. The overlap tests
 * hold FillCategoryData._writeLock or DatabaseAdapter.category_write_lock on the test thread to
 * stop a scan at a known step, then release it and let time pass. The FillCategoryData singleton
 * is dropped after it is read, so its settings do not carry into the next scan.
 */
package com.pelravik.androidmaster.category;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.jni.JNIClass;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.ui.CategoryActivity;
import com.pelravik.androidmaster.filemanager.ui.CategoryGroupTab;
import com.pelravik.androidmaster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeMap;

/** Job 1: the category scan through the native library fills the table and the page's counts. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScanTest {

	@Test
	public void pageCountsTheScanRefusesTilesBeforeItAndMenuRefreshRescans() throws Exception {
		Host.setUp();
		Card.put("Music/a.mp3");
		Card.put("Movies/b.mp4");
		Card.put("DCIM/Camera/c.jpg");
		Card.put("Pictures/d.png");
		Card.put("Documents/e.txt");
		Card.put("Download/f.zip");
		Card.put("Download/g.apk");
		// The unknown extension falls in no category, so the six counts below add up to 7 of the 8
		// files.
		Card.put("Download/h.unknownext");
		// the scan thread waits for this lock, so the first scan cannot finish while it is held
		Object scanLock = ReflectionHelpers.getStaticField(FillCategoryData.class, "_writeLock");
		// While the lock is held, the audio tile only shows the progress toast and the tab stays
		// on CategoryActivity.
		synchronized (scanLock) {
			Host.launch();
			Card.click(R.id.FileManager_Category_Audio);
			assertEquals(Ui.text(R.string.FileManager_Category_Progress_Message),
					ShadowToast.getTextOfLatestToast());
			assertEquals("CategoryActivity", CategoryGroupTab.group.getLocalActivityManager().getCurrentId());
		}
		// With the lock released, 1500 ms let the first scan finish.
		Host.pass(1500);

		CategoryActivity page = (CategoryActivity) Card.page();
		assertEquals("(1)", Ui.text(page, R.id.FileManager_Category_Audio_Number));
		assertEquals("(1)", Ui.text(page, R.id.FileManager_Category_Video_Number));
		// Both the DCIM/Camera and the Pictures image count here.
		assertEquals("(2)", Ui.text(page, R.id.FileManager_Category_Image_Number));
		assertEquals("(1)", Ui.text(page, R.id.FileManager_Category_Document_Number));
		assertEquals("(1)", Ui.text(page, R.id.FileManager_Category_Zip_Number));
		assertEquals("(1)", Ui.text(page, R.id.FileManager_Category_Apk_Number));

		Card.put("Music/new.ogg");
		// Menu.FIRST + 1 is the option item clicked; the audio count rising to 2 after new.ogg
		// shows that it rescans.
		shadowOf(page).clickMenuItem(Menu.FIRST + 1);
		Host.pass(1500);
		assertEquals("(2)", Ui.text(page, R.id.FileManager_Category_Audio_Number));

		Card.click(R.id.FileManager_Category_Audio);
		// Once the scan is done, the same tile opens the detail page.
		assertEquals("CategoryDetailActivity", CategoryGroupTab.group.getLocalActivityManager().getCurrentId());
	}

	/**
	 * Category by extension (any case), 7 for images under DCIM; hidden entries, .nomedia folders
	 * and, unless system folders are asked for, the blacklist (in any case) are skipped.
	 */
	@Test
	public void scanRules() throws Exception {
		Host.setUp();
		String sd = Host.SDCARD.getPath();
		Card.put("DCIM/Camera/c.JPG");
		Card.put("Pictures/d.png");
		Card.put("Music/a.MP3");
		Card.put("Music/.secret.mp3");
		Card.put(".hidden/x.mp3");
		Card.put("Quiet/.nomedia");
		Card.put("Quiet/y.mp3");
		Card.put("Android/data/z.apk");
		Card.put("Tencent/w.zip");
		// The blacklist is read from the running instance before the singleton is dropped.
		Set<String> black = ReflectionHelpers.getField(FillCategoryData.getInstance(RuntimeEnvironment.getApplication()),
				"blackList");
		// the singleton keeps this test's settings: drop it, as a new process would
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null);

		// The DCIM path is passed in lower case while the folder is DCIM, and c.JPG is still
		// expected as 7.
		TreeMap<String, Integer> found = scan(black.toArray(new String[0]), sd + "/dcim");
		TreeMap<String, Integer> expected = new TreeMap<String, Integer>();
		expected.put(sd + "/DCIM/Camera/c.JPG", 7);
		expected.put(sd + "/Pictures/d.png", 2);
		expected.put(sd + "/Music/a.MP3", 0);
		// Excluded here: the hidden .secret.mp3 and .hidden/x.mp3, the Quiet folder with its
		// .nomedia, and the blacklisted Android/data and Tencent files.
		assertEquals(expected, found);

		expected.put(sd + "/Android/data/z.apk", 5);
		expected.put(sd + "/Tencent/w.zip", 4);
		// With no blacklist, the Android/data and Tencent files come back while hidden and
		// .nomedia entries stay out.
		assertEquals(expected, scan(null, sd + "/dcim"));
	}

	/** A scan started while the last one is storing its results stores its own. */
	@Test
	public void aScanStartedWhileTheLastOneStoresIsStoredToo() throws Exception {
		Host.setUp();
		Card.put("Music/a.mp3");
		FillCategoryData fill = FillCategoryData.getInstance(RuntimeEnvironment.getApplication());
		// the singleton keeps a test's settings: drop it, as a new process would
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null);
		DatabaseAdapter da = DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());
		// the first scan waits for the category table, inside its storing step, meanwhile
		synchronized (ReflectionHelpers.<Object>getStaticField(DatabaseAdapter.class, "category_write_lock")) {
			fill.startThread();
			Thread first = ReflectionHelpers.getStaticField(FillCategoryData.class, "thread");
			// The second scan starts only after the first thread is blocked on the lock, so the
			// two overlap.
			Host.until(() -> first.getState() == Thread.State.BLOCKED);
			Card.put("Music/b.mp3");
			fill.startThread();
		}
		// Both files must end up stored under category 0, the value scanRules expects for audio.
		Host.until(() -> da.fetchFileMangagerCategory(0).size() == 2);
	}

	/**
	 * Maps each path found to its category. A TreeMap makes the comparison ignore scan order, and
	 * a path found twice keeps only its last category.
	 */
	private static TreeMap<String, Integer> scan(String[] blackList, String dcim) {
		TreeMap<String, Integer> m = new TreeMap<String, Integer>();
		for (FileItemMethod f : JNIClass.getInstance().categoryFromJNI(Host.SDCARD.getPath(), blackList, dcim)) {
			m.put(f.path, f.cate);
		}
		return m;
	}
}
