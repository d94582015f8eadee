/*
 * Covers the update flow against the stub AppServer, whose setVersions pair decides whether the
 * start, a manual check from the category page's menu, or an unlock broadcast offers a new
 * version. A forced offer downloads the APK with a progress dialog and then opens it for
 * installation. An optional offer opens the download link instead. A maintenance page makes the
 * manual check report that it failed, while the unlock path posts nothing and keeps the app
 * running. Tests reach the app through Account.startSignedIn and wait on dialogs, toasts or
 * notifications with until.
 */
package com.pelravik.androidmaster.account;

import static com.pelravik.androidmaster.account.Account.awaitDialog;
import static com.pelravik.androidmaster.account.Account.startSignedIn;
import static com.pelravik.androidmaster.host.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() {
		Host.setUp();
		AppServer.start();
		AppServer.setAvailable(true);
		AppServer.setMaintenance(false);
	}

	@Test
	public void forcedUpdateDownloadsTheApkWithProgressAndOffersToInstallIt() throws Exception {
		// With versions 11 and 11, the start's own check offers the update in a dialog that cannot
		// be cancelled.
		AppServer.setVersions(11, 11);
		startSignedIn();
		AlertDialog ask = awaitDialog("Update");
		assertFalse(shadowOf(ask).isCancelable());
		assertEquals("What is new\nFaster category scan and fixes.", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The install prompt appears once the download finishes; by then the progress dialog
		// stands at 100 and is dismissed.
		AlertDialog install = awaitDialog("Download complete. Install now?");
		ProgressDialog progress = Ui.shown(ProgressDialog.class);
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());

		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent open = Account.nextStarted();
		assertEquals("application/vnd.android.package-archive", open.getType());
		// The install intent points to a local file, whose bytes must equal the APK the server
		// serves under that name.
		byte[] apk = Files.readAllBytes(new File(open.getData().getPath()).toPath());
		assertArrayEquals(AppServer.file("filemanager-update.apk"), apk);
	}

	@Test
	public void manualCheckSaysNoUpdateOrShowsTheDescriptionAndLink() throws Exception {
		// Versions 10 and 1 report nothing new. After switching to 11 and 1, the same page's menu
		// offers an update whose positive button opens the link instead of downloading it.
		AppServer.setVersions(10, 1);
		Activity page = Account.categoryPage(startSignedIn());
		Ui.optionsMenu(page, "Check for updates");
		until(() -> "You already have the newest version.".equals(ShadowToast.getTextOfLatestToast()));

		AppServer.setVersions(11, 1);
		Ui.optionsMenu(page, "Check for updates");
		AlertDialog dialog = awaitDialog("Update");
		assertEquals("What is new\nFaster category scan and fixes.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent open = Account.nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://gg.appserver.example:81/files/filemanager-update.apk", open.getDataString());
	}

	@Test
	public void manualCheckAnsweredByAMaintenancePageSaysItCouldNotCheck() throws Exception {
		Activity page = Account.categoryPage(startSignedIn());
		// Maintenance starts only after sign-in, so only the manual check meets the maintenance
		// page.
		AppServer.setMaintenance(true);
		Ui.optionsMenu(page, "Check for updates");
		until(() -> "Could not check for updates.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unlockAWeekAfterTheLastCheckPostsTheNewVersion() throws Exception {
		AppServer.setVersions(11, 1);
		// An ads use time of the current time keeps the ads path quiet on this unlock, so the only
		// notice expected is the update notice.
		SharedPreferenceUtil.saveAccuUseUPADSTime(System.currentTimeMillis());
		startSignedIn();
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// In this fresh state no update check has been saved, so the unlock posts the notice and
		// then saves a positive update time. The notice's content intent opens the download link.
		until(() -> notices.size() == 1);
		Notification notice = notices.getAllNotifications().get(0);
		assertEquals("A new version is available", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("What is new\nFaster category scan and fixes.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals("http://gg.appserver.example:81/files/filemanager-update.apk", open.getDataString());
		assertTrue(SharedPreferenceUtil.getUpdateTime(0) > 0);
	}

	@Test
	public void unlockAnsweredByAMaintenancePageLeavesTheAppRunningAndTheNextUnlockPosts() throws Exception {
		AppServer.setVersions(11, 1);
		SharedPreferenceUtil.saveAccuUseUPADSTime(System.currentTimeMillis());
		startSignedIn();
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The one-element array lets the handler lambda record an exception thrown on another
		// thread.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// on a phone an exception no thread catches ends the app
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		AppServer.setMaintenance(true);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Two seconds of host time let the receiver's work meet the maintenance page.
		Host.pass(2000);
		// The old handler is restored before the assertion, so a failure does not leave this
		// handler in place for later tests.
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertNull(crash[0]);
		AppServer.setMaintenance(false);
		// With maintenance off, a second unlock must still post, so the failed attempt did not
		// block the next one.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		until(() -> notices.size() == 1);
	}
}
