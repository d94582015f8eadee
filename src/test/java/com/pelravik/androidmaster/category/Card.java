package com.pelravik.androidmaster.category;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileAdapter;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.ui.CategoryGroupTab;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: files on the emulated card, and a user's taps and keys on the app's screens. */
public final class Card {

	private Card() {
	}

	/** Writes a small file at rel under the card. */
	public static File put(String rel) throws Exception {
		return put(rel, ("content of " + rel).getBytes());
	}

	public static File put(String rel, byte[] data) throws Exception {
		File f = new File(Host.SDCARD, rel);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
		return f;
	}

	/** Writes a real PNG image of w x h pixels in one colour. */
	public static File image(String rel, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return put(rel, out.toByteArray());
	}

	/** The page the category tab shows now. */
	public static Activity page() {
		return CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity();
	}

	/** The names the current page's file list (or grid) shows, in order. */
	public static List<String> names() {
		return names(page());
	}

	public static List<String> names(Activity screen) {
		AbsListView list = (AbsListView) screen.findViewById(R.id.FileManager_ListView);
		List<String> names = new ArrayList<String>();
		for (FileItemMethod f : ((FileAdapter) list.getAdapter()).fileList) {
			names.add(f.name);
		}
		return names;
	}

	/** Picks item which of the latest dialog's list. */
	public static void choose(int which) throws Exception {
		ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		l.performItemClick(l.getChildCount() > which ? l.getChildAt(which) : null, which, which);
		Host.pass(500);
	}

	/** Clicks item position of the popup menu now showing. */
	public static void popupItem(int position) throws Exception {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView l = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
		l.performItemClick(null, position, position);
		Host.pass(500);
	}

	/** The Back key, as the phone delivers it to the screen. */
	public static void back(Activity screen) throws Exception {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.pass(500);
	}

	/** A long press on the item at position of list, as the list's long-click does. */
	public static void longPress(AdapterView<?> list, int position) throws Exception {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Host.idle();
	}

	/** A long press on the file named name in the current page's file list, then the menu item which. */
	public static void longPress(String name, int which) throws Exception {
		longPress(page(), name, which);
	}

	public static void longPress(Activity screen, String name, int which) throws Exception {
		AbsListView list = (AbsListView) screen.findViewById(R.id.FileManager_ListView);
		longPress(list, names(screen).indexOf(name));
		choose(which);
	}

	/** Hands the app's last start of the (singleTask) launcher activity to the running one. */
	public static void deliverToTabs(TabsActivity tabs) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (!TabsActivity.class.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("not a start of TabsActivity: " + intent);
		}
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tabs, intent);
		Host.pass(500);
	}

	/** Taps the file named name in the list of screen. */
	public static void tap(Activity screen, String name) throws Exception {
		AbsListView list = (AbsListView) screen.findViewById(R.id.FileManager_ListView);
		int i = names(screen).indexOf(name);
		list.performItemClick(null, i, i);
		Host.pass(500);
	}

	/** Drops the activity starts recorded so far. */
	public static void clearStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Starts the activity the app asked for last, as the phone would. */
	public static ActivityController<? extends Activity> startNext() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Class<? extends Activity> c = Class.forName(name).asSubclass(Activity.class);
		ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent).setup();
		Host.idle();
		return a;
	}

	/** Lets ms pass while the screen of a draws its frames, as a phone's display does. */
	public static void frames(Activity a, long ms) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < ms; t += 50) {
			Host.pass(50);
			root.draw(new Canvas(screen));
		}
	}

	/** Types text into the EditText with id. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Clicks the view with id on the current category page and lets the app run. */
	public static void click(int id) throws Exception {
		View v = page().findViewById(id);
		v.performClick();
		Host.pass(500);
	}

	/** The launcher start (after Host.setUp() and the test's files), then the first scan. */
	public static TabsActivity start() throws Exception {
		Activity a = Host.launch();
		Host.pass(1500);
		return (TabsActivity) a;
	}

	/** In the Files tab an action opened: into folder, the toolbar button, then back to the category tab. */
	public static Activity paste(TabsActivity tabs, String folder, int button) throws Exception {
		deliverToTabs(tabs);
		Activity files = tabs.getCurrentActivity();
		tap(files, folder);
		files.findViewById(button).performClick();
		Host.pass(1500);
		back(tabs);
		tabs.getTabHost().setCurrentTab(0);
		Host.pass(500);
		return files;
	}
}
