package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Copy, cut and paste on the Files tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CopyPasteTest {

	@Before
	public void start() throws Exception {
		Host.setUp();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(Host.SDCARD, path).toPath()), "UTF-8");
	}

	private static void pasteInto(String folder) throws Exception {
		Ui.tap(folder);
		Ui.clickBar(R.id.FileManager_Operate_Paste);
	}

	/** Answers the "already exists" question with the button of that label. */
	private static void answer(int label) throws InterruptedException {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
			if (d.getButton(which).getText().toString().equals(Ui.string(label))) {
				d.getButton(which).performClick();
				Ui.settle();
				return;
			}
		}
		throw new AssertionError("no question with " + Ui.string(label));
	}

	@Test
	public void copyOneThenCutManyIntoAFolder() throws Exception {
		Ui.file("a.txt", "A");
		Ui.file("dir/in.txt", "I");
		Ui.file("b.txt", "B");
		Ui.file("dst/.keep", "");
		Ui.openFilesTab();
		Ui.longPress("a.txt", "Copy");
		pasteInto("dst");
		assertEquals("A", read("dst/a.txt"));
		assertEquals("A", read("a.txt"));

		Ui.tabs.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Host.pass(200);
		Ui.check("dir");
		Ui.check("b.txt");
		Ui.clickBar(R.id.FileManager_Operate_Cut);
		pasteInto("dst");
		assertEquals("I", read("dst/dir/in.txt"));
		assertEquals("B", read("dst/b.txt"));
		assertFalse(new File(Host.SDCARD, "dir").exists());
		assertFalse(new File(Host.SDCARD, "b.txt").exists());
		assertEquals("dir,a.txt,b.txt", Ui.names());
	}

	@Test
	public void skipSkipsOnlyThatItemAndOverwriteReplaces() throws Exception {
		Ui.file("a.txt", "new a");
		Ui.file("b.txt", "new b");
		Ui.file("c.txt", "new c");
		Ui.file("dst/a.txt", "old a");
		Ui.file("dst/c.txt", "old c");
		Ui.openFilesTab();
		Ui.check("a.txt");
		Ui.check("b.txt");
		Ui.check("c.txt");
		Ui.clickBar(R.id.FileManager_Operate_Copy);
		pasteInto("dst");
		answer(R.string.FileManager_Skip);
		answer(R.string.FileManager_Overwrite);
		assertEquals("old a", read("dst/a.txt"));
		assertEquals("new b", read("dst/b.txt"));
		assertEquals("new c", read("dst/c.txt"));
	}

	@Test
	public void folderCutIntoItsOwnSubfolderIsRefused() throws Exception {
		Ui.file("top/sub/x.txt", "X");
		Ui.openFilesTab();
		Ui.longPress("top", "Cut");
		Ui.tap("top");
		pasteInto("sub");
		assertEquals(Ui.string(R.string.FileManager_InvalidCopyPath), ShadowToast.getTextOfLatestToast());
		assertEquals("X", read("top/sub/x.txt"));
		assertFalse(new File(Host.SDCARD, "top/sub/top").exists());
	}

	@Test
	public void folderCutOntoAnExistingFolderMovesEveryChild() throws Exception {
		Ui.file("A/1.txt", "one");
		Ui.file("A/2.txt", "two");
		Ui.file("A/3.txt", "three");
		Ui.file("dst/A/old.txt", "old");
		Ui.openFilesTab();
		Ui.longPress("A", "Cut");
		pasteInto("dst");
		answer(R.string.FileManager_Overwrite);
		assertEquals("one", read("dst/A/1.txt"));
		assertEquals("two", read("dst/A/2.txt"));
		assertEquals("three", read("dst/A/3.txt"));
		assertEquals("old", read("dst/A/old.txt"));
		assertFalse(new File(Host.SDCARD, "A").exists());
	}
}
