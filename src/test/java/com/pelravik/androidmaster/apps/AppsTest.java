/*
 * Tests the apps hub reached from the category page's ad tile and the three screens it opens.
 * These are the software manager's uninstall and move lists, system optimisation with its
 * whitelist and memory freeing, and the battery screen's screen-timeout setting. Apps are
 * installed into the shadow package manager with APK files of chosen sizes written under
 * target/apps. Background processes come from the ShellDevices.Processes shadow named in the class
 * config, and endProcesses stops them after every test. Each screen is built from the intent the
 * previous tap started, through open. A few tests call helpers directly: PackageUtil's system-app
 * rule, the storage header's percentage and red bar, and that whitelist changes keep the database
 * shared with favourites open.
 */
package com.pelravik.androidmaster.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelravik.androidmaster.batterymanager.BatteryManagerMainActivity;
import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.ShellDevices;
import com.pelravik.androidmaster.softwaremamager.SoftWareManagerActivity;
import com.pelravik.androidmaster.softwaremamager.methods.SoftWareManagerUtile;
import com.pelravik.androidmaster.softwaremamager.methods.SoftWareSectionListElement;
import com.pelravik.androidmaster.systemoptimization.model.SoftWareWhiteList;
import com.pelravik.androidmaster.systemoptimization.utils.PackageUtil;
import com.pelravik.androidmaster.systemoptimization.utils.SystemProgressDialog;
import com.pelravik.androidmaster.systemoptimization.ui.activities.SystemOptimizationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

