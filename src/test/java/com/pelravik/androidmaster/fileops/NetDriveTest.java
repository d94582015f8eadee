/*
 * Tests the share tab's net drive under Robolectric against BaiduServer, whose appFolder is a
 * local directory the tests write to and read back. Before each test the folder is emptied, the
 * server is made available, and the account is deleted from the database. An account is added
 * through the authorize page by fetching the server's redirect and offering it to the page's
 * WebViewClient; after that the drive's tile is opened. Listings and downloads arrive
 * asynchronously, so assertions poll with shown and arrives, up to 100 passes of 100 each. Copy
 * and cut are checked across tabs in both directions, and the final test calls the path helpers
 * directly.
 */
package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.netdrive.NetDriveUser;
import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.filemanager.ui.ImageViewer;
import com.pelravik.androidmaster.filemanager.ui.NetDriveOauthActivity;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.utils.TextUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.BaiduServer;

/** The share tab's net drive, from the app's start, against the drive's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetDriveTest {

	/** The drive as its tests start it: empty, and no account on the phone (the app's statics outlive a test). */
	@Before
	public void start() throws Exception {
		Host.setUp();
		BaiduServer.start();
		BaiduServer.setAvailable(true);
		// cleanDirectory empties the folder but keeps the directory itself, so drive can write
		// into it straight away.
		FileUtils.cleanDirectory(BaiduServer.appFolder());
		DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication()).delectNetDriveUserInformation(BaiduServer.USER,
				NetFileOperator.BAIDU);
	}

	/** A file with this text in the app's folder on the drive. */
	private static File drive(String path, String text) throws Exception {
		File f = new File(BaiduServer.appFolder(), path);
		// Parent folders are made first, so a nested path such as docs/a.txt is written in one
		// call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** Whether this process still has the file open (Linux lists a process's open files in /proc/self/fd). */
	private static boolean heldOpen(File f) throws IOException {
		// Each entry in /proc/self/fd is a link, and getCanonicalPath resolves it to the file it
		// points at. Where /proc is absent, listFiles returns null and the loop throws.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(f.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	/** The local mirror of a drive path (below the app's folder). */
	private static File mirror(String path) {
		// The mirror is under .rf_NetDrive/Baidu/<user> on the card, followed by the drive's app
		// folder path and then the drive path.
		return new File(Host.SDCARD, ".rf_NetDrive/Baidu/" + BaiduServer.USER + "/apps/简易文件管理/" + path);
	}

	/** The names the list shows, once they are these (waiting at most 10 s for the drive). */
	private static String shown(String names) throws InterruptedException {
		// Polls until the comma-joined names equal the expected text, then returns what is
		// actually shown. On a timeout, the caller's assertEquals prints both lists.
		for (int t = 0; t < 100 && !String.join(",", Ui.names(Ui.screen())).equals(names); t++) {
			Host.pass(100);
		}
		return String.join(",", Ui.names(Ui.screen()));
	}

	/** Starts the app, adds the stand-in's account and opens it from its tile. */
	private static void openDrive() throws Exception {
		openShareTab();
		addAccount();
		// The account's tile is at position 0, and the add tile stays last.
		grid().performItemClick(null, 0, 0);
		Host.pass(300);
	}

	/** Types the name into the dialog on top and presses its button. */
	private static void enter(int field, String name, int button) throws InterruptedException {
		// Robolectric's latest dialog is the one the menu or long press just opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(field)).setText(name);
		d.findViewById(button).performClick();
		Ui.settle();
	}

	private static void openShareTab() throws Exception {
		Ui.tabs = (TabsActivity) Host.launch();
		Host.pass(1500);
		Ui.tap(Ui.tabs.findViewById(R.id.FileManager_TabsActivity_Tab3));
		Host.pass(500);
	}

	private static GridView grid() {
		return (GridView) Ui.screen().findViewById(R.id.NetDrive_Main_GridView);
	}

	private static String tile(int i) {
		GridView g = grid();
		// The tile's view is built from the adapter directly, so this works whether or not the
		// grid has laid out its children.
		return ((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.NetDrive_Main_GridView_Item_Name)).getText().toString();
	}

	/** The add tile, then the drive in its dialog: the authorize page opens, the tabs pause. */
	private static ActivityController<NetDriveOauthActivity> authorizePage() {
		GridView g = grid();
		// The last position is the add tile. With no accounts the count is 1, so position 0 is
		// clicked.
		g.performItemClick(null, g.getCount() - 1, g.getCount() - 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.NetDrive_Main_List_Dialog_Baidu).performClick();
		// Robolectric does not run the started authorize intent. The tabs are paused by hand, and
		// the page is built from that intent and set up.
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(Ui.tabs);
		return Robolectric.buildActivity(NetDriveOauthActivity.class, page).setup();
	}

	private static WebView web(Activity page) {
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Where the server sends the web view that loads this page. */
	private static String redirect(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302's Location (the URL the web view would be sent
		// to) can be returned.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** As the web view does: the page starts, its redirect is offered to the page's client. */
	private static void follow(ActivityController<NetDriveOauthActivity> c, String redirect) throws Exception {
		WebView w = web(c.get());
		// Robolectric's WebView loads nothing, so the client's callbacks are called by hand. The
		// redirect must be intercepted, which means shouldOverrideUrlLoading returns true.
		shadowOf(w).getWebViewClient().onPageStarted(w, shadowOf(w).getLastLoadedUrl(), null);
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, redirect));
		// The page may finish after the callback returns, so isFinishing is polled up to 100
		// times.
		for (int t = 0; t < 100 && !c.get().isFinishing(); t++) {
			Host.pass(100);
		}
		assertTrue("the authorize page is still open", c.get().isFinishing());
		// The finished page is torn down and the tabs are resumed, pairing with the pause in
		// authorizePage.
		c.pause().stop().destroy();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(Ui.tabs);
		Host.pass(200);
	}

	/** Adds the stand-in's account: the authorize page, redirected to the app at once. */
	private static void addAccount() throws Exception {
		ActivityController<NetDriveOauthActivity> c = authorizePage();
		// The last URL the page's web view loaded is the authorize URL, and its 302 target is
		// offered back to the page.
		follow(c, redirect(shadowOf(web(c.get())).getLastLoadedUrl()));
	}

	@Test
	public void addAccountShowsItsTileOnce() throws Exception {
		openShareTab();
		// Before any account, only the add tile exists. Adding once gives two tiles, and adding
		// the same account again must not add a third.
		assertEquals(1, grid().getCount());
		addAccount();
		assertEquals(2, grid().getCount());
		assertEquals(BaiduServer.USER, tile(0));
		addAccount();
		assertEquals(2, grid().getCount());
	}

	@Test
	public void browseListsFoldersAndFilesGoesUpRefreshesAndKeepsListingsSeen() throws Exception {
		drive("docs/a.txt", "A");
		drive("b.txt", "B");
		openDrive();
		assertEquals("docs,b.txt", shown("docs,b.txt"));
		Ui.click(Ui.screen(), "docs");
		assertEquals("a.txt", shown("a.txt"));
		drive("docs/c.txt", "C");
		Ui.screen().findViewById(R.id.FileManager_Top_RefreshBtn).performClick();
		assertEquals("a.txt,c.txt", shown("a.txt,c.txt"));
		Ui.screen().findViewById(R.id.FileManager_Top_PreDirectory).performClick();
		assertEquals("docs,b.txt", shown("docs,b.txt"));

		// With the server unavailable, entering docs again must still show a.txt and c.txt, the
		// listing seen earlier.
		BaiduServer.setAvailable(false);
		Ui.click(Ui.screen(), "docs");
		Host.pass(1000);
		assertEquals(Arrays.asList("a.txt", "c.txt"), Ui.names(Ui.screen()));
	}

	@Test
	public void aFolderTappedAsARefreshedListingArrivesIsTheFolderShown() throws Exception {
		drive("docs/in.txt", "I");
		openDrive();
		assertEquals("docs", shown("docs"));
		drive("aaa/x.txt", "X");
		Ui.screen().findViewById(R.id.FileManager_Top_RefreshBtn).performClick();
		// Between the refresh and the tap, Host.posted is given the screen's private handler field
		// and 1. Whatever the refresh brings back, the list must settle on docs' contents, not the
		// root's.
		Host.posted(ReflectionHelpers.getField(Ui.screen(), "handler"), 1);
		Ui.click(Ui.screen(), "docs");
		assertEquals("in.txt", shown("in.txt"));
	}

	@Test
	public void newFolderRenameAndDeleteOnTheDrive() throws Exception {
		drive("b.txt", "B");
		drive("old/x.txt", "X");
		openDrive();
		assertEquals("old,b.txt", shown("old,b.txt"));
		Ui.menu(Ui.screen(), Ui.text(R.string.FileManager_Menu_NewFolder));
		enter(R.id.new_dir_et, "made", R.id.btn_new_dir_ok);
		assertTrue(new File(BaiduServer.appFolder(), "made").isDirectory());
		// Folders come first, so the new folder shows before old and b.txt.
		assertEquals("made,old,b.txt", shown("made,old,b.txt"));

		Ui.longPress(Ui.screen(), "b.txt", "Rename");
		enter(R.id.FileManager_Rename_Dialog_EditText, "c.txt", R.id.FileManager_Rename_Dialog_Confirm);
		// The rename is checked on the server's folder: c.txt must hold b.txt's contents.
		assertEquals("B", new String(Files.readAllBytes(new File(BaiduServer.appFolder(), "c.txt").toPath()), "UTF-8"));
		assertEquals("made,old,c.txt", shown("made,old,c.txt"));

		Ui.longPress(Ui.screen(), "old", "Delete");
		Ui.confirm();
		// Deleting old removes the folder from the drive together with its x.txt.
		assertFalse(new File(BaiduServer.appFolder(), "old").exists());
		assertEquals("made,c.txt", shown("made,c.txt"));
	}

	/** Waits for the local file (at most 10 s). */
	private static boolean arrives(File f) throws InterruptedException {
		for (int t = 0; t < 100 && !f.exists(); t++) {
			Host.pass(100);
		}
		return f.exists();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void toTab(int tab) throws InterruptedException {
		Ui.tap(Ui.tabs.findViewById(tab));
		Host.pass(500);
	}

	@Test
	public void openingAFileDownloadsItWithANotificationThenTheCopyOpens() throws Exception {
		// 8000 repeats of a 7-byte string make 56 000 bytes, all compared after the download.
		String text = "pixels ".repeat(8000);
		drive("photo.jpg", text);
		openDrive();
		assertEquals("photo.jpg", shown("photo.jpg"));
		Ui.click(Ui.screen(), "photo.jpg");
		// Opening a drive file first asks for confirmation; confirming starts the download to the
		// mirror path.
		Ui.confirm();
		File copy = mirror("photo.jpg");
		assertTrue(arrives(copy));
		// A file can exist before all its bytes are written, so there is one more pass before
		// reading it and checking that no handle stays open.
		Host.pass(500);
		assertEquals(text, read(copy));
		assertFalse(heldOpen(copy));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The ticker joins the success text and the mirror path with a newline, and tapping it
		// targets TabsActivity.
		assertEquals(Ui.text(R.string.FileManager_NetDrive_Download_Succeed) + "\n" + copy.getPath(), n.tickerText.toString());
		assertEquals(TabsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Drains every intent started so far, so the next one read is the one started by the
		// second tap.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		// With the copy present, a second tap opens it locally: the intent resolves to ImageViewer
		// and points at the mirror path.
		Ui.click(Ui.screen(), "photo.jpg");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		assertEquals(copy.getPath(), view.getData().getPath());
	}

	@Test
	public void copyAndCutBetweenTheCardAndTheDriveBothWays() throws Exception {
		Ui.write(Host.SDCARD, "up.txt", "U".getBytes());
		Ui.write(Host.SDCARD, "move.txt", "M".getBytes());
		drive("down.txt", "D");
		drive("away.txt", "W");
		openDrive();
		assertEquals("away.txt,down.txt", shown("away.txt,down.txt"));
		// Copy on the drive, then paste on the card's tab, downloads the file. Cut does the same
		// and also removes the drive file.
		Ui.longPress(Ui.screen(), "down.txt", "Copy");
		toTab(R.id.FileManager_TabsActivity_Tab2);
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Paste);
		assertEquals("D", read(new File(Host.SDCARD, "down.txt")));
		toTab(R.id.FileManager_TabsActivity_Tab3);
		Ui.longPress(Ui.screen(), "away.txt", "Cut");
		toTab(R.id.FileManager_TabsActivity_Tab2);
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Paste);
		assertEquals("W", read(new File(Host.SDCARD, "away.txt")));
		assertFalse(new File(BaiduServer.appFolder(), "away.txt").exists());

		// The reverse direction uploads: copy keeps the card file, cut removes it, and the drive
		// then lists all three files.
		Ui.longPress(Ui.screen(), "up.txt", "Copy");
		toTab(R.id.FileManager_TabsActivity_Tab3);
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Paste);
		toTab(R.id.FileManager_TabsActivity_Tab2);
		Ui.longPress(Ui.screen(), "move.txt", "Cut");
		toTab(R.id.FileManager_TabsActivity_Tab3);
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Paste);
		assertEquals("U", read(new File(BaiduServer.appFolder(), "up.txt")));
		assertEquals("M", read(new File(BaiduServer.appFolder(), "move.txt")));
		assertTrue(new File(Host.SDCARD, "up.txt").exists());
		assertFalse(new File(Host.SDCARD, "move.txt").exists());
		assertEquals("down.txt,move.txt,up.txt", shown("down.txt,move.txt,up.txt"));
	}

	@Test
	public void copyAndCutInsideTheDrive() throws Exception {
		drive("a.txt", "A");
		drive("b.txt", "B");
		// dst is an empty folder made directly on the drive, so it is listed before the files.
		new File(BaiduServer.appFolder(), "dst").mkdirs();
		openDrive();
		assertEquals("dst,a.txt,b.txt", shown("dst,a.txt,b.txt"));
		Ui.longPress(Ui.screen(), "a.txt", "Copy");
		Ui.click(Ui.screen(), "dst");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Paste);
		// Inside dst after the paste, only the copy shows.
		assertEquals("a.txt", shown("a.txt"));
		Ui.screen().findViewById(R.id.FileManager_Top_PreDirectory).performClick();
		assertEquals("dst,a.txt,b.txt", shown("dst,a.txt,b.txt"));
		Ui.longPress(Ui.screen(), "b.txt", "Cut");
		Ui.click(Ui.screen(), "dst");
		Ui.clickBar(Ui.screen(), R.id.FileManager_Operate_Paste);
		assertEquals("a.txt,b.txt", shown("a.txt,b.txt"));
		assertEquals("A", read(new File(BaiduServer.appFolder(), "a.txt")));
		// The copy leaves a.txt at the root, while the cut moves b.txt out of it.
		assertFalse(new File(BaiduServer.appFolder(), "b.txt").exists());
	}

	@Test
	public void signOutRemovesTheAccountAndItsMirror() throws Exception {
		drive("n.txt", "N");
		openDrive();
		assertEquals("n.txt", shown("n.txt"));
		Ui.click(Ui.screen(), "n.txt");
		Ui.confirm();
		// Downloading a file first creates a mirror for the sign-out to remove.
		assertTrue(arrives(mirror("n.txt")));
		Ui.menu(Ui.screen(), Ui.text(R.string.FileManager_Menu_Exit));
		Ui.confirm();
		// Exiting removes the user's whole mirror tree and leaves only the add tile.
		assertFalse(new File(Host.SDCARD, ".rf_NetDrive/Baidu/" + BaiduServer.USER).exists());
		assertEquals(1, grid().getCount());
	}

	@Test
	public void theTreePanelsDriveNodeOpensTheDrive() throws Exception {
		drive("t.txt", "T");
		openShareTab();
		addAccount();
		toTab(R.id.FileManager_TabsActivity_Tab2);
		Ui.clickTree(Ui.text(R.string.FileManager_TabActivity_Tab3));
		// The tree's share node and then the user's node must switch to tab index 2 and list the
		// drive.
		Ui.clickTree(BaiduServer.USER);
		assertEquals(2, Ui.tabs.getTabHost().getCurrentTab());
		assertEquals("t.txt", shown("t.txt"));
	}

	@Test
	public void onlyTheRedirectWithAFreshCodeAddsTheAccount() throws Exception {
		openShareTab();
		ActivityController<NetDriveOauthActivity> c = authorizePage();
		WebView w = web(c.get());
		// A page with an error and a different address is not intercepted (false), so it adds
		// nothing.
		assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w,
				"http://www.app-redirect.example/other.html?error=access_denied"));
		String redirect = redirect(shadowOf(w).getLastLoadedUrl());
		follow(c, redirect);
		assertEquals(BaiduServer.USER, tile(0));
		// The account is deleted from the database, then the same redirect, already used once, is
		// replayed. No tile may be added.
		DatabaseAdapter.getInstance(Ui.tabs).delectNetDriveUserInformation(BaiduServer.USER, NetFileOperator.BAIDU);
		follow(authorizePage(), redirect);
		assertEquals(1, grid().getCount());
	}

	@Test
	public void aDeniedKuaipanAuthorizationEndsNoThread() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		// The default handler is saved and restored in finally, so the collecting handler cannot
		// outlive this test.
		Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e)); // on a phone, the app would end
		try {
			Intent page = new Intent(RuntimeEnvironment.getApplication(), NetDriveOauthActivity.class)
					.putExtra("url", "https://authorize.example/kuaipan").putExtra("drive_type", 1);
			WebView w = web(Robolectric.buildActivity(NetDriveOauthActivity.class, page).setup().get());
			// The page start carries an access_denied error. Any uncaught exception on any thread
			// during the next pass lands in crashes, which must stay empty.
			shadowOf(w).getWebViewClient().onPageStarted(w, "android://NetDriveOauthActivity?error=access_denied", null);
			Host.pass(500);
			assertEquals(Arrays.asList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(phone);
		}
	}

	@Test
	public void anExpiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
		drive("a.txt", "A");
		openDrive();
		assertEquals("a.txt", shown("a.txt"));
		// After the tokens expire, a refresh must still list the newly added b.txt.
		BaiduServer.expireTokens();
		drive("b.txt", "B");
		Ui.screen().findViewById(R.id.FileManager_Top_RefreshBtn).performClick();
		assertEquals("a.txt,b.txt", shown("a.txt,b.txt"));
	}

	@Test
	public void netPathsKeepTheirPrefixStepUpToTheNetRootAndMirrorUnderTheUser() {
		// Path helpers are called directly, with no UI. setNetDriveType sets the user whose type
		// and name choose the mirror folder: KUAIPAN first, then BAIDU.
		NetDriveUser user = new NetDriveUser();
		user.name = BaiduServer.USER;
		user.type = NetFileOperator.KUAIPAN;
		NetFileOperator.setNetDriveType(RuntimeEnvironment.getApplication(), user);
		assertEquals(new File(Host.SDCARD, ".rf_NetDrive/Kuaipan/" + BaiduServer.USER + "/a").getPath(),
				NetFileOperator.getLocalReflectPath("net::/a"));
		user.type = NetFileOperator.BAIDU;
		NetFileOperator.setNetDriveType(RuntimeEnvironment.getApplication(), user);
		String root = NetFileOperator.getNetDriveRootPath();
		assertEquals("net::/apps/简易文件管理", root);
		// getPreviousDir steps up within net paths, from root/docs to the root and from net::/apps
		// to net::/.
		assertEquals(root, DirTreeHelper.getPreviousDir(root + "/docs"));
		assertEquals("net::/", DirTreeHelper.getPreviousDir("net::/apps"));
		assertEquals("/apps/简易文件管理/docs", TextUtil.removeNetPathPrefix(root + "/docs"));
		// removeNetPathPrefix strips net:: only at the start of the path; the same text after
		// /sdcard is left unchanged.
		assertEquals("/sdcard/net::/a", TextUtil.removeNetPathPrefix("/sdcard/net::/a"));
		// isNetPath returns false for null instead of throwing.
		assertFalse(TextUtil.isNetPath(null));
		assertEquals(mirror("docs/a.txt").getPath(), NetFileOperator.getLocalReflectPath(root + "/docs/a.txt"));
	}
}
