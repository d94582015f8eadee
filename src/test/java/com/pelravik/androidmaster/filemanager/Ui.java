/*
 * Collects the gestures and lookups the tests use to drive the running app: touches and keys sent
 * to real views, rows found by the names a FileAdapter lists, picks in alerts, popup menus and the
 * tree panel, and waits for background work. openFilesTab starts the app and stores the tab screen
 * in tabs, which screen, favourites and others read, so it (or a test setting tabs) must come
 * first. Most actions end with Host.pass so the app has time to respond; settle waits longer,
 * until AsyncTask work ends or a question appears. Missing rows, entries or dialogs fail the test
 * with a message naming them.
 */
package com.pelravik.androidmaster.filemanager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.methods.FileAdapter;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.Node;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.filemanager.ui.TreeDirectoryView;
import com.pelravik.androidmaster.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** What a user does on the Files tab (and the screens, dialogs and menus around it), for the tests. */
public final class Ui {

	/** The app's tab screen, as openFilesTab started it (or a test set it). */
	public static TabsActivity tabs;

	private Ui() {
	}

	/** A finger tap at the middle of v, delivered to its window as the screen does. */
	public static void tap(View v) throws InterruptedException {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		// The center in window coordinates: a view at (100, 20) sized 80 by 40 is touched at (140,
		// 40).
		float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Sending the events to the root view rather than to v lets the touch pass down through
		// every parent, as a real finger's touch would, so parents that watch touches see it too.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.pass(300);
	}