/** The apps hub of the category page: software manager, system optimisation and battery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellDevices.Processes.class, qualifiers = "w360dp-h760dp")
public class AppsTest {

	@After
	public void endProcesses() {
		// Processes started by one test would otherwise stay alive into the next.
		ShellDevices.Processes.stopAll();
	}

	@Test
	public void hubButtonsOpenTheirScreens() throws Exception {
		AppMainActivity hub = hub();
		Ui.tap(hub.findViewById(R.id.apps_btn_softwaremanager));
		// next takes each started intent off the queue, so the following assertion reads the
		// intent of the following tap.
		assertEquals(SoftWareManagerActivity.class.getName(), next().getComponent().getClassName());
		Ui.tap(hub.findViewById(R.id.apps_btn_optimization));
		assertEquals(SystemOptimizationActivity.class.getName(), next().getComponent().getClassName());
		Ui.tap(hub.findViewById(R.id.apps_btn_batterymanager));
		assertEquals(BatteryManagerMainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void softwareManagerListsUserAppsByStorageUninstallsAndMovesThem() throws Exception {
		// 3 << 10 is 3072 bytes, shown as 3.0KB, and 5 << 20 is 5242880 bytes, shown as 5.0MB. The
		// system app is installed only to check that it is left out.
		install("org.example.notes", "Notes", 0, 3 << 10);
		install("org.example.maps", "Maps", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 5 << 20);
		install("org.example.system", "System", ApplicationInfo.FLAG_SYSTEM, 1);
		Ui.tap(hub().findViewById(R.id.apps_btn_softwaremanager));
		SoftWareManagerActivity sm = open(SoftWareManagerActivity.class);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof SystemProgressDialog);
		// After open's one-second wait the loading dialog is already dismissed, so the list is
		// complete.
		assertFalse(loading.isShowing());

		ListView list = (ListView) sm.findViewById(R.id.softwareManager_sostware_list);
		// Only the two user apps are counted. The list holds a phone-storage header, Notes, a card
		// header and Maps, in that order.
		assertEquals("2", ((TextView) sm.findViewById(R.id.softwareManager_tatalNumberMsg1)).getText().toString());
		assertEquals(4, list.getCount());
		assertEquals("75%", text(list.getChildAt(0), R.id.softwaremanager_software_section_menoryNumber));
		assertEquals("Notes", text(list.getChildAt(1), R.id.softwaremanager_software_item_name));
		assertEquals("3.0KB", text(list.getChildAt(1), R.id.softwaremanager_software_item_volume));
		assertEquals("50%", text(list.getChildAt(2), R.id.softwaremanager_software_section_menoryNumber));
		assertEquals("Maps", text(list.getChildAt(3), R.id.softwaremanager_software_item_name));
		assertEquals("5.0MB", text(list.getChildAt(3), R.id.softwaremanager_software_item_volume));

		// Picking a row checks its radio button, which is the third child of the row view.
		pick(list, 1);
		pick(list, 3);
		assertTrue(((RadioButton) ((ViewGroup) list.getChildAt(3)).getChildAt(2)).isChecked());
		Ui.tap(sm.findViewById(R.id.softwareManager_software_executeUninstall));
		Set<String> deleted = new HashSet<>();
		// next returns null once no started intent is left, which ends the loop. The deletions are
		// compared as a set because their order is not checked.
		for (Intent delete = next(); delete != null; delete = next()) {
			assertEquals(Intent.ACTION_DELETE, delete.getAction());
			deleted.add(delete.getDataString());
		}
		assertEquals(new HashSet<>(Arrays.asList("package:org.example.notes", "package:org.example.maps")), deleted);

		// The move tab lists only apps on phone storage. Moving one opens the system's details
		// page for that package in a new task rather than moving it in the app.
		Ui.tap(sm.findViewById(R.id.softwareManager_software_move));
		ListView onPhone = (ListView) sm.findViewById(R.id.softwareManager_software_phoneMoveToSDlist);
		assertEquals(1, onPhone.getCount());
		pick(onPhone, 0);
		Ui.tap(sm.findViewById(R.id.softwareManager_software_moveToSD));
		Intent details = next();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:org.example.notes", details.getDataString());
		assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The card button switches to the list of apps on the card; its move action opens the same
		// kind of page, here for Maps.
		Ui.tap(sm.findViewById(R.id.softwareManager_moveSoftware_SD_Btn));
		ListView onCard = (ListView) sm.findViewById(R.id.softwareManager_software_SDMoveToPhonelist);
		pick(onCard, 0);
		Ui.tap(sm.findViewById(R.id.softwareManager_software_moveToPhone));
		assertEquals("package:org.example.maps", next().getDataString());
	}

	@Test
	public void moveTabShowsTheActionOfTheSubListStillShownAfterLeavingIt() throws Exception {
		install("org.example.maps", "Maps", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 1);
		Ui.tap(hub().findViewById(R.id.apps_btn_softwaremanager));
		SoftWareManagerActivity sm = open(SoftWareManagerActivity.class);
		Ui.tap(sm.findViewById(R.id.softwareManager_software_move));
		// Shows the card sub-list, leaves for the uninstall tab, then returns to the move tab; the
		// card list, its message and the move-to-phone action must still be the ones shown.
		Ui.tap(sm.findViewById(R.id.softwareManager_moveSoftware_SD_Btn));
		Ui.tap(sm.findViewById(R.id.softwareManager_software_uninstall));
		Ui.tap(sm.findViewById(R.id.softwareManager_software_move));

		ListView onCard = (ListView) sm.findViewById(R.id.softwareManager_software_SDMoveToPhonelist);
		assertTrue(onCard.isShown());
		assertTrue(sm.findViewById(R.id.softwareManager_MoveToSD_Msg).isShown());
		pick(onCard, 0);
		View action = sm.findViewById(R.id.softwareManager_software_moveToPhone);
		assertTrue(action.isShown());
		assertFalse(sm.findViewById(R.id.softwareManager_software_moveToSD).isShown());
		Ui.tap(action);
		assertEquals("package:org.example.maps", next().getDataString());
	}

	@Test
	public void optimisationShowsMemoryEndsBackgroundAppsAndSparesWhitelistedOnes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
		// The game's process takes a quarter of total memory, so ending it lowers the shown use by
		// 25 points, from 50% to 25%, and the toast reports that quarter as freed.
		long quarter = memory.totalMem / 4;
		install("org.example.game", "Game", 0, 1);
		install("org.example.kept", "Kept", 0, 1);
		Process game = ShellDevices.Processes.start("org.example.game", 10050, quarter);
		Process kept = ShellDevices.Processes.start("org.example.kept", 10051, 0);
		Ui.tap(hub().findViewById(R.id.apps_btn_optimization));
		SystemOptimizationActivity so = open(SystemOptimizationActivity.class);
		TextView ram = (TextView) so.findViewById(R.id.SystemOptimization_RamText);
		assertEquals("Memory in use: 50%", ram.getText().toString());

		Ui.tap(so.findViewById(R.id.SystemOptimization_WhiteList_AddBtn));
		// The add button opens a chooser of installed apps; the pauses let the chooser open and
		// the whitelist list refresh.
		Host.pass(500);
		Ui.choose("Kept");
		Host.pass(500);
		ListView white = (ListView) so.findViewById(R.id.SystemOptimization_WhiteList_ListView);
		assertEquals(1, white.getCount());
		Ui.tap(so.findViewById(R.id.SystemOptimization_OneKeyBtn));
		// The one-key clean runs asynchronously; three seconds let it end the game's process while
		// the whitelisted Kept survives.
		Host.pass(3000);
		assertFalse(game.isAlive());
		assertTrue(kept.isAlive());
		assertEquals("Memory in use: 25%", ram.getText().toString());
		assertEquals("Freed " + FileOperator.getFileSize(quarter) + " of memory", ShadowToast.getTextOfLatestToast());

		// Tapping a whitelist row asks for confirmation. Confirming removes the entry, so the next
		// clean ends Kept too.
		pick(white, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pass(500);
		assertEquals(0, white.getCount());
		Ui.tap(so.findViewById(R.id.SystemOptimization_OneKeyBtn));
		Host.pass(3000);
		assertFalse(kept.isAlive());
	}

	/** Adding, listing and deleting whitelist entries leave the database open for a reader of favourites. */
	@Test
	public void whitelistChangesLeaveTheSharedDatabaseOpen() throws Exception {
		Host.setUp();
		DatabaseAdapter da = DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());
		// The favourites query runs on its own thread through a FutureTask, so this thread can
		// change the whitelist while the query is held up.
		FutureTask<List<FileItemMethod>> favourites = new FutureTask<List<FileItemMethod>>(da::fetchFileMangagerFavorite);
		Thread reader = new Thread(favourites);
		// the reader holds the database and waits for the favourites' lock meanwhile
		synchronized (ReflectionHelpers.<Object>getStaticField(DatabaseAdapter.class, "favorite_write_lock")) {
			reader.start();
			// BLOCKED means the reader is waiting on this monitor, so it has reached that point
			// before the whitelist calls start.
			Host.until(() -> reader.getState() == Thread.State.BLOCKED);
			SoftWareWhiteList kept = new SoftWareWhiteList();
			kept.setAppPackage("org.example.kept");
			assertTrue(da.addSoftWareWhileLists(kept));
			assertTrue(da.deleteSoftWareWhileList(da.qurySoftWareWhileLists().get(0).getId()));
		}
		// get waits for the reader once the lock is released; an exception in the reader comes
		// back wrapped in an ExecutionException and fails the test.
		assertFalse(favourites.get().isEmpty());
	}

	@Test
	public void batteryShowsTheScreenTimeoutAndSetsAnother() throws Exception {
		ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// The timeout is set to 30000 ms before the screen opens so it shows 30 s; choosing 60 s
		// must write 60000 and update the label.
		Settings.System.putInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		Ui.tap(hub().findViewById(R.id.apps_btn_batterymanager));
		BatteryManagerMainActivity battery = open(BatteryManagerMainActivity.class);
		TextView timeout = (TextView) battery.findViewById(R.id.Battery_TimeoutText);
		assertEquals("Screen turns off after: 30 s", timeout.getText().toString());

		Ui.tap(battery.findViewById(R.id.Battery_ChangeBtn));
		Ui.choose("60 s");
		assertEquals(60000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals("Screen turns off after: 60 s", timeout.getText().toString());
	}

	@Test
	public void updatedSystemAppsCountAsUserApps() {
		ApplicationInfo app = new ApplicationInfo();
		app.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		// FLAG_UPDATED_SYSTEM_APP makes a system app count as a user app here, even though
		// FLAG_SYSTEM is also set.
		assertFalse(PackageUtil.isOsAppProcessInfo(app));
	}

	@Test
	public void storageHeaderShowsTheUsedShareAndTurnsRedAbove79() {
		// Data storage has 205 of 1000 blocks free and the card has 210, so 79.5% and 79% are
		// used. The header shows these as 80% and 79%, and only 80 switches to the red bar layout.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 205, 205);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 210, 210);
		View full = header(SoftWareManagerUtile.getPhoneUseROM());
		assertEquals("80%", text(full, R.id.softwaremanager_software_section_red_menoryNumber));
		assertTrue(full.findViewById(R.id.softwaremanager_software_list_section_progressBar_red_layout).getVisibility() == View.VISIBLE);
		View fine = header(SoftWareManagerUtile.getSDUseROM());
		assertEquals("79%", text(fine, R.id.softwaremanager_software_section_menoryNumber));
		assertTrue(fine.findViewById(R.id.softwaremanager_software_list_section_progressBar_red_layout).getVisibility() == View.GONE);
	}

	/**
	 * Builds one section header view outside any list, with the given value set as its memory
	 * figure.
	 */
	private static View header(int free) {
		SoftWareSectionListElement section = new SoftWareSectionListElement();
		section.setMemory(free);
		Context app = RuntimeEnvironment.getApplication();
		return section.getViewForListElement(LayoutInflater.from(app), app, null);
	}

	/** Taps the row at this position of the list. */
	private static void pick(ListView list, int position) throws InterruptedException {
		// performItemClick needs the row's view, found by its offset from the first visible row.
		// The pause lets the work posted by the click run.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Host.pass(100);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Installs an app from an APK of the given size; its process bears its package name. */
	private static void install(String pkg, String label, int flags, int bytes) throws IOException {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.processName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		// The APK file is written with exactly the given number of bytes, so the size the manager
		// shows comes straight from that length.
		info.applicationInfo.publicSourceDir = Ui.write(new File("target/apps"), pkg + ".apk", new byte[bytes]).getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Starts the app and taps the apps tile of the category page. */
	private static AppMainActivity hub() throws Exception {
		// Each call relaunches the app in a freshly set-up host.
		Host.setUp();
		// A phone starts the app in a new process; this JVM keeps the scanner made for the last test's app.
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null);
		TabsActivity tabs = (TabsActivity) Host.launch();
		// The pause lets the category page finish loading before its ad tile is clicked.
		Host.pass(1500);
		// The first tab's ActivityGroup holds the category page in its local activity manager.
		Activity categories = ((ActivityGroup) tabs.getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
		categories.findViewById(R.id.FileManager_Category_Ad).performClick();
		return open(AppMainActivity.class);
	}

	private static Intent next() {
		// Takes the next started intent off the application shadow's queue, or returns null when
		// none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen the last tap started, as the phone would show it. */
	private static <T extends Activity> T open(Class<T> type) throws InterruptedException {
		Intent intent = next();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		// One second lets the new screen's background loading finish before the test reads it.
		Host.pass(1000);
		return a;
	}
}
