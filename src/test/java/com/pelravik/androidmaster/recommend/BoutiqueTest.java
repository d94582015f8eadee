/*
 * Drives the recommended-apps screen end to end under Robolectric, checking the list's rows, the
 * detail page, downloads and the download manager against the stub app server's files. Installed
 * apps are faked in the shadow package manager, each with a launcher entry, so that each row picks
 * Download, Update or Open. Downloads run on real threads, so the tests wait with Host.pass and
 * until instead of asserting at once. Partial files are stamped with markHead and then compared by
 * assertResumed, which tells a resumed transfer from one that started over.
 */
package com.pelravik.androidmaster.recommend;

import static com.pelravik.androidmaster.host.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravik.androidmaster.account.Account;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

/** The recommended apps (stubs/appserver/soft.xml: Notes, Weather, Clock) and their downloads. */
@RunWith(RobolectricTestRunner.class)
public class BoutiqueTest {

	/**
	 * Where the Notes download lands on the fake card; the detail, pause, delete and restart tests
	 * all read, stamp or remove this one file.
	 */
	private static final File NOTES_APK = new File(Host.SDCARD, "Download/example.notes.apk");

	@Before
	public void setUp() {
		Host.setUp();
		// The download registry and the database adapter are held in statics that outlive a test
		// in the same JVM, so each test starts them empty, as a fresh process would.
		endProcess();
	}

