/*
 * Covers the settings screen and the one-key clean shortcut. The first test launches the app,
 * checks which songs category 0 of the database indexes, turns on system and hidden folders
 * through PrefsActivity and refreshes, then adds the home-screen shortcut. The second starts fake
 * processes through the ShellDevices.Processes shadow, whitelists one app and runs
 * DesktopCleanActivity from the shortcut CreateShortCutActivity returns, then checks what was
 * ended. clickPreference finds a preference by key in the settings list and clicks it.
 */
package com.pelravik.androidmaster.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.ui.CreateShortCutActivity;
import com.pelravik.androidmaster.filemanager.ui.DesktopCleanActivity;
import com.pelravik.androidmaster.filemanager.ui.PrefsActivity;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.ShellDevices;
import com.pelravik.androidmaster.systemoptimization.model.SoftWareWhiteList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The settings screen and the one-key clean it puts on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellDevices.Processes.class)
public class CleanTest {

	@After
	public void endProcesses() {
		// Processes a test starts are stopped after it, so none carries into the next test.
		ShellDevices.Processes.stopAll();
	}

	@Test
	public void settingsIndexSystemFoldersOnRequestAndAddTheCleanShortcut() throws Exception {
		Host.setUp();
		File song = Ui.write(Host.SDCARD, "music/a.mp3", new byte[1]);
		File system = Ui.write(Host.SDCARD, "baidu/b.mp3", new byte[1]);
		File hidden = Ui.write(Host.SDCARD, "music/.c.mp3", new byte[1]);
		TabsActivity tabs = (TabsActivity) Host.launch();
		Host.pass(1500);
		Application app = RuntimeEnvironment.getApplication();
		DatabaseAdapter db = DatabaseAdapter.getInstance(app);
		assertTrue(db.fetchFileMangagerCategory(0).contains(song.getPath()));
		// At first the file in the system folder and the hidden file are left out of the index.
		assertFalse(db.fetchFileMangagerCategory(0).contains(system.getPath()));
		assertFalse(db.fetchFileMangagerCategory(0).contains(hidden.getPath()));

		// The tab's activity is an ActivityGroup, so the categories page is its local manager's
		// current activity; that page's options menu holds Settings and Refresh.
		Activity categories = ((ActivityGroup) tabs.getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
		Ui.optionsMenu(categories, Ui.text(R.string.FileManager_Menu_Settings));
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());
		// PrefsActivity is built from the started intent, since started activities are not run by
		// themselves.
		PreferenceActivity prefs = Robolectric.buildActivity(PrefsActivity.class, settings).setup().get();
		clickPreference(prefs, "Prefs.Activity.Key.System");
		clickPreference(prefs, "Prefs.Activity.Key.Hidden");
		// The index is checked again only after Refresh and a wait, which bring in both files once
		// the two settings are on.
		Ui.optionsMenu(categories, Ui.text(R.string.FileManager_Menu_Refresh));
		Host.pass(1500);
		assertTrue(db.fetchFileMangagerCategory(0).contains(system.getPath()));
		assertTrue(db.fetchFileMangagerCategory(0).contains(hidden.getPath()));

		clickPreference(prefs, "Prefs.Activity.Key.ShortCut.Add");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is the one the Add preference sent.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals(Ui.text(R.string.ClearCache_onekeyClear_Str), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(DesktopCleanActivity.class.getName(),
				((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
	}

	@Test
	public void oneKeyCleanEndsBackgroundAppsButNotWhitelistedOrSystemOnesAndRefusesASecondRunSoon() throws Exception {
		Host.setUp();
		Application app = RuntimeEnvironment.getApplication();
		// Sizes are shifted by 20 bits, so 64L << 20 is 67,108,864 bytes; the game takes 64 of
		// these units, the kept app 32 and the media process 16.
		Process game = ShellDevices.Processes.start("org.example.game", 10050, 64L << 20);
		Process kept = ShellDevices.Processes.start("org.example.kept", 10051, 32L << 20);
		Process media = ShellDevices.Processes.start("android.process.media", 1013, 16L << 20);
		PackageInfo keptApp = new PackageInfo();
		keptApp.packageName = "org.example.kept";
		keptApp.applicationInfo = new ApplicationInfo();
		keptApp.applicationInfo.packageName = keptApp.packageName;
		keptApp.applicationInfo.processName = keptApp.packageName;
		// The kept app is installed so the package manager knows it, and it is listed in the
		// whitelist by package name.
		shadowOf(app.getPackageManager()).installPackage(keptApp);
		SoftWareWhiteList white = new SoftWareWhiteList();
		white.setAppName("Kept");
		white.setAppPackage(keptApp.packageName);
		DatabaseAdapter.getInstance(app).addSoftWareWhileLists(white);

		Activity creator = Robolectric.buildActivity(CreateShortCutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// CreateShortCutActivity answers ACTION_CREATE_SHORTCUT with RESULT_OK and an intent that
		// starts DesktopCleanActivity.
		assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
		Intent shortcut = shadowOf(creator).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(DesktopCleanActivity.class.getName(), shortcut.getComponent().getClassName());

		// Source bounds are set as a launcher sets them for a tapped icon.
		shortcut.setSourceBounds(new Rect(20, 300, 100, 380));
		Activity clean = Robolectric.buildActivity(DesktopCleanActivity.class, shortcut).setup().get();
		Host.pass(2000);
		assertFalse(game.isAlive());
		assertTrue(kept.isAlive());
		assertTrue(media.isAlive());
		// Only the game is ended, so the toast reports its 64 × 2^20 bytes as formatted by
		// FileOperator.getFileSize.
		assertEquals(Ui.text(R.string.TaskManagementActivity_noClear1_Str) + FileOperator.getFileSize(64L << 20)
				+ Ui.text(R.string.TaskManagementActivity_noClear2_Str), ShadowToast.getTextOfLatestToast());
		assertTrue(clean.isFinishing());

		// A second run straight after is refused with the high-frequency notice and finishes at
		// once.
		Activity again = Robolectric.buildActivity(DesktopCleanActivity.class, shortcut).setup().get();
		assertEquals(Ui.text(R.string.ClearCache_OnekeyClear_High_Frequency_Notice_Str), ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
	}


	private static void clickPreference(PreferenceActivity prefs, String key) throws InterruptedException {
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Each item of the preference list is a Preference, matched here by its key.
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, i);
				Host.pass(300);
				return;
			}
		}
		// A key that is not found fails the test instead of letting it pass silently.
		throw new AssertionError("no " + key);
	}
}
