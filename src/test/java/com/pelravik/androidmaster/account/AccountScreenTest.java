/*
 * Drives the account screens end to end against the stub AppServer. It covers the feedback dialog
 * on the category page, the account screen with its refresh and points ranking, sign-in after the
 * start could not register, and the profile form followed by a password change. It also checks
 * what each of these shows when the server gives no reply or answers with a maintenance page. Each
 * test launches the app, taps real views, waits with until for a toast or a list, and then checks
 * both the screen and what AppServer recorded. setUp gives every test a fresh host and a running
 * server that is reachable, not in maintenance, and set to versions 10 and 1; tests change these
 * settings partway through to cause failures.
 */
package com.pelravik.androidmaster.account;

import static com.pelravik.androidmaster.account.Account.awaitDialog;
import static com.pelravik.androidmaster.account.Account.follow;
import static com.pelravik.androidmaster.account.Account.openAccountScreen;
import static com.pelravik.androidmaster.account.Account.startSignedIn;
import static com.pelravik.androidmaster.host.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.recommend.ChangePasswordActivity;
import com.pelravik.androidmaster.recommend.PaiActivity;
import com.pelravik.androidmaster.recommend.PaiHang;
import com.pelravik.androidmaster.recommend.PerfectActivity;
import com.pelravik.androidmaster.recommend.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