	@Test
	public void listShowsEachAppWithIconSizeRatingPointsAndItsButton() throws Exception {
		// Against the list's versions, Weather at 2.9 gets Update and Clock at 1.0 gets Open,
		// while Notes stays uninstalled and gets Download.
		install("example.weather", "2.9");
		install("example.clock", "1.0");
		ListView rows = openList();
		// One row per app in the stub server's list, in the server's order.
		assertEquals(3, rows.getCount());
		BoutiqueViewHolder notes = row(rows, 0);
		assertEquals("Notes", notes.appName.getText().toString());
		assertEquals("192 KB", notes.appMenory.getText().toString());
		assertEquals("Version: 2.1", notes.appVer.getText().toString());
		assertEquals("5积分", notes.appRemark.getText().toString());
		// Robolectric drawables remember the resource they were made from, so the star is checked
		// by that id.
		assertEquals(R.drawable.rf_bq_star4, shadowOf(notes.appStar.getDrawable()).getCreatedFromResId());
		Bitmap icon = ((BitmapDrawable) notes.appIcon.getDrawable()).getBitmap();
		// The width shows that the bitmap shown is the icon the server sent.
		assertEquals("the server's icon", 48, icon.getWidth());
		assertEquals("Download", button(notes));
		assertEquals("Update", button(row(rows, 1)));
		assertEquals("Open", button(row(rows, 2)));

		// Open on an installed app starts its launcher activity, which is found through the
		// resolve info that install() added.
		Ui.tap(row(rows, 2).appBtninstall);
		assertEquals("example.clock", Account.nextStarted().getComponent().getPackageName());
		// Both the launcher entry and the package are removed, so the row, which was built earlier
		// and still shows Open, now finds nothing to start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("example.clock"),
				"example.clock");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("example.clock");
		Ui.tap(row(rows, 2).appBtninstall);
		assertNull("uninstalled since the list was built", Account.nextStarted());
	}

	@Test
	public void storedAppTakesANewerServerVersion() {
		// setUp has dropped the adapter's cached context and helper, so this instance opens the
		// database afresh.
		DatabaseAdapter db = DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());
		SoftInfo notes = new SoftInfo();
		notes.setPackageName("example.notes");
		// The cast makes the call bind to a setIcon that takes an Object.
		notes.setIcon((Object) new byte[] { 1 });
		notes.setVer("1.9.9");
		// The same package is added twice, first at 1.9.9 and then at 2.0, and the row read back
		// must hold 2.0.
		db.addSoft(notes);
		notes.setVer("2.0");
		db.addSoft(notes);
		assertEquals("2.0", db.selectSoft().get(0).getVer());
	}

	@Test
	public void installedVersionDecidesTheButtonByNumberPerPart() throws Exception {
		// Versions compare part by part as numbers: 2.1.0 matches 2.1, 10 beats 3 although "1"
		// sorts before "3" as text, and 0.10 is below 1.0 because 0 < 1 in the first part.
		install("example.notes", "2.1.0");
		install("example.weather", "10.0");
		install("example.clock", "0.10");
		ListView rows = openList();
		assertEquals("same version, one part more", "Open", button(row(rows, 0)));
		assertEquals("10.0 is newer than 3.0", "Open", button(row(rows, 1)));
		assertEquals("0.10 is older than 1.0", "Update", button(row(rows, 2)));
	}

	@Test
	public void detailPageShowsOneAppAndDownloadsIt() throws Exception {
		// Tapping the row itself, rather than its button, opens the detail page for that app.
		Ui.tap(openList().getChildAt(0));
		BoutiquesoftwarInfoPage page = Account.follow(BoutiquesoftwarInfoPage.class);
		assertEquals("Name: Notes", text(page.findViewById(R.id.rf_bqApp_infoName)));
		assertEquals("Author: Notes team", text(page.findViewById(R.id.rf_bqApp_infoAuthor)));
		assertEquals("Version: 2.1", text(page.findViewById(R.id.rf_bq_downapge_verson)));
		assertEquals("Plain text notes kept on the phone.", text(page.findViewById(R.id.rf_bqApp_infoContext)));
		// Download on the detail page starts the transfer and closes the page.
		Ui.tap(page.findViewById(R.id.rf_bq_downapgebtn_downapp));
		assertTrue(page.isFinishing());
		// The task registry is a list of one-entry maps keyed by package name, and a progress
		// value of 100 marks the transfer as done.
		until(() -> DownManagerService.listTask.get(0).get("example.notes").getProVal() == 100);
		assertArrayEquals(AppServer.file("example.notes.apk"), Files.readAllBytes(NOTES_APK.toPath()));
		// With the finished file on the card and the app still uninstalled, a newly built list
		// offers Install.
		assertEquals("the next visit still offers it", "Install", button(row(openList(), 0)));
	}

	@Test
	public void downloadShowsProgressPausesResumesWhereItStoppedAndOffersInstall() throws Exception {
		View task = downloadAndPause();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing-download notification is looked up by the id the app posts it under; tapping
		// it must open the download manager.
		Notification notice = shadowOf(nm).getNotification(120098980);
		assertEquals("1 downloads in progress", notice.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(DownManagerActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		String percent = text(task.findViewById(R.id.rf_bq_downApp_proVal));
		// A second of simulated time with no change in the percentage shows that the transfer
		// really stopped.
		Host.pass(1000);
		assertEquals("paused", percent, text(task.findViewById(R.id.rf_bq_downApp_proVal)));
		assertEquals("Continue", text(task.findViewById(R.id.rf_bq_downApp_btn)));
		// The first four bytes are zeroed before Continue, so that assertResumed can tell a
		// download that kept them from one that rewrote the file.
		markHead();
		Ui.tap(task.findViewById(R.id.rf_bq_downApp_btn));
		View install = task.findViewById(R.id.rf_bq_downApp_install);
		// The Install view shows only once the file is complete.
		until(install::isShown);
		assertEquals("100%", text(task.findViewById(R.id.rf_bq_downApp_proVal)));
		assertResumed();

		// Install hands the APK to the system installer by its package-archive MIME type and its
		// file path.
		Ui.tap(install);
		Intent open = Account.nextStarted();
		assertEquals("application/vnd.android.package-archive", open.getType());
		assertEquals(NOTES_APK.getPath(), open.getData().getPath());
	}

	@Test
	public void deleteRemovesTheTaskAndItsFile() throws Exception {
		View task = downloadAndPause();
		// The task row's context is the download manager activity, which the test checks for
		// closing.
		DownManagerActivity manager = (DownManagerActivity) task.getContext();
		assertTrue(NOTES_APK.exists());
		// Delete asks for confirmation first, and only the positive button carries it out.
		Ui.tap(task.findViewById(R.id.rf_bq_downApp_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pass(1000);
		// With its only task gone the manager finishes, and the partial file and the download log
		// are gone too.
		assertTrue(DownManagerService.listTask.isEmpty());
		assertTrue(manager.isFinishing());
		assertFalse(NOTES_APK.exists());
		assertTrue(DatabaseAdapter.getInstance(manager).queryAllDownLog().isEmpty());
	}

	@Test
	public void deletingATaskLeavesTheOtherTasksPausedOrRunning() throws Exception {
		ListView apps = openList();
		for (int i = 0; i < 3; i++) {
			// Download is tapped on all three apps, and each tap starts an activity; the first two
			// started intents are dropped before follow().
			Ui.tap(row(apps, i).appBtnDown);
		}
		Account.nextStarted();
		Account.nextStarted();
		ListView tasks = (ListView) Account.follow(DownManagerActivity.class).findViewById(R.id.rf_boutiques_downlist);
		Host.pass(100);
		// Weather in row 1 is paused and then Notes in row 0 is deleted, so Weather moves to the
		// top and must stay paused while Clock keeps running.
		Ui.tap(tasks.getChildAt(1).findViewById(R.id.rf_bq_downApp_btn));
		Ui.tap(tasks.getChildAt(0).findViewById(R.id.rf_bq_downApp_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pass(300);
		assertEquals("example.weather", ((SoftInfo) tasks.getItemAtPosition(0)).getPackageName());
		// As the two asserts pair them, getDownState() is true for the paused task and false for
		// the running one.
		assertTrue("Weather stays paused", DownManagerService.listTask.get(0).get("example.weather").getDownState());
		assertFalse(DownManagerService.listTask.get(1).get("example.clock").getDownState());
	}

	@Test
	public void unfinishedTaskComesBackPausedOnTheNextStartAndResumes() throws Exception {
		// The percentage shown at the pause is what the restarted manager must show again.
		String percent = text(downloadAndPause().findViewById(R.id.rf_bq_downApp_proVal));
		markHead();
		View task = restartAndOpenDownloads();
		assertEquals(percent, text(task.findViewById(R.id.rf_bq_downApp_proVal)));
		// A checked button means the task is paused and waiting for Continue.
		assertTrue(((CheckBox) task.findViewById(R.id.rf_bq_downApp_btn)).isChecked());
		Ui.tap(task.findViewById(R.id.rf_bq_downApp_btn));
		until(task.findViewById(R.id.rf_bq_downApp_install)::isShown);
		assertResumed();
	}

	@Test
	public void resumeStartsOverWhenThePartialFileIsGone() throws Exception {
		downloadAndPause();
		// Without the partial file, the resume has to fetch from byte zero, and the result must
		// still equal the server's file.
		assertTrue(NOTES_APK.delete());
		View task = restartAndOpenDownloads();
		Ui.tap(task.findViewById(R.id.rf_bq_downApp_btn));
		until(task.findViewById(R.id.rf_bq_downApp_install)::isShown);
		assertArrayEquals(AppServer.file("example.notes.apk"), Files.readAllBytes(NOTES_APK.toPath()));
	}

	/**
	 * Starts the app 15 days after its first start (its hint seen, its first scan done long ago),
	 * taps the recommend tile and returns the list.
	 */
	private static ListView openList() throws Exception {
		// The last recommendation time is set 15 days back, the hint is turned off and the first
		// scan is marked done, all before launch.
		SharedPreferenceUtil.saveRecommendShowTime(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
		SharedPreferenceUtil.saveExtraFileManagerIsShowInditor(false);
		SharedPreferenceUtil.saVeextrasIsCategoryDataLoadingFinished2(true);
		TabsActivity tabs = (TabsActivity) Host.launch();
		View tile = Account.categoryPage(tabs).findViewById(R.id.FileManager_Category_recommend);
		tile.requestRectangleOnScreen(new Rect(0, 0, tile.getWidth(), tile.getHeight()), true); // scrolls to it
		// Gives the scroll time to settle before the tap.
		Host.pass(300);
		Ui.tap(tile);
		ListView rows = (ListView) Account.follow(BoutiqueNotificationUpdateActivity.class)
				.findViewById(R.id.Boutique_ListView);
		// Rows appear only once the list's data has loaded, so the test waits for the first child.
		until(() -> rows.getChildCount() > 0);
		return rows;
	}

	/** Taps Download on Notes and, in the download manager it opens, Pause once some bytes came. */
	private static View downloadAndPause() throws Exception {
		// Row 0 is Notes.
		Ui.tap(row(openList(), 0).appBtnDown);
		DownManagerActivity manager = Account.follow(DownManagerActivity.class);
		Host.pass(100);
		View task = ((ListView) manager.findViewById(R.id.rf_boutiques_downlist)).getChildAt(0);
		ProgressBar bar = (ProgressBar) task.findViewById(R.id.rf_bq_downApp_progress);
		// The pause comes only after some progress, so a partial file exists; the next check shows
		// the pause landed before the end.
		until(() -> bar.getProgress() > 0);
		Ui.tap(task.findViewById(R.id.rf_bq_downApp_btn));
		assertTrue(bar.getProgress() < 100);
		// Half a second lets the task thread see the pause and stop writing.
		Host.pass(500);
		return task;
	}

	/** What ends with the app's process: the download registry and the open database. */
	private static void endProcess() {
		// Nulling these fields by reflection means the next use finds no instance, as after a real
		// process start.
		ReflectionHelpers.setStaticField(DownManagerService.class, "dms", null);
		DownManagerService.listTask.clear();
		DownManagerService.softList.clear();
		ReflectionHelpers.setStaticField(DatabaseAdapter.class, "mContext", null);
		ReflectionHelpers.setStaticField(DatabaseAdapter.class, "mDBHelper", null);
	}

	/** Ends the app's process (its notification stays), starts it again and taps the notification. */
	private static View restartAndOpenDownloads() throws Exception {
		endProcess();
		Host.launch();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the notification's PendingIntent does what a user's tap would, opening the
		// download manager.
		shadowOf(nm).getNotification(120098980).contentIntent.send();
		DownManagerActivity manager = Account.follow(DownManagerActivity.class);
		// Gives the task list time to fill.
		Host.pass(100);
		return ((ListView) manager.findViewById(R.id.rf_boutiques_downlist)).getChildAt(0);
	}

	/** Marks the first bytes of the partial APK; a download that resumes leaves them as they are. */
	private static void markHead() throws Exception {
		// The "rw" mode overwrites the first four bytes in place and keeps the rest of the file.
		try (RandomAccessFile f = new RandomAccessFile(NOTES_APK, "rw")) {
			f.write(new byte[4]);
		}
	}

	private static void assertResumed() throws Exception {
		byte[] want = AppServer.file("example.notes.apk");
		// The expected file is the server's bytes with the same four bytes zeroed; a download that
		// started over would have written the real head back.
		Arrays.fill(want, 0, 4, (byte) 0);
		assertArrayEquals(want, Files.readAllBytes(NOTES_APK.toPath()));
	}

	private static void install(String pkg, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		// The version name feeds the button choice, and the launcher resolve info lets Open find
		// an activity; the first test removes both to undo an install.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = pkg;
		main.activityInfo.name = pkg + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);
	}

	private static BoutiqueViewHolder row(ListView rows, int i) {
		// Each row view keeps its BoutiqueViewHolder as its tag, and getChildAt reaches only rows
		// that are already laid out.
		return (BoutiqueViewHolder) rows.getChildAt(i).getTag();
	}

	/** The row's shown button. */
	private static String button(BoutiqueViewHolder row) {
		// Each row shows one of two buttons, appBtnDown for downloading or appBtninstall for an
		// installed app, and the visible one's text names the state.
		return text(row.appBtnDown.isShown() ? row.appBtnDown : row.appBtninstall);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
