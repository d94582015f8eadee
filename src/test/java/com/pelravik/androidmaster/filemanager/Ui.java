package com.pelravik.androidmaster.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.methods.FileAdapter;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.Node;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.filemanager.ui.TreeDirectoryView;
import com.pelravik.androidmaster.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What a user does on the screen, for the tests of this package and others. */
public final class Ui {

	private Ui() {
	}

	/** A finger tap at the middle of v, delivered to its window as the screen does. */
	public static void tap(View v) throws InterruptedException {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.pass(300);
	}

	/** A quick horizontal swipe across the middle of the screen. */
	static void swipe(Activity a, float fromX, float toX) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, 200, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 200, 0));
		Host.pass(1500);
	}

	static void back(Activity a) throws InterruptedException {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.pass(300);
	}

	static File write(File dir, String name, int bytes) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[bytes]);
		}
		return f;
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Starts the app, past its first run (the hint was seen), and opens the Files tab by its label. */
	static TabsActivity openFilesTab() throws Exception {
		SharedPreferenceUtil.saveExtraFileManagerIsShowInditor(false);
		TabsActivity a = (TabsActivity) Host.launch();
		Host.pass(1500);
		tap(a.findViewById(R.id.FileManager_TabsActivity_Tab2));
		return a;
	}

	/** The list of the Files tab. */
	static ListView files(TabsActivity a) {
		return (ListView) a.getCurrentActivity().findViewById(R.id.FileManager_ListView);
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (FileItemMethod f : ((FileAdapter) list.getAdapter()).fileList) {
			names.add(f.name);
		}
		return names;
	}

	static void click(ListView list, String name) throws InterruptedException {
		int i = names(list).indexOf(name);
		list.performItemClick(null, i, i);
		Host.pass(300);
	}

	/** The rows of the tree panel as shown, expanded nodes followed by their children. */
	static List<String> tree() {
		ListView list = TreeDirectoryView.getListView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(((Node) list.getItemAtPosition(i)).getText());
		}
		return rows;
	}

	static void clickTree(String text) throws InterruptedException {
		ListView list = TreeDirectoryView.getListView();
		int i = tree().indexOf(text);
		list.setSelection(i);
		Host.pass(100);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		Host.pass(1000);
	}

	/** Picks the item with this label in the dialog shown last. */
	static void choose(String label) throws InterruptedException {
		pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), label);
	}

	/** Picks the item with this label in the popup menu that v opens. */
	static void menu(View v, String label) throws InterruptedException {
		tap(v);
		pick((ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(0), label);
	}

	private static void pick(ListView list, String label) throws InterruptedException {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), label)) {
				list.performItemClick(list.getChildAt(i), i, i);
				Host.pass(300);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	/** Whether a shown view in this tree shows the text. */
	static boolean shows(View v, String text) {
		if (!v.isShown()) {
			return false;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