import java.util.List;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

	@Before
	public void setUp() {
		Host.setUp();
		AppServer.start();
		AppServer.setVersions(10, 1);
		AppServer.setAvailable(true);
		AppServer.setMaintenance(false);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Only the latest toast is compared, so a matching toast followed by any other toast does not
	 * end the wait.
	 */
	private static void awaitToast(String text) throws InterruptedException {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void feedbackReachesTheServerAndItsReplyShows() throws Exception {
		Ui.optionsMenu(Account.categoryPage(startSignedIn()), "Feedback");
		AlertDialog dialog = awaitDialog("Feedback");
		((EditText) dialog.findViewById(R.id.FeedBackDialog_EditText)).setText("The list scrolls slowly");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reply arrives asynchronously, so the test idles the host and then polls until some
		// toast appears.
		Host.idle();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		// The server records each feedback as "<uid>: feedback:<text>;", so this prefix picks out
		// this test's entry among any others it holds.
		String mine = TabsActivity.userinfo.getUid() + ": feedback:The list scrolls slowly;";
		List<String> all = AppServer.feedback();
		// The expected number is the 1-based position of the first matching entry; for example, an
		// entry at index 2 must be announced as no. 3. getAsInt throws when no entry matches,
		// which fails the test.
		int n = 1 + IntStream.range(0, all.size()).filter(i -> all.get(i).startsWith(mine)).findFirst().getAsInt();
		assertEquals("Thank you, feedback no. " + n + " was received.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackAnsweredByAMaintenancePageSaysItFailed() throws Exception {
		Ui.optionsMenu(Account.categoryPage(startSignedIn()), "Feedback");
		AlertDialog dialog = awaitDialog("Feedback");
		((EditText) dialog.findViewById(R.id.FeedBackDialog_EditText)).setText("The list scrolls slowly");
		// Maintenance is switched on after the dialog is open, so only the send itself meets the
		// maintenance page.
		AppServer.setMaintenance(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		awaitToast("Feedback could not be sent.");
		// The progress dialog shown while sending must be dismissed on failure as well.
		assertFalse(Ui.shown(ProgressDialog.class).isShowing());
	}

	@Test
	public void accountScreenShowsTheUserRefreshesAndRanksByPoints() throws Exception {
		startSignedIn();
		String uid = TabsActivity.userinfo.getUid();
		UserInfoActivity screen = openAccountScreen();
		assertEquals(uid, text(screen, R.id.userinfo_account2));
		assertEquals("Signed in", text(screen, R.id.userinfo_state));
		// A freshly registered account starts with 0 points; the points set on the server show
		// only after refresh signs in again.
		assertEquals("0", text(screen, R.id.userinfo_point));

		AppServer.setPoints(uid, 120);
		screen.findViewById(R.id.userinfo_btn_refresh).performClick();
		awaitToast("Signed in.");
		assertEquals("120", text(screen, R.id.userinfo_point));

		screen.findViewById(R.id.userinfo_btn_paihang).performClick();
		PaiActivity ranking = follow(PaiActivity.class);
		ListView list = (ListView) ranking.findViewById(R.id.list_paihang);
		// The ranking loads asynchronously, so the test waits for at least one row before it reads
		// the adapter.
		until(() -> list.getAdapter().getCount() > 0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PaiHang p = (PaiHang) list.getAdapter().getItem(i);
			shown.append(p.getNickname()).append('=').append(p.getPoints()).append(' ');
		}
		// Rows are ordered by points from highest to lowest, and the new account's row is named by
		// its uid, placed between the server's other players. startsWith allows more rows after
		// these.
		assertTrue(shown.toString(), shown.toString().startsWith("Anna=320 Ben=150 " + uid + "=120 Chen=40 "));
	}

	@Test
	public void unansweredRequestsEndInAFailureShownAsSuch() throws Exception {
		startSignedIn();
		UserInfoActivity screen = openAccountScreen();
		// With the server unreachable, both the password change and the refresh fail. The account
		// screen then shows signed out and hides the ranking button.
		AppServer.setAvailable(false);
		// The change screen is built directly rather than opened from the account screen.
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(change, R.id.userinfo_changepwd_oldpwd, "old");
		type(change, R.id.userinfo_changepwd_newpwd, "lantern7");
		type(change, R.id.userinfo_changepwd_newpwd2, "lantern7");
		change.findViewById(R.id.userinfo_changepwd_submit).performClick();
		awaitToast("Could not change the password.");
		screen.findViewById(R.id.userinfo_btn_refresh).performClick();
		awaitToast("Sign-in failed.");
		assertEquals("Not signed in", text(screen, R.id.userinfo_state));
		assertEquals(View.GONE, screen.findViewById(R.id.userinfo_btn_paihang).getVisibility());
	}

	@Test
	public void signedOutScreenRegistersAndLogsIn() throws Exception {
		// Without a reply the start's registration fails, so the account screen later opens signed
		// out.
		AppServer.setAvailable(false);
		TabsActivity.userinfo = null;
		Host.launch();
		// the start's quick_login got no reply: ParseRegist logs its failure
		until(() -> ShadowLog.getLogsForTag("parse").stream().anyMatch(log -> log.msg.startsWith("注册失败")));
		AppServer.setAvailable(true);
		UserInfoActivity screen = openAccountScreen();
		assertEquals("Not signed in", text(screen, R.id.userinfo_state));

		// The login button signs in from the screen. The signed-in rows and buttons then show, the
		// login button hides, and the account field shows the saved uid.
		screen.findViewById(R.id.userinfo_btn_login).performClick();
		awaitToast("Signed in.");
		assertEquals("Signed in", text(screen, R.id.userinfo_state));
		for (int id : new int[] { R.id.userinfo_btn_refresh, R.id.userinfo_btn_paihang, R.id.userinfo_ll_exchangepoint, R.id.userinfo_ll_perfectinfo }) {
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, screen.findViewById(R.id.userinfo_btn_login).getVisibility());
		assertEquals(SharedPreferenceUtil.getFastUuid(), text(screen, R.id.userinfo_account2));
		// The server counts exactly one login for the saved account, the one made from the button.
		assertEquals(1, AppServer.user(SharedPreferenceUtil.getFastUuid()).logins);
	}

	@Test
	public void profileSavesNickPhoneAndPasswordThenPasswordChangeChecksTheOldOne() throws Exception {
		startSignedIn();
		String uid = TabsActivity.userinfo.getUid();
		UserInfoActivity screen = openAccountScreen();
		// The change-password row stays hidden until the profile has been completed.
		assertEquals(View.GONE, screen.findViewById(R.id.userinfo_ll_changepwd).getVisibility());
		screen.findViewById(R.id.userinfo_ll_perfectinfo).performClick();
		PerfectActivity profile = follow(PerfectActivity.class);
		type(profile, R.id.userinfo_nickname, "Dana");
		type(profile, R.id.userinfo_mobile, "5550100");
		type(profile, R.id.userinfo_password, "harbor42");
		profile.findViewById(R.id.filemaneger_perfect_btn).performClick();
		awaitToast("Profile saved.");
		AppServer.User user = AppServer.user(uid);
		// Nick, phone and password all reach the server in one save, and the new password also
		// becomes the locally saved fast password.
		assertEquals("Dana 5550100 harbor42", user.nick + " " + user.phone + " " + user.password);
		assertEquals("harbor42", SharedPreferenceUtil.getFastPsd());

		// Delivers the profile screen's result to the account screen with result code 1 and no
		// data, as returning from that screen would. The account screen then shows the nickname,
		// hides the profile row and shows the change-password row.
		shadowOf(screen).receiveResult(profile.getIntent(), 1, null);
		assertEquals("Dana", text(screen, R.id.userinfo_account));
		assertEquals(View.GONE, screen.findViewById(R.id.userinfo_ll_perfectinfo).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.userinfo_ll_changepwd).getVisibility());
		screen.findViewById(R.id.userinfo_ll_changepwd).performClick();
		ChangePasswordActivity change = follow(ChangePasswordActivity.class);
		type(change, R.id.userinfo_changepwd_oldpwd, "wrong");
		type(change, R.id.userinfo_changepwd_newpwd, "lantern7");
		type(change, R.id.userinfo_changepwd_newpwd2, "lantern7");
		// A wrong old password is refused and leaves the server's stored password unchanged.
		change.findViewById(R.id.userinfo_changepwd_submit).performClick();
		awaitToast("Could not change the password.");
		assertEquals("harbor42", user.password);

		// Only the old password is retyped; the two new-password fields keep their text from the
		// first attempt.
		type(change, R.id.userinfo_changepwd_oldpwd, "harbor42");
		change.findViewById(R.id.userinfo_changepwd_submit).performClick();
		awaitToast("Password changed.");
		assertEquals("lantern7", user.password);
		assertEquals("lantern7", SharedPreferenceUtil.getFastPsd());
		// Success updates both the server's password and the local fast password, then finishes
		// the change screen.
		assertTrue(change.isFinishing());
	}
}
