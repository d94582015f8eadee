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
import com.pelravik.androidmaster.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;

/** New, rename, delete, details, search and send on the Files tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

	@Before
	public void start() throws Exception {
		Host.setUp();
	}

	private static void enter(Dialog d, int field, String text, int button) throws InterruptedException {
		((EditText) d.findViewById(field)).setText(text);
		d.findViewById(button).performClick();
		Host.pass(200);
	}

	@Test
	public void newFolderAndFileWithNameChecks() throws Exception {
		Ui.openFilesTab();
		Ui.menu("New");
		Dialog d = Ui.dialog();
		d.findViewById(R.id.FileManager_Create_NewFolder).performClick();
		for (char c : "\\/:*?\"<>|".toCharArray()) {
			ShadowToast.reset();
			enter(d, R.id.new_dir_et, "a" + c + "b", R.id.btn_new_dir_ok);
			assertEquals("" + c, Ui.string(R.string.FileManager_Rename_WrongFormat), ShadowToast.getTextOfLatestToast());
		}
		enter(d, R.id.new_dir_et, "文".repeat(86), R.id.btn_new_dir_ok); // 258 bytes in UTF-8
		assertEquals(Ui.string(R.string.FileManager_Rename_TooLong_Name), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		enter(d, R.id.new_dir_et, "docs", R.id.btn_new_dir_ok);
		assertTrue(new File(Host.SDCARD, "docs").isDirectory());
		assertFalse(d.isShowing());

		Ui.menu("New");
		d = Ui.dialog();
		enter(d, R.id.new_dir_et, "note.txt", R.id.btn_new_dir_ok);
		assertTrue(new File(Host.SDCARD, "note.txt").isFile());
		assertEquals("docs,note.txt", Ui.names());
	}

	@Test
	public void renameMovesFavouriteAndCategoryRows() throws Exception {
		File old = Ui.file("old.txt", "text");
		Ui.openFilesTab();
		Ui.longPress("old.txt", "Add to favourites");
		DatabaseAdapter da = DatabaseAdapter.getInstance(Ui.tabs);
		assertEquals(old.getPath(), Ui.favourites().get(1));
		assertEquals("[" + old.getPath() + "]", da.fetchFileMangagerCategory(3).toString());
		Ui.longPress("old.txt", "Rename");
		Dialog d = Ui.dialog();
		enter(d, R.id.FileManager_Rename_Dialog_EditText, "n|ew.txt", R.id.FileManager_Rename_Dialog_Confirm);
		assertEquals(Ui.string(R.string.FileManager_Rename_WrongFormat), ShadowToast.getTextOfLatestToast());
		enter(d, R.id.FileManager_Rename_Dialog_EditText, "new.txt", R.id.FileManager_Rename_Dialog_Confirm);
		assertFalse(old.exists());
		File now = new File(Host.SDCARD, "new.txt");
		assertTrue(now.isFile());
		assertEquals("new.txt", Ui.names());
		assertEquals(now.getPath(), Ui.favourites().get(1));
		assertEquals("[" + now.getPath() + "]", da.fetchFileMangagerCategory(3).toString());
	}

	@Test
	public void deleteOneAndManyDropsTheirRows() throws Exception {
		File one = Ui.file("one.txt", "1");
		File dir = Ui.file("dir/sub/two.txt", "2").getParentFile().getParentFile();
		File three = Ui.file("three.txt", "3");
		Ui.file("keep.txt", "k");
		Ui.openFilesTab();
		Ui.longPress("one.txt", "Add to favourites");
		Ui.longPress("dir", "Add to favourites");
		DatabaseAdapter da = DatabaseAdapter.getInstance(Ui.tabs);
		assertTrue(da.fetchFileMangagerCategory(3).contains(three.getPath()));

		Ui.longPress("one.txt", "Delete");
		Ui.confirm();
		assertFalse(one.exists());
		assertEquals("dir,keep.txt,three.txt", Ui.names());

		Ui.check("dir");
		Ui.check("three.txt");
		Ui.clickBar(R.id.FileManager_Operate_Delete);
		Ui.confirm();
		assertFalse(dir.exists());
		assertFalse(three.exists());
		assertEquals("keep.txt", Ui.names());
		assertEquals(Ui.string(R.string.FileManager_LongClick_Delete_Succeed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Ui.favourites().size());
		assertFalse(da.fetchFileMangagerCategory(3).contains(one.getPath()));
		assertFalse(da.fetchFileMangagerCategory(3).contains(three.getPath()));
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowFileAndSummedFolder() throws Exception {
		File f = Ui.file("docs/a.txt", "12345");
		Ui.file("docs/in/b.txt", "1234567");
		f.setLastModified(1500000000000L);
		Ui.openFilesTab();
		Ui.tap("docs");
		Ui.longPress("a.txt", "Details");
		Dialog d = Ui.dialog();
		assertEquals("a.txt", text(d, R.id.FileManager_DetailDialog_Title));
		assertEquals("Path: " + f.getPath(), text(d, R.id.FileManager_DetailDialog_Path));
		assertEquals("Size: 5B", text(d, R.id.FileManager_DetailDialog_Size));
		assertEquals("Modified: " + new Date(1500000000000L).toLocaleString(), text(d, R.id.FileManager_DetailDialog_LastModified));
		assertFalse(d.findViewById(R.id.FileManager_Detail_Permission_Layout).isShown());
		d.findViewById(R.id.FileManager_DetailDialog_Cancel).performClick();

		Ui.tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.pass(200);
		Ui.longPress("docs", "Details");
		Ui.settle();
		d = Ui.detail();
		assertEquals("Type: Folder", text(d, R.id.FileManager_DetailDialog_Type));
		assertEquals("Size: 12B", text(d, R.id.FileManager_DetailDialog_Size));
	}

	@Test
	public void permissionsOutsideTheCardChangeThroughRootShell() throws Exception {
		File dir = new File(Host.SDCARD.getParentFile(), "outside");
		dir.mkdirs();
		File f = new File(dir, "run.sh");
		f.createNewFile();
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		Ui.openFilesTab();
		// tapping the current Files tab again steps out of the card to the root; then down
		Ui.touch(Ui.tabs.findViewById(R.id.FileManager_TabsActivity_Tab2));
		Host.pass(200);
		for (String name : dir.getPath().substring(1).split("/")) {
			Ui.tap(name);
		}
		Ui.longPress("run.sh", "Details");
		Dialog d = Ui.dialog();
		assertTrue(d.findViewById(R.id.FileManager_Detail_Permission_Layout).isShown());
		assertTrue(((CheckBox) d.findViewById(R.id.Owner_Write_CheckBox)).isChecked());
		assertFalse(((CheckBox) d.findViewById(R.id.Owner_Execute_CheckBox)).isChecked());
		d.findViewById(R.id.Owner_Execute_CheckBox).performClick();
		d.findViewById(R.id.FileManager_DetailDialog_Confirm).performClick();
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		assertEquals(Ui.string(R.string.FileManager_Detail_Permission_Change_Succeed), ShadowToast.getTextOfLatestToast());
	}

	private static void search(String text, boolean sub, boolean ignoreCase, boolean key) throws Exception {
		if (key) {
			Ui.tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		} else {
			Ui.menu("Search");
		}
		Dialog d = Ui.dialog();
		((CheckBox) d.findViewById(R.id.SearchDialog_SubFolder)).setChecked(sub);
		((CheckBox) d.findViewById(R.id.SearchDialog_IgnoreCase)).setChecked(ignoreCase);
		enter(d, R.id.SearchDialog_Text, text, R.id.SearchDialog_Ok);
		Ui.settle();
	}

	@Test
	public void searchByNameReplacesListAndBackRestores() throws Exception {
		Ui.file("Report.TXT", "");
		Ui.file("other.txt", "");
		Ui.file("sub/report-2.txt", "");
		Ui.file("sub/deep/old-report.doc", "");
		Ui.openFilesTab();
		search("report", true, true, false);
		assertEquals("old-report.doc,Report.TXT,report-2.txt", Ui.names());
		Ui.tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.pass(200);
		assertEquals("sub,other.txt,Report.TXT", Ui.names());

		search("report", false, false, false);
		ViewGroup message = (ViewGroup) Ui.dialog().findViewById(android.R.id.content);
		assertEquals(Ui.string(R.string.FileManager_Search_Dialog_NotFound), ((TextView) message.getChildAt(0)).getText().toString());
		search("Report", false, false, true);
		assertEquals("Report.TXT", Ui.names());
	}

	@Test
	public void sendStartsActionSendWithTheFile() throws Exception {
		File f = Ui.file("photo.jpg", "jpeg");
		Ui.openFilesTab();
		Ui.longPress("photo.jpg", "Send");
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
