package com.pelravik.androidmaster.fileops;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileAdapter;
import com.pelravik.androidmaster.filemanager.ui.DetailDialog;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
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

/** What a user does on the Files tab, shared by the file operation tests. */
final class Ui {

	static TabsActivity tabs;

	private Ui() {
	}

	/** Starts the app from the launcher and taps the Files tab. */
	static Activity openFilesTab() throws Exception {
		tabs = (TabsActivity) Host.launch();
		Host.pass(1500);
		touch(tabs.findViewById(R.id.FileManager_TabsActivity_Tab2));
		Host.pass(500);
		return tabs.getCurrentActivity();
	}

	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The screen the current tab shows: the tab's activity, or the current child of an activity group. */
	static Activity screen() {
		Activity a = tabs.getCurrentActivity();
		return a instanceof ActivityGroup ? ((ActivityGroup) a).getCurrentActivity() : a;
	}

	static ListView list() {
		return (ListView) screen().findViewById(R.id.FileManager_ListView);
	}

	/** The names the list shows, in order. */
	static String names() {
		StringBuilder sb = new StringBuilder();
		ListView l = list();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			sb.append(sb.length() == 0 ? "" : ",").append(((FileAdapter) l.getAdapter()).fileList.get(i).name);
		}
		return sb.toString();
	}

	static int position(String name) {
		ListView l = list();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (((FileAdapter) l.getAdapter()).fileList.get(i).name.equals(name)) {
				return i;
			}
		}
		fail(name + " not in the list: " + names());
		return -1;
	}

	static void tap(String name) throws InterruptedException {
		int p = position(name);
		list().performItemClick(null, p, p);
		Host.pass(200);
	}

	/** Long-presses the row and picks the menu entry with that label. */
	static void longPress(String name, String entry) throws InterruptedException {
		int p = position(name);
		ListView l = list();
		l.getOnItemLongClickListener().onItemLongClick(l, null, p, p);
		pickItem(entry);
	}

	static void pickItem(String entry) throws InterruptedException {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(entry)) {
				shadowOf(d).clickOnItem(i);
				Host.pass(200);
				return;
			}
		}
		fail("no entry " + entry);
	}

	/** Ticks the row's check box, as a user starting a multiple selection. */
	static void check(String name) {
		int p = position(name);
		ListView l = list();
		View row = l.getAdapter().getView(p, null, l);
		row.findViewById(R.id.FileManager_ListView_Item_CheckBox).performClick();
	}

	static void clickBar(int id) throws InterruptedException {
		View b = screen().findViewById(id);
		assertTrue("bar button not shown", b.isShown());
		b.performClick();
		settle();
	}

	/** Opens the current screen's menu and picks the entry with that label. */
	static void menu(String entry) throws InterruptedException {
		screen().findViewById(R.id.FileManager_Top_MenuBtn).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView l = (ListView) ((ViewGroup) p.getContentView()).getChildAt(0);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			if (((TextView) row.findViewById(R.id.PopupMenu_Text)).getText().toString().equals(entry)) {
				l.performItemClick(row, i, i);
				Host.pass(200);
				return;
			}
		}
		fail("no menu entry " + entry);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static File file(String path, String text) throws IOException {
		File f = new File(Host.SDCARD, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	/** The favourite paths, in the order they were added (a new database starts with DCIM). */
	static List<String> favourites() {
		List<String> paths = new ArrayList<String>();
		for (FileItemMethod f : DatabaseAdapter.getInstance(tabs).fetchFileMangagerFavorite()) {
			paths.add(f.path);
		}
		return paths;
	}

	/** Presses the positive button of the alert on top. */
	static void confirm() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Lets the phone run until no batch works in the background any more, or until a question
	 * waits for the user (at most 10 s).
	 */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Host.pass(200);
		for (int t = 0; t < 200 && !asking() && (pool.getActiveCount() > 0 || progressShowing()); t++) {
			Host.pass(50);
		}
		Host.pass(100);
	}

	private static boolean asking() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				return true;
			}
		}
		return false;
	}

	private static boolean progressShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof ProgressDialog) {
				return true;
			}
		}
		return false;
	}

	/** The newest details dialog (a progress dialog may have shown after it). */
	static Dialog detail() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof DetailDialog) {
				return shown.get(i);
			}
		}
		fail("no details dialog");
		return null;
	}
}