	/** A quick horizontal swipe across the middle of the screen. */
	public static void swipe(Activity a, float fromX, float toX) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		// Ten moves, 10 ms apart, along a fixed y of 200. From 40 to 300, the fifth move is at 40
		// + 260 * 5 / 10 = 170.
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, 200, 0));
		}
		// The up lands at toX 10 ms after the last move, and then 1500 ms pass before the caller
		// looks at the result.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 200, 0));
		Host.pass(1500);
	}

	/** The Back key, as the phone delivers it to the screen. */
	public static void back(Activity a) throws InterruptedException {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.pass(500);
	}

	/** Writes the file at path (folders made as needed) under dir. */
	public static File write(File dir, String path, byte[] data) throws IOException {
		File f = new File(dir, path);
		// mkdirs makes any missing folders. A path with no folder part still has dir as its
		// parent, so getParentFile is not null here as long as dir is not null.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** The app's string with this id. */
	public static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Starts the app, past its first run (the hint was seen), and opens the Files tab by its label. */
	public static TabsActivity openFilesTab() throws Exception {
		// Saving false marks the first-run hint as already seen, so this start does not show it.
		SharedPreferenceUtil.saveExtraFileManagerIsShowInditor(false);
		tabs = (TabsActivity) Host.launch();
		Host.pass(1500);
		tap(tabs.findViewById(R.id.FileManager_TabsActivity_Tab2));
		Host.pass(200);
		return tabs;
	}

	/** The screen the current tab shows: the tab's activity, or the current child of an activity group. */
	public static Activity screen() {
		Activity a = tabs.getCurrentActivity();
		// The tab's own activity can be an ActivityGroup whose current child is the real list
		// screen; unwrapping it lets the other helpers find the list by id.
		return a instanceof ActivityGroup ? ((ActivityGroup) a).getCurrentActivity() : a;
	}

	/** The file list of the screen. */
	public static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.FileManager_ListView);
	}

	/** The names the screen's file list shows, in order. */
	public static List<String> names(Activity screen) {
		List<String> names = new ArrayList<>();
		// The adapter's fileList holds what the list shows, so the names follow its order, not the
		// directory's.
		for (FileItemMethod f : ((FileAdapter) list(screen).getAdapter()).fileList) {
			names.add(f.name);
		}
		return names;
	}

	private static int position(Activity screen, String name) {
		int i = names(screen).indexOf(name);
		if (i < 0) {
			// fail throws, so a missing name never reaches a click at position -1; the message
			// lists the names that were there.
			fail(name + " not in the list: " + names(screen));
		}
		return i;
	}

	/** Taps the row of the screen's file list that shows this name. */
	public static void click(Activity screen, String name) throws InterruptedException {
		int i = position(screen, name);
		// The item click is sent with no view and an id equal to the position, which is enough for
		// listeners that use only the position.
		list(screen).performItemClick(null, i, i);
		Host.pass(300);
	}

	/** A long press on the item at position of list, as the list's long-click does. */
	public static void longPress(AdapterView<?> list, int position) {
		// The long-click listener is called directly, with a null view, instead of through a
		// touch; idling lets its dialog show before choose looks for it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Host.idle();
	}

	/** Long-presses the row of the screen's file list and picks the menu entry with that label. */
	public static void longPress(Activity screen, String name, String entry) throws InterruptedException {
		longPress(list(screen), position(screen, name));
		choose(entry);
	}

	/** Ticks the row's check box, as a user starting a multiple selection. */
	public static void check(Activity screen, String name) throws InterruptedException {
		int i = position(screen, name);
		ListView l = list(screen);
		// getView with no view to recycle builds a fresh row, so the row need not be on screen;
		// clicking its check box goes through whatever listener the adapter gave that row.
		l.getAdapter().getView(i, null, l).findViewById(R.id.FileManager_ListView_Item_CheckBox).performClick();
		Host.pass(200);
	}

	/** Clicks the shown button of the screen's bar and lets the batch it starts run. */
	public static void clickBar(Activity screen, int id) throws InterruptedException {
		View b = screen.findViewById(id);
		assertTrue("bar button not shown", b.isShown());
		b.performClick();
		settle();
	}

	/** Opens the screen's menu and picks the entry with that label. */
	public static void menu(Activity screen, String label) throws InterruptedException {
		screen.findViewById(R.id.FileManager_Top_MenuBtn).performClick();
		// The popup's content is a group whose first child is the menu's ListView.
		pick((ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(0), label);
	}

	/** Picks the item with this label in the alert shown last. */
	public static void choose(String label) throws InterruptedException {
		pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), label);
	}

	private static void pick(ListView list, String label) throws InterruptedException {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// shownOnly is false because a row made by getView is not attached to a window, so
			// isShown would be false for every one of its views.
			if (has(row, label, false)) {
				list.performItemClick(row, i, i);
				Host.pass(300);
				return;
			}
		}
		fail("no entry " + label);
	}

	/** The dialog shown last. */
	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The last dialog of this class shown, showing or not (a progress dialog may have shown after it). */
	public static <T extends Dialog> T shown(Class<T> type) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks backwards so the newest dialog of the type wins, even when a later dialog of
		// another type came after it.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (type.isInstance(shown.get(i))) {
				return type.cast(shown.get(i));
			}
		}
		fail("no " + type.getSimpleName() + " shown");
		// Never reached, since fail throws; the return only satisfies the compiler.
		return null;
	}

	/** Presses the positive button of the alert on top. */
	public static void confirm() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Lets the phone run until no batch works in the background any more, or until a question
	 * waits for the user (at most 10 s).
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Host.pass(200);
		// Each round waits 50 ms, for at most 200 rounds, which is 10 s. The loop stops at once
		// when a question (a non-progress alert) is showing. Otherwise it keeps going while a pool
		// thread is active or a progress dialog shows, so a batch whose progress dialog is still
		// up is waited for even when no thread is busy at that moment.
		for (int t = 0; t < 200 && !showing(false) && (pool.getActiveCount() > 0 || showing(true)); t++) {
			Host.pass(50);
		}
		Host.pass(100);
	}

	/** Whether a progress dialog (or else an alert that asks the user) is showing. */
	private static boolean showing(boolean progress) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is itself an AlertDialog, so the class check alone cannot tell the
			// two apart; comparing instanceof ProgressDialog with progress picks one kind.
			if (d.isShowing() && d instanceof AlertDialog && (d instanceof ProgressDialog) == progress) {
				return true;
			}
		}
		return false;
	}

	/** The favourite paths, in the order they were added (a new database starts with DCIM). */
	public static List<String> favourites() {
		List<String> paths = new ArrayList<String>();
		// Uses tabs as the context, so openFilesTab or the test must have set it first.
		for (FileItemMethod f : DatabaseAdapter.getInstance(tabs).fetchFileMangagerFavorite()) {
			paths.add(f.path);
		}
		return paths;
	}

	/** The rows of the tree panel as shown, expanded nodes followed by their children. */
	public static List<String> tree() {
		ListView list = TreeDirectoryView.getListView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(((Node) list.getItemAtPosition(i)).getText());
		}
		return rows;
	}

	/** Taps the tree panel's row with this text. */
	public static void clickTree(String text) throws InterruptedException {
		ListView list = TreeDirectoryView.getListView();
		int i = tree().indexOf(text);
		if (i < 0) {
			fail("no tree row " + text);
		}
		// setSelection scrolls the row into view so it has a child view. Its index among the
		// children is its position minus the first visible one; for example, position 12 with 10
		// first visible is child 2.
		list.setSelection(i);
		Host.pass(100);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		Host.pass(1000);
	}

	/** Whether a shown view in this tree shows the text. */
	public static boolean shows(View v, String text) {
		return has(v, text, true);
	}

	private static boolean has(View v, String text, boolean shownOnly) {
		if (shownOnly && !v.isShown()) {
			return false;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), text, shownOnly)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Chooses the item with this title in the options menu of the activity. */
	public static void optionsMenu(Activity a, String title) throws InterruptedException {
		MenuBuilder menu = new MenuBuilder(a);
		// The menu is built by calling onCreateOptionsMenu on a fresh MenuBuilder instead of
		// opening it, and the matching item goes straight to onOptionsItemSelected.
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				a.onOptionsItemSelected(item);
				Host.pass(300);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The text the view with this id shows on the screen, or in the dialog. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
