/*
 * Exercises the Files tab of TabsActivity on a fake card: listing order and hidden files, sort and
 * filter modes, and the tab label cycling between storages. It also covers opening files by
 * extension, a root-shell listing of a big folder, and the archive browser on a zip. Files are
 * made with Ui.write and opened through the Ui helpers. install registers a fake viewer app with
 * the package manager, and handler resolves which activity an intent would reach, so each check
 * sees the target the phone would pick.
 */
package com.pelravik.androidmaster.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.methods.LinuxCommon;
import com.pelravik.androidmaster.filemanager.ui.ArchiveBrowserActivity;
import com.pelravik.androidmaster.filemanager.ui.ImageViewer;
import com.pelravik.androidmaster.filemanager.ui.RecommendSoftwareDialog;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.ShellDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Browsing and opening files in the Files tab, and the archive browser. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Test
	public void listsFoldersFirstHidesHiddenFilesGoesIntoFoldersAndBackAndSwitchesToGrid() throws Exception {
		Host.setUp();
		Ui.write(Host.SDCARD, "Music/song.mp3", new byte[1]);
		Ui.write(Host.SDCARD, "b.txt", new byte[1]);
		Ui.write(Host.SDCARD, "A.txt", new byte[1]);
		Ui.write(Host.SDCARD, ".secret", new byte[1]);
		new File(Host.SDCARD, "docs").mkdir();
		TabsActivity a = Ui.openFilesTab();
		ListView list = Ui.list(Ui.screen());
		// Folders come before files, and names sort without regard to case (docs before Music,
		// A.txt before b.txt), with .secret left out.
		List<String> top = Arrays.asList("docs", "Music", "A.txt", "b.txt");
		assertEquals(top, Ui.names(Ui.screen()));

		Ui.click(Ui.screen(), "Music");
		assertEquals(Arrays.asList("song.mp3"), Ui.names(Ui.screen()));
		Ui.back(a);
		assertEquals(top, Ui.names(Ui.screen()));

		Ui.menu(Ui.screen(), Ui.text(R.string.FileManager_Menu_ShowHidingFile));
		assertTrue(Ui.names(Ui.screen()).contains(".secret"));
		Ui.menu(Ui.screen(), Ui.text(R.string.FileManager_Menu_BrowserMode_Grid));
		// After the switch to grid, the list view taken at the start is hidden.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, a.getCurrentActivity().findViewById(R.id.FileManager_GridView).getVisibility());
	}

	@Test
	public void sortsByNameSizeDateAndTypeAndFiltersFoldersAndFiles() throws Exception {
		Host.setUp();
		new File(Host.SDCARD, "dir").mkdir();
		File zip = Ui.write(Host.SDCARD, "b.zip", new byte[20]);
		File song = Ui.write(Host.SDCARD, "c.mp3", new byte[30]);
		File text = Ui.write(Host.SDCARD, "a.txt", new byte[10]);
		// Only the order of these times matters: c.mp3 is oldest, then a.txt, then b.zip newest.
		song.setLastModified(1_000_000_000_000L);
		text.setLastModified(1_100_000_000_000L);
		zip.setLastModified(1_200_000_000_000L);
		TabsActivity a = Ui.openFilesTab();
		View sort = a.getCurrentActivity().findViewById(R.id.FileManager_Top_SortBtn);
		View filter = a.getCurrentActivity().findViewById(R.id.FileManager_FilterBtn);

		String[] modes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.filemanager_sort_array);
		List<List<String>> orders = new ArrayList<>();
		// Sort modes are taken by index from the array resource, with index 0 last so the run ends
		// in name order.
		for (String mode : new String[] { modes[1], modes[2], modes[3], modes[0] }) {
			Ui.tap(sort);
			Ui.choose(mode);
			orders.add(Ui.names(Ui.screen()));
		}
		// Traced with sizes a 10, b 20, c 30: mode 1 puts the largest first, mode 2 the newest
		// first, mode 3 gives the type order and mode 0 sorts by name, and dir stays first in
		// every mode.
		assertEquals(Arrays.asList(
				Arrays.asList("dir", "c.mp3", "b.zip", "a.txt"),
				Arrays.asList("dir", "b.zip", "a.txt", "c.mp3"),
				Arrays.asList("dir", "b.zip", "c.mp3", "a.txt"),
				Arrays.asList("dir", "a.txt", "b.zip", "c.mp3")), orders);

		String[] filters = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.filemanager_file_filter_array);
		Ui.tap(filter);
		// Filter 1 keeps only folders, filter 2 only files, and filter 0 shows all four entries
		// again.
		Ui.choose(filters[1]);
		assertEquals(Arrays.asList("dir"), Ui.names(Ui.screen()));
		Ui.tap(filter);
		Ui.choose(filters[2]);
		assertEquals(Arrays.asList("a.txt", "b.zip", "c.mp3"), Ui.names(Ui.screen()));
		Ui.tap(filter);
		Ui.choose(filters[0]);
		assertEquals(4, Ui.names(Ui.screen()).size());
	}

	@Test
	public void tappingTheFilesTabAgainStepsFromTheCardToTheSecondCardToTheRoot() throws Exception {
		Host.setUp();
		File card2 = ShellDevices.mountSecondCard();
		// The second card gets a file of its own, so its listing can be told from the first
		// card's.
		Ui.write(card2, "two.txt", new byte[1]);
		TabsActivity a = Ui.openFilesTab();
		TextView label = (TextView) a.findViewById(R.id.FileManager_TabsActivity_Tab2);
		assertEquals(Ui.text(R.string.FileManager_Type_SDcard), label.getText().toString());
		// Each tap on the already chosen tab moves on, from card to second card to root and back
		// to card, and the label names the storage shown.
		Ui.tap(label);
		assertEquals(Arrays.asList("two.txt"), Ui.names(Ui.screen()));
		assertEquals(Ui.text(R.string.FileManager_Type_SDcard2), label.getText().toString());
		Ui.tap(label);
		// The root is recognised by holding etc and tmp.
		assertTrue(Ui.names(Ui.screen()).containsAll(Arrays.asList("etc", "tmp")));
		assertEquals(Ui.text(R.string.FileManager_Type_Root_Directory), label.getText().toString());
		Ui.tap(label);
		assertEquals(Ui.text(R.string.FileManager_Type_SDcard), label.getText().toString());
	}

	@Test
	public void tappingAFileOpensItByItsType() throws Exception {
		Host.setUp();
		Ui.write(Host.SDCARD, "pics/one.png", new byte[1]);
		Ui.write(Host.SDCARD, "pics/two.jpg", new byte[1]);
		Ui.write(Host.SDCARD, "pics/song.mp3", new byte[1]);
		Ui.write(Host.SDCARD, "pics/paper.pdf", new byte[1]);
		Ui.write(Host.SDCARD, "pics/odd.qqq", new byte[1]);
		Ui.write(Host.SDCARD, "pics/mp3", new byte[1]);
		ComponentName player = install("org.example.player", "audio/*");
		ComponentName reader = install("org.example.reader", "application/pdf");
		TabsActivity a = Ui.openFilesTab();
		Ui.click(Ui.screen(), "pics");

		Ui.click(Ui.screen(), "two.jpg");
		// getNextStartedActivity removes the intent it returns, so each click is checked only
		// against what it started.
		Intent image = shadowOf((Activity) a).getNextStartedActivity();
		// handler resolves through the package manager, so this holds even if the intent names no
		// component.
		assertEquals(ImageViewer.class.getName(), handler(image).getClassName());
		assertEquals("image/jpeg", image.getType());
		// ImageViewer's static pathes holds the folder's images, two here (one.png and two.jpg),
		// while the mp3, pdf and other files stay out.
		List<String> images = ReflectionHelpers.getStaticField(ImageViewer.class, "pathes");
		assertEquals(2, images.size());
		assertTrue(images.contains(new File(Host.SDCARD, "pics/one.png").getPath()));

		Ui.click(Ui.screen(), "song.mp3");
		// For the mp3, a RecommendSoftwareDialog lists the apps that can play it, which is only
		// the player installed above.
		RecommendSoftwareDialog apps = (RecommendSoftwareDialog) ShadowDialog.getLatestDialog();
		ListView choices = (ListView) apps.findViewById(R.id.FileManager_Recommend_Dialog_ListView);
		assertEquals(1, choices.getCount());
		// Choosing the one row starts the player with the song as a file Uri.
		choices.performItemClick(null, 0, 0);
		Intent play = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals(player, play.getComponent());
		assertEquals(Uri.fromFile(new File(Host.SDCARD, "pics/song.mp3")), play.getData());

		Ui.click(Ui.screen(), "paper.pdf");
		Intent read = shadowOf((Activity) a).getNextStartedActivity();
		// The pdf goes straight to an ACTION_VIEW with its MIME type, which resolves to the
		// reader.
		assertEquals(Intent.ACTION_VIEW, read.getAction());
		assertEquals("application/pdf", read.getType());
		assertEquals(reader, handler(read));

		// a bare name has no extension, so it is no type either
		Ui.click(Ui.screen(), "mp3");
		assertEquals(Ui.text(R.string.FileManger_OpenFile_Unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf((Activity) a).getNextStartedActivity());

		Ui.click(Ui.screen(), "odd.qqq");
		// An extension with no known type gives the same toast and starts nothing.
		assertEquals(Ui.text(R.string.FileManger_OpenFile_Unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf((Activity) a).getNextStartedActivity());
	}

	/** The root shell's listing of a folder whose names fill more than a pipe holds ends with every name. */
	@Test
	public void rootListingOfALargeFolderReturnsEveryName() throws Exception {
		Host.setUp();
		File big = new File(Host.SDCARD, "big");
		big.mkdirs();
		// 1000 names of 120 digits each, made by zero-padding i (7 becomes 119 zeros then 7), come
		// to over 120,000 bytes of listing.
		for (int i = 0; i < 1000; i++) {
			new File(big, String.format("%0120d", i)).createNewFile();
		}
		// The listing runs on its own thread and get waits at most 30 seconds, so a listing that
		// never returns fails with a timeout instead of hanging the run.
		FutureTask<String[]> ls = new FutureTask<String[]>(() -> LinuxCommon.list(big.getPath()));
		new Thread(ls).start();
		// 1002 is the 1000 files plus two more entries the listing returns.
		assertEquals(1002, ls.get(30, TimeUnit.SECONDS).length);
	}

	@Test
	public void archiveBrowserShowsEachFolderWithItsOwnChildrenAndOpensAnEntry() throws Exception {
		Host.setUp();
		File zip = new File(Host.SDCARD, "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// docs2 has no folder entry of its own yet must still show as a folder, and each
			// file's text names its own path so extracted copies can be told apart.
			for (String name : new String[] { "docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt", "docs2/a.txt", "top.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.endsWith("/") ? new byte[0] : ("text of " + name).getBytes());
				out.closeEntry();
			}
		}
		ComponentName viewer = install("org.example.viewer", "text/plain");
		TabsActivity a = Ui.openFilesTab();
		Ui.click(Ui.screen(), "pack.zip");
		Intent open = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals(ArchiveBrowserActivity.class.getName(), handler(open).getClassName());
		// The browser is built from the started intent, since Robolectric does not run started
		// activities by itself.
		Activity browser = Robolectric.buildActivity(ArchiveBrowserActivity.class, open).setup().get();
		Host.pass(500);
		ListView list = (ListView) browser.findViewById(R.id.FileManager_ArchiveBrowserActivity_ListView);
		// Only the top level shows, not the nested entries.
		assertEquals(Arrays.asList("docs", "docs2", "top.txt"), rows(list));

		list.performItemClick(null, 0, 0);
		Host.pass(300);
		// Row 0 is docs, and its own children are a.txt and the sub folder, without
		// docs/sub/b.txt.
		assertEquals(Arrays.asList("a.txt", "sub"), rows(list));
		list.performItemClick(null, 0, 0);
		Host.pass(500);
		// Opening an entry extracts it to temp on the card under its bare name, then views that
		// file with the text viewer installed above.
		File out = new File(Host.SDCARD, "temp/a.txt");
		assertEquals("text of docs/a.txt", new String(Files.readAllBytes(out.toPath())));
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Uri.fromFile(out), view.getData());
		assertEquals(viewer, handler(view));

		// a key other than Back leaves the folder shown; Back goes up
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		Host.pass(300);
		assertEquals(Arrays.asList("a.txt", "sub"), rows(list));
		Ui.back(browser);
		assertEquals(Arrays.asList("docs", "docs2", "top.txt"), rows(list));

		// docs2's own a.txt opens, not the copy made of docs/a.txt
		list.performItemClick(null, 1, 1);
		// Row 1 is docs2, and its a.txt extracts to the same temp/a.txt, so the file's text shows
		// which entry was written.
		Host.pass(300);
		list.performItemClick(null, 0, 0);
		Host.pass(500);
		assertEquals("text of docs2/a.txt", new String(Files.readAllBytes(out.toPath())));
		assertEquals(Uri.fromFile(out), shadowOf(browser).getNextStartedActivity().getData());
	}

	/** Installs an app whose one activity views files of the MIME type. */
	static ComponentName install(String pkg, String type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName c = new ComponentName(pkg, pkg + ".View");
		// The activity is added first, then the filter that makes it match ACTION_VIEW intents in
		// the default category for file Uris of the given type.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType(type);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
		return c;
	}

	/** The activity the phone starts for the intent. */
	static ComponentName handler(Intent intent) {
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0)
				.activityInfo.getComponentName();
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		// getChildCount counts only attached rows, which covers every row of these short lists.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.FileManager_ListView_Item_Name)).getText().toString());
		}
		return names;
	}
}
