/*
 * Exercises the safe box both through the UI and through SafeBoxOperator directly. The long test
 * follows one user: setting a password with a length check and a repeat check, moving a file and a
 * folder in, being asked again once the static IS_SAFEBOX_PASSWORD_PASS flag is cleared,
 * recovering or resetting the password, opening an entry, and moving entries out. Inside the box
 * each entry is stored under the name getEncryptName gives its original path, and
 * getDecryptionPath maps that name back, which the listing and moving out depend on.
 */
package com.pelravik.androidmaster.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.SafeBoxOperator;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Job 7: the safe box, from the category page's tile. */
@RunWith(RobolectricTestRunner.class)
public class SafeBoxTest {

	@Test
	public void passwordHideOpenAndMoveOut() throws Exception {
		Host.setUp();
		File song = Card.put("Music/song.mp3");
		File note = Card.put("Notes/todo/a.txt");
		TabsActivity tabs = Card.start();

		// first use sets the password, with a phone number and an answer
		Activity box = openBox().get();
		assertEquals(View.VISIBLE, box.findViewById(R.id.SafeBox_SetPassword_Layout).getVisibility());
		// Three characters are refused by the length rule, so the first submit only shows the
		// limit toast.
		Card.type(box, R.id.SafeBox_SetPassword_EditText, "abc");
		Card.type(box, R.id.SafeBox_SetPasswordAgain_EditText, "abc");
		Card.type(box, R.id.SafeBox_PasswordMobile_EditText, "13800000000");
		Card.type(box, R.id.SafeBox_answer_EditText, "cat");
		box.findViewById(R.id.SafeBox_Password_submitbtn).performClick();
		assertEquals(Ui.text(R.string.FileManager_SafeBox_Password_Limit), ShadowToast.getTextOfLatestToast());
		// Only the first field changes to four characters, so the second submit fails as
		// inconsistent.
		Card.type(box, R.id.SafeBox_SetPassword_EditText, "abcd");
		box.findViewById(R.id.SafeBox_Password_submitbtn).performClick();
		assertEquals(Ui.text(R.string.FileManager_SafeBox_Password_Inconsistent), ShadowToast.getTextOfLatestToast());
		Card.type(box, R.id.SafeBox_SetPasswordAgain_EditText, "abcd");
		box.findViewById(R.id.SafeBox_Password_submitbtn).performClick();
		assertEquals(View.VISIBLE, box.findViewById(R.id.FileManager_SafeBoxActivity_Layout).getVisibility());
		// The keys file on the card must hold neither the password nor the phone number as plain
		// text.
		String keys = new String(Files.readAllBytes(new File(Host.SDCARD, ".magickey/keys").toPath()), "UTF-8");
		assertFalse(keys.contains("abcd") || keys.contains("13800000000"));
		box.finish();

		// a file moves in from the audio list, a folder from the Files tab
		Card.click(R.id.FileManager_Category_Audio);
		// The song leaves its place and turns up in the box folder under its encoded name, and the
		// audio list is then empty.
		Ui.longPress(Card.page(), "song.mp3", "Move to safe box");
		Host.pass(1000);
		assertFalse(song.exists());
		assertTrue(new File(SafeBoxOperator.SAFEBOX_FOLDER, SafeBoxOperator.getInstance().getEncryptName(song.getPath())).isFile());
		assertEquals(Collections.emptyList(), Ui.names(Card.page()));
		// Tab 1 is the Files tab.
		tabs.getTabHost().setCurrentTab(1);
		Host.pass(500);
		Activity files = tabs.getCurrentActivity();
		Ui.longPress(files, "Notes", "Move to safe box");
		Host.pass(1000);
		assertFalse(note.getParentFile().getParentFile().exists());

		// a new process asks the password; a wrong one is refused
		Constants.IS_SAFEBOX_PASSWORD_PASS = false;
		tabs.getTabHost().setCurrentTab(0);
		Ui.back(tabs);
		box = openBox().get();
		assertEquals(View.VISIBLE, box.findViewById(R.id.SafeBox_Password_Layout).getVisibility());
		Card.type(box, R.id.SafeBox_Password_EditText, "abce");
		box.findViewById(R.id.SafeBox_Password_ConfirmBtn).performClick();
		assertEquals(Ui.text(R.string.FileManager_SafeBox_Password_Incorrect), ShadowToast.getTextOfLatestToast());
		// After the refusal the box's content layout stays hidden.
		assertEquals(View.GONE, box.findViewById(R.id.FileManager_SafeBoxActivity_Layout).getVisibility());

		// forgot: the right phone and answer show the password
		box.findViewById(R.id.SafeBox_forget_password).performClick();
		Card.type(box, R.id.SafeBox_GetPasswordMobile_EditText, "13800000000");
		// The phone number is right but the answer is wrong, so the password is not shown.
		Card.type(box, R.id.SafeBox_getpasswordanswer_EditText, "dog");
		box.findViewById(R.id.SafeBox_GetPassword_getbtn).performClick();
		assertEquals(Ui.text(R.string.FileManager_SafeBox_GetPassword_falseanswer), ShadowToast.getTextOfLatestToast());
		Card.type(box, R.id.SafeBox_getpasswordanswer_EditText, "cat");
		box.findViewById(R.id.SafeBox_GetPassword_getbtn).performClick();
		// The password appears at the end of the text, after any label.
		assertTrue(((TextView) box.findViewById(R.id.password_text)).getText().toString().endsWith("abcd"));

		// ... or reset it, and a new one is set
		box.findViewById(R.id.login).performClick();
		box.findViewById(R.id.SafeBox_forget_password).performClick();
		// Reset goes straight to the page for setting a new password.
		box.findViewById(R.id.SafeBox_GetPassword_Resetbtn).performClick();
		assertEquals(View.VISIBLE, box.findViewById(R.id.SafeBox_SetPassword_Layout).getVisibility());
		Card.type(box, R.id.SafeBox_SetPassword_EditText, "wxyz");
		Card.type(box, R.id.SafeBox_SetPasswordAgain_EditText, "wxyz");
		Card.type(box, R.id.SafeBox_PasswordMobile_EditText, "13800000000");
		Card.type(box, R.id.SafeBox_answer_EditText, "cat");
		box.findViewById(R.id.SafeBox_Password_submitbtn).performClick();
		box.finish();
		Constants.IS_SAFEBOX_PASSWORD_PASS = false;
		// The controller is kept so that the box can be paused and resumed later.
		ActivityController<?> entry = openBox();
		box = entry.get();
		Card.type(box, R.id.SafeBox_Password_EditText, "wxyz");
		box.findViewById(R.id.SafeBox_Password_ConfirmBtn).performClick();
		// Both entries are listed under their original names, decoded from the encoded file names.
		assertEquals(Arrays.asList("Notes", "song.mp3"), Ui.names(box));

		// opening a file shows it under its name while it is open, and hides it again after
		File hidden = new File(SafeBoxOperator.SAFEBOX_FOLDER, SafeBoxOperator.getInstance().getEncryptName(song.getPath()));
		Ui.click(box, "song.mp3");
		assertTrue(new File(SafeBoxOperator.SAFEBOX_FOLDER, "song.mp3").isFile());
		ShadowDialog.getLatestDialog().dismiss();
		// Pausing and resuming the box activity puts the opened file back under its encoded name.
		entry.pause().resume();
		assertTrue(hidden.isFile());
		assertFalse(new File(SafeBoxOperator.SAFEBOX_FOLDER, "song.mp3").exists());

		// moving out restores name and place
		Ui.longPress(box, "song.mp3", "Move out of safe box");
		Ui.longPress(box, "Notes", "Move out of safe box");
		// Both moves run in the background, and a second of simulated time lets them finish.
		Host.pass(1000);
		assertTrue(song.isFile());
		assertTrue(note.isFile());
		assertEquals(Collections.emptyList(), Ui.names(box));
	}

