/*
 * Shared steps for the category tests: writing files under Host.SDCARD, reaching the page the
 * category tab shows, and replaying activity starts the app recorded on Robolectric's shadow
 * application. clearStarted, deliverToTabs and startNext all take from that one queue of starts,
 * so callers must read or drain it in the order the app made them. Most steps end with Host.pass,
 * so the app's posted work runs before the caller checks the result.
 */
package com.pelravik.androidmaster.category;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.ui.CategoryGroupTab;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Test helpers of the category pages: files on the emulated card, and a user's steps there (the rest is in Ui). */
public final class Card {

	private Card() {
	}

	/** Writes a small file at rel under the card. */
	public static File put(String rel) throws Exception {
		// Each file's bytes are its path after "content of ", so sizes follow path length:
		// Music/b.mp3 gives 11 + 11 = 22 bytes.
		return Ui.write(Host.SDCARD, rel, ("content of " + rel).getBytes());
	}

	/** Writes a real PNG image of w x h pixels in one colour. */
	public static File image(String rel, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Ui.write(Host.SDCARD, rel, out.toByteArray());
	}

	/** The page the category tab shows now. */
	public static Activity page() {
		// Relies on CategoryGroupTab.group having been set by the running app.
		return CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity();
	}

	/** Hands the app's last start of the (singleTask) launcher activity to the running one. */
	public static void deliverToTabs(TabsActivity tabs) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails if the next recorded start is of another activity, rather than delivering the
		// wrong intent.
		if (!TabsActivity.class.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("not a start of TabsActivity: " + intent);
		}
		// Delivers the intent through onNewIntent, as the phone does for a singleTask activity
		// that is already running, instead of building a second instance.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tabs, intent);
		Host.pass(500);
	}

	/** Drops the activity starts recorded so far. */
	public static void clearStarted() {
		// The loop has no body because each call removes one recorded start, until none are left.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Starts the activity the app asked for last, as the phone would. */
	public static ActivityController<? extends Activity> startNext() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// An explicit component is used as it stands; an implicit intent is resolved through the
		// package manager to its activity's class.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Class<? extends Activity> c = Class.forName(name).asSubclass(Activity.class);
		// setup runs the activity through create, start and resume, and Host.idle then runs the
		// work they posted.
		ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent).setup();
		Host.idle();
		return a;
	}

	/** Lets ms pass while the screen of a draws its frames, as a phone's display does. */
	public static void frames(Activity a, long ms) throws Exception {
		View root = a.getWindow().getDecorView();
		// One bitmap the size of the decor view is reused for every frame.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Steps of 50 ms round up: with ms = 120, t takes 0, 50 and 100, so 150 ms pass and three
		// frames are drawn.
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


	/** Clicks the view with id on the current category page and lets the app run. */
	public static void click(int id) throws Exception {
		View v = page().findViewById(id);
		v.performClick();
		Host.pass(500);
	}

	/** The launcher start (after Host.setUp() and the test's files), then the first scan. */
	public static TabsActivity start() throws Exception {
		// The cast assumes the launcher activity is TabsActivity, and the 1500 ms give the first
		// scan time to finish.
		Activity a = Host.launch();
		Host.pass(1500);
		return (TabsActivity) a;
	}

	/** In the Files tab an action opened: into folder, the toolbar button, then back to the category tab. */
	public static Activity paste(TabsActivity tabs, String folder, int button) throws Exception {
		// The action that opened the Files tab recorded a start of TabsActivity, and delivering it
		// brings that tab forward.
		deliverToTabs(tabs);
		Activity files = tabs.getCurrentActivity();
		Ui.click(files, folder);
		files.findViewById(button).performClick();
		Host.pass(1500);
		// Backs out of the Files tab and selects tab 0 again, so later Card.page calls see the
		// category page.
		Ui.back(tabs);
		tabs.getTabHost().setCurrentTab(0);
		Host.pass(500);
		return files;
	}
}
