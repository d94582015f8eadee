/*
 * Checks the app's zip support in two ways. Through the Files tab, a long-press entry chooses
 * Compress or Extract here, and the bar's save button runs it in the folder shown at that moment.
 * ZipUtil is also called directly. entries returns a zip's names sorted, so the checks do not
 * depend on the order in which entries were written.
 */
package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.ZipUtil;
import com.pelravik.androidmaster.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Zip and unzip on the Files tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

	@Before
	public void start() throws Exception {
		Host.setUp();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : Collections.list(z.entries())) {
				names.add(e.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void folderZipsAndZipUnpacksIntoFolderOfItsName() throws Exception {
		Ui.write(Host.SDCARD, "docs/a.txt", "A".getBytes());
		Ui.write(Host.SDCARD, "docs/in/b.txt", "B".getBytes());
		// The keep file only makes out exist; the assertion after compressing expects it not to be
		// listed.
		Ui.write(Host.SDCARD, "out/.keep", new byte[0]);
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "docs", "Compress");
		// The choice is made on docs, but the target is the folder opened next; save then writes
		// out/docs.zip there.
		Ui.click(Ui.screen(), "out");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Save);
		File zip = new File(Host.SDCARD, "out/docs.zip");
		assertEquals(Arrays.asList("docs/", "docs/a.txt", "docs/in/", "docs/in/b.txt"), entries(zip));
		assertEquals(Arrays.asList("docs.zip"), Ui.names(Ui.screen()));

		Ui.longPress(Ui.screen(), "docs.zip", "Extract here");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Save);
		// Extracting makes a folder named after the zip, out/docs, and the zip's own top folder
		// docs/ lands inside it, hence docs twice in the path.
		assertEquals("A", read(new File(Host.SDCARD, "out/docs/docs/a.txt")));
		assertEquals("B", read(new File(Host.SDCARD, "out/docs/docs/in/b.txt")));

		Ui.longPress(Ui.screen(), "docs.zip", "Extract here");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Save);
		// With out/docs already there, a second extract is refused with a toast and adds nothing,
		// so out/docs still holds only docs.
		assertEquals(Ui.text(R.string.FileManager_Archive_File_Exists), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("docs"), Arrays.asList(new File(Host.SDCARD, "out/docs").list()));
	}

	@Test
	public void severalFilesZipIntoOneAndComeBackWhole() throws Exception {
		File a = Ui.write(Host.SDCARD, "a.txt", "first".getBytes());
		File d = Ui.write(Host.SDCARD, "d/b.bin", "second".getBytes()).getParentFile();
		File zip = new File(Host.SDCARD, "both.zip");
		ZipUtil.zipFiles(Arrays.asList(a, d), zip);
		// Each item is stored by its name under its own parent, so the folder d gives d/ and
		// d/b.bin beside a.txt.
		assertEquals(Arrays.asList("a.txt", "d/", "d/b.bin"), entries(zip));
		ZipUtil.upZipFile(zip, Host.SDCARD + "/both", new Handler(Looper.getMainLooper()));
		assertEquals("first", read(new File(Host.SDCARD, "both/a.txt")));
		assertEquals("second", read(new File(Host.SDCARD, "both/d/b.bin")));
	}
}
