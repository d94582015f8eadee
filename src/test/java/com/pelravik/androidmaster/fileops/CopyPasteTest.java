/*
 * Covers copy, cut and paste on the Files tab, from single long-press choices to multiple
 * selections with the bar, and the questions asked when an item already exists at the target.
 * pasteInto opens the target folder by its row and then presses Paste, so the target must be
 * listed on the screen shown at that moment. answer presses whichever button carries the given
 * label, then settle waits for the batch to go on or ask again. Answers must therefore be given in
 * the order the questions come.
 */
package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
		Ui.click(Ui.screen(), folder);
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Paste);
	}

	/** Answers the "already exists" question with the button of that label. */
	private static void answer(int label) throws InterruptedException {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The label may sit on any of the three buttons, so each one is checked rather than
		// assuming which holds Overwrite or Skip.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
			if (d.getButton(which).getText().toString().equals(Ui.text(label))) {
				d.getButton(which).performClick();
				Ui.settle();
				return;
			}
		}
		throw new AssertionError("no question with " + Ui.text(label));
	}

	@Test
	public void copyOneThenCutManyIntoAFolder() throws Exception {
		Ui.write(Host.SDCARD, "a.txt", "A".getBytes());
		Ui.write(Host.SDCARD, "dir/in.txt", "I".getBytes());
		Ui.write(Host.SDCARD, "b.txt", "B".getBytes());
		Ui.write(Host.SDCARD, "dst/.keep", new byte[0]);
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "a.txt", "Copy");
		pasteInto("dst");
		assertEquals("A", read("dst/a.txt"));
		assertEquals("A", read("a.txt"));

		// After the paste the screen shows dst; Back goes up to the card root, where dir and b.txt
		// are.
		Ui.back(Ui.tabs);
		Ui.check(Ui.screen(), "dir");
		Ui.check(Ui.screen(), "b.txt");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Cut);
		pasteInto("dst");
		assertEquals("I", read("dst/dir/in.txt"));
		assertEquals("B", read("dst/b.txt"));
		assertFalse(new File(Host.SDCARD, "dir").exists());
		assertFalse(new File(Host.SDCARD, "b.txt").exists());
		// The screen still shows dst: dir comes before the two files, and .keep is not among the
		// names.
		assertEquals(Arrays.asList("dir", "a.txt", "b.txt"), Ui.names(Ui.screen()));
	}

	@Test
	public void skipSkipsOnlyThatItemAndOverwriteReplaces() throws Exception {
		Ui.write(Host.SDCARD, "a.txt", "new a".getBytes());
		Ui.write(Host.SDCARD, "b.txt", "new b".getBytes());
		Ui.write(Host.SDCARD, "c.txt", "new c".getBytes());
		Ui.write(Host.SDCARD, "dst/a.txt", "old a".getBytes());
		Ui.write(Host.SDCARD, "dst/c.txt", "old c".getBytes());
		Ui.openFilesTab();
		Ui.check(Ui.screen(), "a.txt");
		Ui.check(Ui.screen(), "b.txt");
		Ui.check(Ui.screen(), "c.txt");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Copy);
		pasteInto("dst");
		// Only a.txt and c.txt clash, so the first question is about a and the second about c; b
		// goes across without a question.
		answer(R.string.FileManager_Skip);
		answer(R.string.FileManager_Overwrite);
		assertEquals("old a", read("dst/a.txt"));
		assertEquals("new b", read("dst/b.txt"));
		assertEquals("new c", read("dst/c.txt"));
	}

	@Test
	public void folderCutIntoItsOwnSubfolderIsRefused() throws Exception {
		Ui.write(Host.SDCARD, "top/sub/x.txt", "X".getBytes());
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "top", "Cut");
		// top is opened before the paste, so the target becomes top/sub, inside the folder being
		// cut.
		Ui.click(Ui.screen(), "top");
		pasteInto("sub");
		assertEquals(Ui.text(R.string.FileManager_InvalidCopyPath), ShadowToast.getTextOfLatestToast());
		assertEquals("X", read("top/sub/x.txt"));
		assertFalse(new File(Host.SDCARD, "top/sub/top").exists());
	}

	@Test
	public void folderCopiedIntoItselfIsRefused() throws Exception {
		Ui.write(Host.SDCARD, "top/x.txt", "X".getBytes());
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "top", "Copy");
		// pasteInto opens top itself, so the target is the very folder being copied.
		pasteInto("top");
		assertEquals(Ui.text(R.string.FileManager_InvalidCopyPath), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Host.SDCARD, "top/top").exists());
	}

	@Test
	public void folderCutOntoAnExistingFolderMovesEveryChild() throws Exception {
		Ui.write(Host.SDCARD, "A/1.txt", "one".getBytes());
		Ui.write(Host.SDCARD, "A/2.txt", "two".getBytes());
		Ui.write(Host.SDCARD, "A/3.txt", "three".getBytes());
		Ui.write(Host.SDCARD, "dst/A/old.txt", "old".getBytes());
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "A", "Cut");
		pasteInto("dst");
		// There is one question for the folder as a whole. Overwrite merges into dst/A, which
		// keeps old.txt, and the emptied source is removed.
		answer(R.string.FileManager_Overwrite);
		assertEquals("one", read("dst/A/1.txt"));
		assertEquals("two", read("dst/A/2.txt"));
		assertEquals("three", read("dst/A/3.txt"));
		assertEquals("old", read("dst/A/old.txt"));
		assertFalse(new File(Host.SDCARD, "A").exists());
	}

	@Test
	public void folderMergeWaitsForTheAnswerOnEveryClashingChild() throws Exception {
		for (String name : new String[] { "a", "b", "c" }) {
			Ui.write(Host.SDCARD, "M/" + name + ".txt", "new".getBytes());
			Ui.write(Host.SDCARD, "dst/M/" + name + ".txt", "old".getBytes());
		}
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "M", "Copy");
		pasteInto("dst");
		// Overwrite on M leads to one question for each clashing child, a, b and c, and each is
		// answered Skip.
		answer(R.string.FileManager_Overwrite);
		for (int i = 0; i < 3; i++) {
			answer(R.string.FileManager_Skip);
		}
		for (String name : new String[] { "a", "b", "c" }) {
			assertEquals(name, "old", read("dst/M/" + name + ".txt"));
		}
	}

	@Test
	public void folderCutKeepsASkippedChildInTheSource() throws Exception {
		Ui.write(Host.SDCARD, "P/a.txt", "new a".getBytes());
		Ui.write(Host.SDCARD, "P/b.txt", "new b".getBytes());
		Ui.write(Host.SDCARD, "dst/P/b.txt", "old b".getBytes());
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "P", "Cut");
		pasteInto("dst");
		answer(R.string.FileManager_Overwrite);
		// The second question is for b alone, since a has no match in dst/P; skipping it keeps b
		// in P while a moves.
		answer(R.string.FileManager_Skip);
		assertEquals("new a", read("dst/P/a.txt"));
		assertEquals("old b", read("dst/P/b.txt"));
		assertEquals("new b", read("P/b.txt"));
		assertFalse(new File(Host.SDCARD, "P/a.txt").exists());
	}
}
