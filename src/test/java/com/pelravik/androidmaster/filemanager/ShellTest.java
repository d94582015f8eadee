/*
 * Exercises the app shell from a fresh start: tab switching and the tab it remembers across
 * launches, the slide-out tree panel and its first-run hint, the tree's shortcuts, the double-Back
 * exit, a permission change made on start, and the storage events handled by MountReceiver. Each
 * test begins with Host.setUp, launches TabsActivity through Host.launch and lets time pass with
 * Host.pass before touching it. Tabs are reached by tapping their labels with Ui.tap, and page
 * digs the shown child out of the tab's ActivityGroup.
 */
package com.pelravik.androidmaster.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.receiver.MountReceiver;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.ui.CategoryActivity;
import com.pelravik.androidmaster.filemanager.ui.CategoryDetailActivity;
import com.pelravik.androidmaster.filemanager.ui.PhoneInformationActivity;
import com.pelravik.androidmaster.filemanager.ui.FileManagerActivity;
import com.pelravik.androidmaster.filemanager.ui.NetDriveMainActivity;
import com.pelravik.androidmaster.filemanager.ui.NoSDCardActivity;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.ShellDevices;
import com.pelravik.androidmaster.recommend.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

/** The app shell: tabs, tree panel, first-run hint, leaving by Back, and the SD card events. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Test
	public void tabsSwitchByLabelAndTheLastTabComesBackOnTheNextStart() throws Exception {
		Host.setUp();
		TabsActivity a = (TabsActivity) Host.launch();
		Host.pass(1500);
		Ui.tap(a.findViewById(R.id.FileManager_TabsActivity_Tab3));
		// Tab labels map to indexes in order: Tab1 to 0, Tab2 to 1, Tab3 to 2.
		assertEquals(2, a.getTabHost().getCurrentTab());
		assertTrue(page(a) instanceof NetDriveMainActivity);
		Ui.tap(a.findViewById(R.id.FileManager_TabsActivity_Tab1));
		assertTrue(page(a) instanceof CategoryActivity);
		Ui.tap(a.findViewById(R.id.FileManager_TabsActivity_Tab2));
		assertTrue(a.getCurrentActivity() instanceof FileManagerActivity);

		// Pausing the screen is the step after which the next launch opens on the Files tab, index
		// 1; the first screen is never finished.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		TabsActivity next = (TabsActivity) Host.launch();
		assertEquals(1, next.getTabHost().getCurrentTab());
		assertTrue(next.getCurrentActivity() instanceof FileManagerActivity);
	}

	@Test
	public void treePanelOpensAndClosesBySwipeOrATabLabelAndTheHintShowsOnlyUntilThen() throws Exception {
		Host.setUp();
		TabsActivity a = (TabsActivity) Host.launch();
		Host.pass(1500);
		View scroll = a.findViewById(R.id.FileManager_Scrollview);
		// With the panel closed, the scroll view sits at the tab host's left edge, so scrollX
		// equals getLeft; once the panel is open it is 0.
		int page = a.getTabHost().getLeft();
		String hint = Ui.text(R.string.FileManager_FirstIndicator_Str);
		assertEquals(page, scroll.getScrollX());
		assertTrue(Ui.shows(a.getWindow().getDecorView(), hint));

		// A rightward drag from x 40 to 300 opens the panel, and the hint must be gone from that
		// first opening on.
		Ui.swipe(a, 40, 300);
		assertEquals(0, scroll.getScrollX());
		assertFalse(Ui.shows(a.getWindow().getDecorView(), hint));
		// Dragging left from just past the page edge, page plus 90, back to 40 closes the panel
		// again.
		Ui.swipe(a, page + 90, 40);
		assertEquals(page, scroll.getScrollX());
		Ui.swipe(a, 40, 300);
		assertEquals(0, scroll.getScrollX());
		// Tapping a tab label while the panel is open closes it, which the 1000 ms pass below
		// waits for.
		Ui.tap(a.findViewById(R.id.FileManager_TabsActivity_Tab1));
		Host.pass(1000);
		assertEquals(page, scroll.getScrollX());

		TabsActivity next = (TabsActivity) Host.launch();
		// The hint stays hidden on a fresh launch too, so opening the panel once is remembered.
		assertFalse(Ui.shows(next.getWindow().getDecorView(), hint));
	}

	@Test
	public void treeNodesOpenTheirCategoryFoldersAndScreens() throws Exception {
		Host.setUp();
		Ui.write(Host.SDCARD, "fav/inside/x.txt", new byte[1]);
		new File(Host.SDCARD, "plain").mkdir();
		Ui.write(ShellDevices.mountSecondCard(), "photos2/p.jpg", new byte[1]);
		FileItemMethod fav = new FileItemMethod();
		fav.name = "fav";
		fav.path = new File(Host.SDCARD, "fav").getPath();
		// The favourite is added through the database before the launch, which is how fav comes to
		// appear under the favourite node.
		DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication()).addFileManagerFavorite(fav);
		TabsActivity a = Ui.openFilesTab();
		Ui.swipe(a, 40, 300);

		Ui.clickTree(Ui.text(R.string.FileManager_TabActivity_Tab1));
		Ui.clickTree(Ui.text(R.string.FileManager_Type_Audio));
		assertTrue(page(a) instanceof CategoryDetailActivity);
		// Audio is category type 0 in CategoryDetailActivity, the same index
		// fetchFileMangagerCategory(0) reads in the mount test below.
		assertEquals(0, CategoryDetailActivity.s_type);

		Ui.clickTree(Ui.text(R.string.FileManager_Type_Favorite));
		Ui.clickTree("fav");
		// Opening a favourite switches to the Files tab, index 1, which lists the folder's
		// contents, and also expands the folder in the tree.
		assertEquals(1, a.getTabHost().getCurrentTab());
		assertEquals(Arrays.asList("inside"), Ui.names(Ui.screen()));
		assertTrue(Ui.tree().contains("inside"));

		Ui.clickTree(Ui.text(R.string.FileManager_Type_SDcard));
		assertTrue(Ui.tree().containsAll(Arrays.asList("fav", "plain")));
		Ui.clickTree(Ui.text(R.string.FileManager_Type_SDcard2));
		assertTrue(Ui.tree().contains("photos2"));
		assertEquals(Arrays.asList("photos2"), Ui.names(Ui.screen()));
		Ui.clickTree(Ui.text(R.string.FileManager_Type_Root_Directory));
		// The root node lists the file system root, where the test expects etc and tmp.
		assertTrue(Ui.tree().containsAll(Arrays.asList("etc", "tmp")));
		assertTrue(Ui.names(Ui.screen()).contains("etc"));

		Ui.clickTree(Ui.text(R.string.FileManager_Tree_Phone_Information));
		// These two rows start other screens instead of browsing, and each shows up as the next
		// activity the tab screen started.
		assertEquals(PhoneInformationActivity.class.getName(), shadowOf((Activity) a).getNextStartedActivity().getComponent().getClassName());
		Ui.clickTree(Ui.text(R.string.FileManager_userinfo_title));
		assertEquals(UserInfoActivity.class.getName(), shadowOf((Activity) a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		Host.setUp();
		TabsActivity a = (TabsActivity) Host.launch();
		Host.pass(1500);
		Ui.back(a);
		assertEquals(Ui.text(R.string.Warn_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// 2100 ms is past the two-second window, so the second Back counts as a first press again:
		// it shows the toast and leaves the screen open. Only the third, right after it, finishes.
		Thread.sleep(2100);
		Ui.back(a);
		assertFalse(a.isFinishing());
		Ui.back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theStartsRootRequestLeavesThePackageFileWritableByItsOwnerAlone() throws Exception {
		Host.setUp();
		Path apk = Paths.get(RuntimeEnvironment.getApplication().getPackageCodePath());
		Files.setPosixFilePermissions(apk, PosixFilePermissions.fromString("rw-------"));
		Host.launch();
		// Host.until waits only for the mode to change at all; the check below then tells what it
		// became, rw-r--r--, starting from the owner-only rw------- set above.
		Host.until(() -> !mode(apk).equals("rw-------"));
		assertEquals("rw-r--r--", mode(apk));
	}

	private static String mode(Path p) {
		try {
			return PosixFilePermissions.toString(Files.getPosixFilePermissions(p));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void startingWithNoCardShowsTheNoCardScreen() throws Exception {
		Host.setUp();
		// The state is set before the launch, so the start itself opens NoSDCardActivity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity a = Host.launch();
		assertEquals(NoSDCardActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ejectWithNoCardLeftOpensTheNoCardScreenAndMountClosesItAndRescans() throws Exception {
		Host.setUp();
		Host.launch();
		Host.pass(1500);
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.sendBroadcast(media(Intent.ACTION_MEDIA_EJECT));
		Host.idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NoSDCardActivity.class.getName(), started.getComponent().getClassName());
		// The no-card screen is built from the recorded intent, so the later mount can be seen
		// closing it.
		Activity noCard = Robolectric.buildActivity(NoSDCardActivity.class, started).setup().get();

		// The song is written while the card counts as removed, so finding it in category 0
		// afterwards shows that the mount triggered a rescan.
		File song = Ui.write(Host.SDCARD, "music/new.mp3", new byte[10]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(media(Intent.ACTION_MEDIA_MOUNTED));
		Host.pass(1500);
		assertTrue(noCard.isFinishing());
		assertTrue(DatabaseAdapter.getInstance(app).fetchFileMangagerCategory(0).contains(song.getPath()));
	}

	@Test
	public void bootSchedulesTheEightHourRescan() throws Exception {
		Host.setUp();
		// after a reboot the app's process starts afresh, with no alarm of its own yet
		ReflectionHelpers.setStaticField(MountReceiver.class, "alarmManager", null);
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// 8 * 60 * 60 * 1000 is 28,800,000 ms, eight hours, as the repeating interval.
		assertEquals(8 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals("filemanager.receiver.refreshSdcardIntent",
				shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	/**
	 * The phone's media event for the card. Robolectric registers the manifest receiver without its
	 * data scheme, so the event is addressed to it.
	 */
	private static Intent media(String action) {
		return new Intent(action, Uri.fromFile(Host.SDCARD)).setClass(RuntimeEnvironment.getApplication(),
				MountReceiver.class);
	}

	private static Activity page(TabsActivity a) {
		// The tab content is an ActivityGroup, and its local manager holds the page actually
		// shown, such as CategoryActivity on the first tab.
		return ((ActivityGroup) a.getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
	}
}
