/*
 * Checks what the app does at start against the stub AppServer. The first start registers an
 * account through quick_login and saves it, later starts log in with the saved account, and a
 * start that gets no reply falls back to the saved user info. It also checks that the
 * signature-check dialog links to the download page, and that an unlock broadcast posts a
 * notification for the first advertised app not already installed. Every start goes through
 * Account.startSignedIn, which waits until TabsActivity.userinfo is set again.
 */
package com.pelravik.androidmaster.account;

import static com.pelravik.androidmaster.account.Account.startSignedIn;
import static com.pelravik.androidmaster.host.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.pelravik.androidmaster.filemanager.methods.HttpConfig;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AccountStartTest {

	@Before
	public void setUp() {
		Host.setUp();
		AppServer.start();
		AppServer.setVersions(10, 1);
		AppServer.setAvailable(true);
	}

	@Test
	public void firstStartRegistersThenLaterStartsLogInWithTheSavedAccount() throws Exception {
		startSignedIn();
		String uid = SharedPreferenceUtil.getFastUuid();
		AppServer.User user = AppServer.user(uid);
		assertNotNull("quick_login made the saved account", user);
		// The locally saved password is the one the server holds for the new account.
		assertEquals(user.password, SharedPreferenceUtil.getFastPsd());
		assertEquals(uid, TabsActivity.userinfo.getUid());
		assertEquals(1, user.logins);
		// A new account has 0 points, and the first start then fills the ads list; its first entry
		// comes from the stub server.
		assertEquals(0, SharedPreferenceUtil.getCount());
		until(() -> TabsActivity.ADSInfos != null);
		assertEquals("com.example.notes", TabsActivity.ADSInfos.get(0).getPackage());

		AppServer.setPoints(uid, 75);
		// Clearing the static ads list lets the check after the second start show that nothing
		// filled it again.
		TabsActivity.ADSInfos = null;
		startSignedIn();
		// The second start logs in with the saved account instead of registering: the uid stays
		// the same, the login count rises to 2, and the saved count picks up the 75 points.
		until(() -> SharedPreferenceUtil.getCount() == 75);
		assertEquals(uid, SharedPreferenceUtil.getFastUuid());
		assertEquals(2, user.logins);
		assertNull("no ads with points", TabsActivity.ADSInfos);

		AppServer.setAvailable(false);
		startSignedIn();
		// The login count staying at 2 shows that this start reached no server, yet userinfo still
		// carries the saved uid and its 75 points.
		assertEquals("the saved user info stands in for the empty reply", uid, TabsActivity.userinfo.getUid());
		assertEquals(75, TabsActivity.userinfo.getAccu());
		assertEquals(2, user.logins);
	}

	@Test
	public void refusedSignatureShowsTheOfficialDownload() throws Exception {
		startSignedIn();
		// Every start in this setup shows this dialog; its positive button opens the download URL
		// with a view intent.
		AlertDialog dialog = Account.awaitDialog("Signature check failed");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent started = Account.nextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(HttpConfig.Down_Url, started.getDataString());
	}

	@Test
	public void unlockPostsTheFirstAdvertisedAppNotInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		// The first advertised package is installed here, so the notice must skip it; the expected
		// title and text belong to a later entry on the server.
		shadowOf(app.getPackageManager()).installPackage(notes);
		startSignedIn();
		until(() -> TabsActivity.ADSInfos != null);
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The unlock broadcast runs the ads path. Afterwards a use time is saved, which starts the
		// two-day wait that AccountRulesTest checks.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		until(() -> notices.size() == 1);
		Notification notice = notices.getAllNotifications().get(0);
		assertEquals("Weather Today", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The forecast at a glance.", notice.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("the server's icon", 48, notice.getLargeIcon().getBitmap().getWidth());
		assertTrue(SharedPreferenceUtil.getAccuUseUPADSTime() > 0);
	}
}
