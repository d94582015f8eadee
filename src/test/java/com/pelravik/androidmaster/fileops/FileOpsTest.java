/*
 * Exercises file operations on the Files tab under Robolectric. Every test starts after Host.setUp
 * and writes its own files onto Host.SDCARD. Each test acts through the UI, then checks both the
 * real file system and what the app records: the favourites list, and the category table read back
 * through DatabaseAdapter. The enter helper fills a dialog field and presses a button. The search
 * helper opens the search dialog either from the menu or from the hardware search key. Toasts,
 * alert dialogs and started intents are read back from Robolectric shadows.
 */
package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.ui.DetailDialog;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.ShellDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Date;

/** New, rename, delete, details, search and send on the Files tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

	/**
	 * Every test begins with Host.setUp, so no test depends on the files or records of an earlier
	 * one.
	 */
	@Before
	public void start() throws Exception {
		Host.setUp();
	}

	/**
	 * Sets the text, presses the button, then calls Host.pass(200). The dialog is left in whatever
	 * state the app leaves it, so callers can assert whether it is still showing.
	 */
	private static void enter(Dialog d, int field, String text, int button) throws InterruptedException {
		((EditText) d.findViewById(field)).setText(text);
		d.findViewById(button).performClick();
		Host.pass(200);
	}

	@Test
	public void newFolderAndFileWithNameChecks() throws Exception {
		Ui.openFilesTab();
		Ui.menu(Ui.screen(), "New");
		Dialog d = Ui.dialog();
		d.findViewById(R.id.FileManager_Create_NewFolder).performClick();
		// Each forbidden character is tried inside an otherwise plain name. The toast is reset
		// first so a toast left by the previous character cannot pass the check, and the character
		// is the assertion message.
		for (char c : "\\/:*?\"<>|".toCharArray()) {
			ShadowToast.reset();
			enter(d, R.id.new_dir_et, "a" + c + "b", R.id.btn_new_dir_ok);
			assertEquals("" + c, Ui.text(R.string.FileManager_Rename_WrongFormat), ShadowToast.getTextOfLatestToast());
		}
		enter(d, R.id.new_dir_et, "文".repeat(86), R.id.btn_new_dir_ok); // 258 bytes in UTF-8
		assertEquals(Ui.text(R.string.FileManager_Rename_TooLong_Name), ShadowToast.getTextOfLatestToast());
		// A rejected name leaves the same dialog open for the next try. Only the valid name docs
		// creates the folder and closes it.
		assertTrue(d.isShowing());
		enter(d, R.id.new_dir_et, "docs", R.id.btn_new_dir_ok);
		assertTrue(new File(Host.SDCARD, "docs").isDirectory());
		assertFalse(d.isShowing());

		Ui.menu(Ui.screen(), "New");
		d = Ui.dialog();
		// This time the folder option is not chosen, so the typed name is created as a plain file.
		enter(d, R.id.new_dir_et, "note.txt", R.id.btn_new_dir_ok);
		assertTrue(new File(Host.SDCARD, "note.txt").isFile());
		// The folder is listed before the file.
		assertEquals(Arrays.asList("docs", "note.txt"), Ui.names(Ui.screen()));
	}

	@Test
	public void renameMovesFavouriteAndCategoryRows() throws Exception {
		File old = Ui.write(Host.SDCARD, "old.txt", "text".getBytes());
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "old.txt", "Add to favourites");
		// Category 3 is read straight from the database. It holds exactly the file's path before
		// the rename and must hold the new path after it.
		DatabaseAdapter da = DatabaseAdapter.getInstance(Ui.tabs);
		assertEquals(old.getPath(), Ui.favourites().get(1));
		assertEquals("[" + old.getPath() + "]", da.fetchFileMangagerCategory(3).toString());
		Ui.longPress(Ui.screen(), "old.txt", "Rename");
		Dialog d = Ui.dialog();
		// A name containing | is rejected with a toast and the dialog stays open, so the same
		// dialog takes the valid name next.
		enter(d, R.id.FileManager_Rename_Dialog_EditText, "n|ew.txt", R.id.FileManager_Rename_Dialog_Confirm);
		assertEquals(Ui.text(R.string.FileManager_Rename_WrongFormat), ShadowToast.getTextOfLatestToast());
		enter(d, R.id.FileManager_Rename_Dialog_EditText, "new.txt", R.id.FileManager_Rename_Dialog_Confirm);
		assertFalse(old.exists());
		File now = new File(Host.SDCARD, "new.txt");
		assertTrue(now.isFile());
		assertEquals(Arrays.asList("new.txt"), Ui.names(Ui.screen()));
		assertEquals(now.getPath(), Ui.favourites().get(1));
		assertEquals("[" + now.getPath() + "]", da.fetchFileMangagerCategory(3).toString());
	}

	@Test
	public void deleteOneAndManyDropsTheirRows() throws Exception {
		File one = Ui.write(Host.SDCARD, "one.txt", "1".getBytes());
		// Two getParentFile calls step from dir/sub/two.txt up to dir, so the multi-delete has to
		// remove a nested, non-empty folder.
		File dir = Ui.write(Host.SDCARD, "dir/sub/two.txt", "2".getBytes()).getParentFile().getParentFile();
		File three = Ui.write(Host.SDCARD, "three.txt", "3".getBytes());
		Ui.write(Host.SDCARD, "keep.txt", "k".getBytes());
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "one.txt", "Add to favourites");
		Ui.longPress(Ui.screen(), "dir", "Add to favourites");
		DatabaseAdapter da = DatabaseAdapter.getInstance(Ui.tabs);
		// three.txt is never made a favourite but is already in category 3. Deleting it must
		// therefore remove category rows too, not only favourites.
		assertTrue(da.fetchFileMangagerCategory(3).contains(three.getPath()));

		// A single delete from the long-press menu, confirmed, removes the file and its row.
		Ui.longPress(Ui.screen(), "one.txt", "Delete");
		Ui.confirm();
		assertFalse(one.exists());
		assertEquals(Arrays.asList("dir", "keep.txt", "three.txt"), Ui.names(Ui.screen()));

		// Checking two entries and pressing the bar's delete removes both together, including the
		// folder.
		Ui.check(Ui.screen(), "dir");
		Ui.check(Ui.screen(), "three.txt");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Delete);
		Ui.confirm();
		assertFalse(dir.exists());
		assertFalse(three.exists());
		assertEquals(Arrays.asList("keep.txt"), Ui.names(Ui.screen()));
		assertEquals(Ui.text(R.string.FileManager_LongClick_Delete_Succeed), ShadowToast.getTextOfLatestToast());
		// Both favourites were deleted, leaving one entry in the list.
		assertEquals(1, Ui.favourites().size());
		assertFalse(da.fetchFileMangagerCategory(3).contains(one.getPath()));
		assertFalse(da.fetchFileMangagerCategory(3).contains(three.getPath()));
	}

	@Test
	public void detailsShowFileAndSummedFolder() throws Exception {
		// The folder size sums files at every depth: a.txt is 5 bytes and in/b.txt is 7, so docs
		// must show 12B.
		File f = Ui.write(Host.SDCARD, "docs/a.txt", "12345".getBytes());
		Ui.write(Host.SDCARD, "docs/in/b.txt", "1234567".getBytes());
		// A fixed modified time makes the date text predictable. The expectation formats it with
		// Date.toLocaleString.
		f.setLastModified(1500000000000L);
		Ui.openFilesTab();
		Ui.click(Ui.screen(), "docs");
		Ui.longPress(Ui.screen(), "a.txt", "Details");
		Dialog d = Ui.dialog();
		assertEquals("a.txt", Ui.text(d, R.id.FileManager_DetailDialog_Title));
		assertEquals("Path: " + f.getPath(), Ui.text(d, R.id.FileManager_DetailDialog_Path));
		assertEquals("Size: 5B", Ui.text(d, R.id.FileManager_DetailDialog_Size));
		assertEquals("Modified: " + new Date(1500000000000L).toLocaleString(), Ui.text(d, R.id.FileManager_DetailDialog_LastModified));
		// A file on the card shows no permission section. The next test shows it for a file
		// outside the card.
		assertFalse(d.findViewById(R.id.FileManager_Detail_Permission_Layout).isShown());
		d.findViewById(R.id.FileManager_DetailDialog_Cancel).performClick();

		Ui.back(Ui.tabs);
		Ui.longPress(Ui.screen(), "docs", "Details");
		Ui.settle();
		// The folder's dialog is fetched by its DetailDialog class once the UI has settled.
		d = Ui.shown(DetailDialog.class);
		assertEquals("Type: Folder", Ui.text(d, R.id.FileManager_DetailDialog_Type));
		assertEquals("Size: 12B", Ui.text(d, R.id.FileManager_DetailDialog_Size));
	}

	@Test
	public void permissionsOutsideTheCardChangeThroughRootShell() throws Exception {
		// The folder is made in the card's parent directory, so it lies outside Host.SDCARD.
		File dir = new File(Host.SDCARD.getParentFile(), "outside");
		dir.mkdirs();
		File f = new File(dir, "run.sh");
		f.createNewFile();
		// Owner write without owner execute, which the checkboxes must show before anything
		// changes.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		Ui.openFilesTab();
		// tapping the current Files tab again steps out of the card to the root; then down
		Ui.tap(Ui.tabs.findViewById(R.id.FileManager_TabsActivity_Tab2));
		Host.pass(200);
		// The absolute path, minus its leading slash and split on /, gives each folder to tap down
		// from the root. For example, /x/outside gives x and then outside.
		for (String name : dir.getPath().substring(1).split("/")) {
			Ui.click(Ui.screen(), name);
		}
		Ui.longPress(Ui.screen(), "run.sh", "Details");
		Dialog d = Ui.dialog();
		assertTrue(d.findViewById(R.id.FileManager_Detail_Permission_Layout).isShown());
		assertTrue(((CheckBox) d.findViewById(R.id.Owner_Write_CheckBox)).isChecked());
		assertFalse(((CheckBox) d.findViewById(R.id.Owner_Execute_CheckBox)).isChecked());
		d.findViewById(R.id.Owner_Execute_CheckBox).performClick();
		d.findViewById(R.id.FileManager_DetailDialog_Confirm).performClick();
		// The mode is read back from the real file. Only owner execute is added, so rw-r--r--
		// becomes rwxr--r--.
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		assertEquals(Ui.text(R.string.FileManager_Detail_Permission_Change_Succeed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * key picks the hardware search key instead of the menu entry. Both paths must open the same
	 * dialog, whose two checkboxes choose whether to search subfolders and whether to ignore case.
	 */
	private static void search(String text, boolean sub, boolean ignoreCase, boolean key) throws Exception {
		if (key) {
			Ui.tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		} else {
			Ui.menu(Ui.screen(), "Search");
		}
		Dialog d = Ui.dialog();
		((CheckBox) d.findViewById(R.id.SearchDialog_SubFolder)).setChecked(sub);
		((CheckBox) d.findViewById(R.id.SearchDialog_IgnoreCase)).setChecked(ignoreCase);
		enter(d, R.id.SearchDialog_Text, text, R.id.SearchDialog_Ok);
		Ui.settle();
	}

	@Test
	public void searchByNameReplacesListAndBackRestores() throws Exception {
		Ui.write(Host.SDCARD, "Report.TXT", new byte[0]);
		Ui.write(Host.SDCARD, "other.txt", new byte[0]);
		Ui.write(Host.SDCARD, "sub/report-2.txt", new byte[0]);
		Ui.write(Host.SDCARD, "sub/deep/old-report.doc", new byte[0]);
		Ui.openFilesTab();
		// With subfolders and ignored case, report matches Report.TXT and the two names under sub,
		// but not other.txt.
		search("report", true, true, false);
		assertEquals(Arrays.asList("old-report.doc", "Report.TXT", "report-2.txt"), Ui.names(Ui.screen()));
		// Back restores the folder's own listing, with the folder first.
		Ui.back(Ui.tabs);
		assertEquals(Arrays.asList("sub", "other.txt", "Report.TXT"), Ui.names(Ui.screen()));

		// Without subfolders and with case kept, lowercase report matches nothing, so a not-found
		// dialog appears. Its message is the first child of the content view.
		search("report", false, false, false);
		ViewGroup message = (ViewGroup) Ui.dialog().findViewById(android.R.id.content);
		assertEquals(Ui.text(R.string.FileManager_Search_Dialog_NotFound), ((TextView) message.getChildAt(0)).getText().toString());
		// Typed with a capital R and started from the search key, the same search finds only
		// Report.TXT.
		search("Report", false, false, true);
		assertEquals(Arrays.asList("Report.TXT"), Ui.names(Ui.screen()));
	}

	@Test
	public void sendStartsActionSendWithTheFile() throws Exception {
		File f = Ui.write(Host.SDCARD, "photo.jpg", "jpeg".getBytes());
		Ui.openFilesTab();
		Ui.longPress(Ui.screen(), "photo.jpg", "Send");
		// Send starts a chooser that wraps an ACTION_SEND intent. Its stream extra is the file's
		// file Uri.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteOnACardWithCapitalsAsksThePlainQuestion() throws Exception {
		// The files live on the card returned by ShellDevices.mountSecondCard, which the Files
		// tab's second tap reaches.
		File card2 = ShellDevices.mountSecondCard();
		File one = Ui.write(card2, "one.txt", "1".getBytes());
		File two = Ui.write(card2, "two.txt", "2".getBytes());
		TabsActivity a = Ui.openFilesTab();
		Ui.tap(a.findViewById(R.id.FileManager_TabsActivity_Tab2));
		Ui.check(Ui.screen(), "one.txt");
		Ui.check(Ui.screen(), "two.txt");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Delete);
		// The confirm dialog's title must be the plain confirm-delete string.
		assertEquals(Ui.text(R.string.FileManager_LongClick_ConfirmDelete),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Ui.confirm();
		assertFalse(one.exists());
		assertFalse(two.exists());
	}
}
