/*
 * Drives the apps page of the category tab under Robolectric. Packages are registered with the
 * shadow package manager and APK files are written to the emulated card. The tests then long-press
 * list rows and pick menu entries by their labels. Rows are read from each list adapter's getList
 * through reflection, so assertions check the adapter's data rather than what is drawn. Actions
 * that move files hand over to the Files tab through Card.paste, which needs the app's start of
 * TabsActivity to be the next recorded start.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.methods.SafeBoxOperator;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 4: the apps page: installed user apps and the APK files of the card, with their long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class ApkCategoryTest {

	/**
	 * The running launcher activity, kept so Card.paste can hand the app's recorded starts to it.
	 */
	private TabsActivity tabs;

	@Test
	public void installedAppsAndCardApksWithTheirActions() throws Exception {
		// Host.setUp must come before any files are written and before Card.start launches the
		// app.
		Host.setUp();
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null); // a new process
		File apk = installNotes();
		// This package shares the notes APK path but carries FLAG_SYSTEM, so its absence from the
		// installed list shows that system apps are filtered out.
		install("com.example.system", "System Thing", apk, true);
		File a = Card.put("Download/a.apk");
		File b = Card.put("Download/b.apk");
		File c = Card.put("Download/c.apk");
		File d = Card.put("Download/d.apk");
		// Backup must exist before the paste steps, because Card.paste opens the folder by
		// clicking its name in the Files tab.
		new File(Host.SDCARD, "Backup").mkdirs();
		String sd = Host.SDCARD.getPath();
		tabs = Card.start();
		Card.click(R.id.FileManager_Category_Apk);

		// installed user apps (the file manager itself is one), not system ones
		assertEquals(Arrays.asList("File Manager", "Notes Pro"), names(R.id.FileManager_Category_Apk_Installed_ListView));
		int notes = names(R.id.FileManager_Category_Apk_Installed_ListView).indexOf("Notes Pro");
		// Drops the launch and any earlier starts, so the next start read below is the one the
		// Send entry makes.
		Card.clearStarted();
		act(R.id.FileManager_Category_Apk_Installed_ListView, notes, "Send");
		// Send starts a chooser, so the real send intent is nested in EXTRA_INTENT; its stream
		// must be the installed app's source file.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(apk), send.getParcelableExtra(Intent.EXTRA_STREAM));
		act(R.id.FileManager_Category_Apk_Installed_ListView, notes, "Details");
		// The details dialog is titled with the APK file's name, not the app's label.
		assertEquals("notes.apk", Ui.text(ShadowDialog.getLatestDialog(), R.id.FileManager_DetailDialog_Title));
		ShadowDialog.getLatestDialog().dismiss();
		act(R.id.FileManager_Category_Apk_Installed_ListView, notes, "Copy");
		Card.paste(tabs, "Backup", R.id.FileManager_Operate_Paste);
		// Copy on an installed app copies its source file, so the paste leaves notes.apk in
		// Backup.
		assertTrue(new File(sd, "Backup/notes.apk").isFile());

		// the APK files found on the card
		Card.click(R.id.FileManger_Category_Apk_Sdcard_Title);
		// Only the four files written before the start are expected here, not the notes.apk copied
		// into Backup since then.
		assertEquals(Arrays.asList("a.apk", "b.apk", "c.apk", "d.apk"), sdNames());
		actSd("a.apk", "Add to favourites");
		assertEquals(Ui.text(R.string.FileManger_AddFavorite_Succeed),
				ShadowToast.getTextOfLatestToast());
		actSd("a.apk", "Details");
		assertEquals("a.apk", Ui.text(ShadowDialog.getLatestDialog(), R.id.FileManager_DetailDialog_Title));
		ShadowDialog.getLatestDialog().dismiss();
		actSd("a.apk", "Compress");
		Card.paste(tabs, "Backup", R.id.FileManager_Operate_Save);
		// Compress followed by Save in Backup writes the archive under the file name with .zip
		// appended.
		assertTrue(new File(sd, "Backup/a.apk.zip").isFile());
		actSd("a.apk", "Rename");
		Card.type(ShadowDialog.getLatestDialog(), R.id.FileManager_Rename_Dialog_EditText, "aa.apk");
		ShadowDialog.getLatestDialog().findViewById(R.id.FileManager_Rename_Dialog_Confirm).performClick();
		// Gives the rename time to finish before the file is checked.
		Host.pass(500);
		assertTrue(new File(sd, "Download/aa.apk").isFile());
		actSd("b.apk", "Cut");
		Card.paste(tabs, "Backup", R.id.FileManager_Operate_Paste);
		assertFalse(b.exists());
		assertTrue(new File(sd, "Backup/b.apk").isFile());
		actSd("c.apk", "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pass(1000);
		assertFalse(c.exists());
		actSd("d.apk", "Move to safe box");
		Host.pass(1000);
		// The safe box keeps the file in SAFEBOX_FOLDER under the name getEncryptName derives from
		// its old path.
		assertTrue(new File(SafeBoxOperator.SAFEBOX_FOLDER, SafeBoxOperator.getInstance().getEncryptName(d.getPath())).isFile());
		// a.apk is now listed as aa.apk, b.apk stays listed after its move, and c.apk and d.apk
		// are gone.
		assertEquals(Arrays.asList("aa.apk", "b.apk"), sdNames());
		actSd("aa.apk", "Open containing folder");
		// Open containing folder switches to tab 1, where the Download folder now holds only
		// aa.apk.
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		assertEquals(Arrays.asList("aa.apk"), Ui.names(tabs.getCurrentActivity()));
	}

	/**
	 * The Refresh click and the long press overlap. The refreshed list is delivered first, yet the
	 * Details dialog must still show the row that was pressed, notes.apk, while the list then
	 * holds only File Manager.
	 */
	@Test
	public void aRowLongPressedAsARefreshedListArrivesIsTheRowShown() throws Exception {
		Host.setUp();
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null); // a new process
		installNotes();
		tabs = Card.start();
		Card.click(R.id.FileManager_Category_Apk);
		AbsListView list = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Apk_Installed_ListView);
		// The position is taken in adapter order, not the sorted order names returns. With two
		// rows it is 1 when the second row is Notes Pro, otherwise 0.
		int notes = ReflectionHelpers.<List<FileItemMethod>>callInstanceMethod(list.getAdapter(), "getList").get(1).name.equals("Notes Pro") ? 1 : 0;
		// The position of Details in the installed apps' long-press menu, used below as the
		// clicked item.
		int details = Arrays.asList(RuntimeEnvironment.getApplication().getResources()
				.getStringArray(R.array.filemanager_installed_apk_longClick_array)).indexOf("Details");

		// the app is removed and Refresh pressed; the new list is ready as its row is long-pressed
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.notes");
		Card.page().findViewById(R.id.FileManager_Top_RefreshBtn).performClick();
		// Runs three messages posted to the page's handler, so the refreshed list arrives before
		// the long press.
		Host.posted(ReflectionHelpers.getField(Card.page(), "handler"), 3);
		// The listener is called directly with a null view and the old position as both position
		// and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, notes, notes);
		// The menu is taken right after the long press, so the later click goes to this dialog.
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		Host.pass(500);
		menu.performItemClick(null, details, details);
		assertEquals("notes.apk", Ui.text(ShadowDialog.getLatestDialog(), R.id.FileManager_DetailDialog_Title));
		assertEquals(Arrays.asList("File Manager"), names(R.id.FileManager_Category_Apk_Installed_ListView));
	}

	/** Installs the user app Notes Pro from an APK file outside the card; returns that file. */
	private static File installNotes() throws IOException {
		// The APK sits in the card's parent directory, so it never shows up among the card's APK
		// files.
		File apk = new File(Host.SDCARD.getParentFile(), "apps/notes.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		install("com.example.notes", "Notes Pro", apk, false);
		return apk;
	}

	/**
	 * Registers a package with the shadow package manager. Both source dirs point at apk,
	 * nonLocalizedLabel gives the label the list shows, and system sets FLAG_SYSTEM and nothing
	 * else.
	 */
	private static void install(String pkg, String label, File apk, boolean system) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.publicSourceDir = apk.getPath();
		p.applicationInfo.sourceDir = apk.getPath();
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/**
	 * Reads the names through the adapter's getList and sorts them. Comparisons therefore ignore
	 * display order, and indexes into the result need not match adapter positions.
	 */
	private static List<String> names(int listId) {
		AbsListView list = (AbsListView) Card.page().findViewById(listId);
		List<String> names = new ArrayList<String>();
		for (FileItemMethod f : ReflectionHelpers.<List<FileItemMethod>>callInstanceMethod(list.getAdapter(), "getList")) {
			names.add(f.name);
		}
		Collections.sort(names);
		return names;
	}

	private static List<String> sdNames() {
		return names(R.id.FileManager_Category_Apk_Sdcard_ListView);
	}

	/**
	 * Long-presses the row at an adapter position, then picks the menu entry by its label through
	 * Ui.choose.
	 */
	private static void act(int listId, int position, String entry) throws Exception {
		Ui.longPress((AbsListView) Card.page().findViewById(listId), position);
		Ui.choose(entry);
	}

	/** Long press on the card's APK named name, then the menu entry with that label. */
	private static void actSd(String name, String entry) throws Exception {
		AbsListView list = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Apk_Sdcard_ListView);
		List<FileItemMethod> items = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getList");
		// Searches in adapter order, so the position found is one the long press can use.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).name.equals(name)) {
				act(R.id.FileManager_Category_Apk_Sdcard_ListView, i, entry);
				return;
			}
		}
		// Fails the test, naming the file, when no row matches.
		throw new AssertionError(name + " not listed");
	}
}