	/** A path's encoded name is one file name (no '/' or line break, even when long) and decodes back. */
	@Test
	public void encodedNameIsOneFileNameAndDecodesBack() throws Exception {
		Host.setUp();
		// The path holds spaces, question marks, '>' and a long file name, so the encoding must
		// cope with awkward characters as well as length.
		String path = Host.SDCARD.getPath() + "/Some folder/with a rather long name???/and a file name >>> 80 characters.txt";
		String name = SafeBoxOperator.getInstance().getEncryptName(path);
		assertFalse(name.contains("/") || name.contains("\n"));
		new File(SafeBoxOperator.SAFEBOX_FOLDER).mkdirs();
		// Creating the file shows the file system accepts the name, not just that the name has no
		// slash.
		assertTrue(new File(SafeBoxOperator.SAFEBOX_FOLDER, name).createNewFile());
		assertEquals(path, SafeBoxOperator.getInstance().getDecryptionPath(name));
	}

	/** Moves that fail leave every entry as it was, or say that they failed. */
	@Test
	public void failedMovesLeaveEntriesAsTheyWereOrSaySo() throws Exception {
		Host.setUp();
		SafeBoxOperator box = new SafeBoxOperator();
		// without the box's folder (deleted from the Files tab, say) a file cannot go in
		new File(SafeBoxOperator.SAFEBOX_FOLDER).delete();
		File song = Card.put("Music/song.mp3");
		assertFalse(box.moveToSafebox(song.getPath()));
		assertTrue(song.isFile());

		// a name too long to encode cannot go in; entries go from the last listed one back, so
		// short names are added until one is listed after it
		File notes = new File(Host.SDCARD, "Notes");
		String longName = "n".repeat(200) + ".txt";
		Card.put("Notes/" + longName);
		for (int i = 0; longName.equals(notes.list()[notes.list().length - 1]); i++) {
			Card.put("Notes/" + i + ".txt");
		}
		// The names must match before and after, so entries moved before the failing one must have
		// been put back.
		Set<String> before = new HashSet<String>(Arrays.asList(notes.list()));
		assertFalse(box.moveToSafebox(notes.getPath()));
		assertEquals(before, new HashSet<String>(Arrays.asList(notes.list())));

		// the folder a hidden file came from is now a file
		new File(SafeBoxOperator.SAFEBOX_FOLDER).mkdir();
		assertTrue(box.moveToSafebox(song.getPath()));
		// Once the song is hidden, its Music folder is deleted and a plain file named Music put in
		// its place, so the move out cannot rebuild the folder and must not report success.
		song.getParentFile().delete();
		Card.put("Music");
		File hidden = new File(SafeBoxOperator.SAFEBOX_FOLDER, box.getEncryptName(song.getPath()));
		assertNotEquals(SafeBoxOperator.SAFEBOX_MOVE_OUT_SUCCEES, box.moveOutOfSafebox(hidden.getPath()));
	}

	private static ActivityController<?> openBox() throws Exception {
		// Clearing earlier starts lets startNext return the activity opened by the tile.
		Card.clearStarted();
		Card.click(R.id.FileManager_Category_SafeBox);
		return Card.startNext();
	}
}
