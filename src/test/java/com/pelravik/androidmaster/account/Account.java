/*
 * Shared steps for the account, update and recommended-apps tests. They start the app and wait for
 * its sign-in, find or await alert dialogs by title, read the next activity the app started and
 * build it as a phone would, and reach the account screen or the category page inside the first
 * tab. Every wait goes through Host.until, so these helpers poll for a state instead of reacting
 * to a callback. The app must already be running, through startSignedIn or Host.launch, before the
 * dialog and navigation steps have anything to find.
 */
package com.pelravik.androidmaster.account;

import static com.pelravik.androidmaster.host.Host.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.filemanager.ui.TreeDirectoryView;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.recommend.UserInfoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Shared steps of the account tests (and of the recommended-apps tests). */
public final class Account {

	private Account() {
	}

	/** Starts the app and waits until the start has signed in. */
	static TabsActivity startSignedIn() throws Exception {
		// The static user info is cleared first so the wait below sees this launch's sign-in and
		// not one left over from an earlier launch or test.
		TabsActivity.userinfo = null;
		TabsActivity tabs = (TabsActivity) Host.launch();
		until(() -> TabsActivity.userinfo != null);
		return tabs;
	}

	/** The last dialog shown with this title and still showing, or null. */
	public static AlertDialog dialog(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The loop walks from the newest shown dialog backwards, so when two showing dialogs share
		// a title the later one is returned. String.valueOf turns a null title into the text
		// "null" instead of throwing.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && d.isShowing()
					&& title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** Waits for the dialog with this title. */
	static AlertDialog awaitDialog(String title) throws InterruptedException {
		// until polls the lookup; the second lookup afterwards returns the same newest match.
		until(() -> dialog(title) != null);
		return dialog(title);
	}

	/** The next activity the app started, from any of its screens. */
	public static Intent nextStarted() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the screen's options menu and picks the item with this title. */

	/** Builds the activity the app started last, as the phone would start it; checks its class. */
	public static <T extends Activity> T follow(Class<T> type) {
		Intent intent = nextStarted();
		// The test fails when the app started a different screen. When nothing was started, the
		// null intent throws here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps "My account" in the tree panel and follows it to the account screen. */
	static UserInfoActivity openAccountScreen() throws InterruptedException {
		// The tree list must exist and belong to the current tabs activity, because after a
		// relaunch the static list can still hold a view of the earlier activity.
		until(() -> TreeDirectoryView.getListView() != null
				&& TreeDirectoryView.getListView().getContext() == TabsActivity.s_tabsActivity);
		Ui.clickTree("My account");
		return follow(UserInfoActivity.class);
	}

	/** The category page embedded in the first tab. */
	public static Activity categoryPage(TabsActivity tabs) {
		// The first tab hosts an ActivityGroup, and that group's own current activity is the
		// category page.
		return ((ActivityGroup) tabs.getCurrentActivity()).getCurrentActivity();
	}
}
