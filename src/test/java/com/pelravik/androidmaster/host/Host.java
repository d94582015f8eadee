/*
 * Brings Robolectric's phone into the state the app expects, then drives it through time. setUp
 * must run first in every test: it rebuilds the SD card folder and registers storage sizes, the
 * app's signature, the phone ids and one feature flag. launch then builds the launcher activity
 * and idles it. pass and until advance in 50 ms steps and run the main looper as they go, while
 * posted only sleeps, so a message a worker queued can still be seen.
 */
package com.pelravik.androidmaster.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, shared by the tests and the start: what a phone gives the app and Robolectric
 * does not (../shared/BUILD.md). Robolectric stands in for the phone; this class does no more.
 */
public final class Host {

	/** The emulated SD card; fixed, because the app keeps its path in static finals. */
	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

	/** The signing certificate of the installed app (Robolectric's PackageInfo has none). */
	private static final byte[] CERTIFICATE = "host-signing-certificate-of-the-installed-app-0123456789"
			.getBytes();

	private Host() {
	}

	/** Prepares the phone: a mounted, empty SD card, storage sizes, the app's certificate. */
	public static void setUp() {
		// SDCARD is the same folder for every test, so whatever an earlier test left there is
		// wiped and the folder is recreated empty.
		deleteTree(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each volume has 1 << 20 blocks in total; half are free and available on the card, and a
		// quarter on the data directory.
		ShadowStatFs.registerStats(SDCARD, 1 << 20, 1 << 19, 1 << 19);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
		Application app = RuntimeEnvironment.getApplication();
		// Sets the signature on the package info Robolectric keeps for this package, so the app
		// reads this certificate.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature(CERTIFICATE) };
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// The device id goes into the Phone shadow's static field, which a TelephonyManager of any
		// context answers from; the subscriber id is set on this context's shadow only.
		HostShadows.Phone.deviceId = "860000000000001";
		phone.setSubscriberId("460000000000001");
		// Wraps the flags once; on later calls the static already holds the fake and is left as it
		// is, with the flag still off.
		FeatureFlags flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		if (!(flags instanceof FakeFeatureFlagsImpl)) {
			FakeFeatureFlagsImpl fake = new FakeFeatureFlagsImpl(flags);
			fake.setFlag("com.android.sdksandbox.flags.sandbox_activity_sdk_based_context", false);
			ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", fake);
		}
	}

	/** Starts the app as the phone's launcher does: the activity the manifest marks MAIN/LAUNCHER. */
	public static Activity launch() throws ClassNotFoundException {
		// Started before the activity is built, so it already runs when the activity is created.
		stubs.AppServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent names the MAIN/LAUNCHER activity. setup() takes it through create,
		// start and resume, and idle() then runs what those steps posted.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs what the main looper has due, as the phone's UI thread would. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ms pass on the phone: background threads run, the UI thread handles what falls due. */
	public static void pass(long ms) throws InterruptedException {
		// Steps are 50 ms and round up: pass(120) sleeps and idles three times, 150 ms in all, and
		// pass(0) does nothing. The real sleep lets worker threads progress, while idleFor moves
		// the looper's clock by the same amount.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Lets time pass on the phone until the condition holds; fails after 10 s. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each step, so one already true costs no time; the final
		// assert reads it once more after the last step.
		for (int t = 0; t < 10000 && !condition.getAsBoolean(); t += 50) {
			pass(50);
		}
		assertTrue("waited 10 s in vain", condition.getAsBoolean());
	}

	/**
	 * Lets background threads run, the UI thread not, until the handler has a message of this kind
	 * queued (a worker has posted it); fails after 10 s.
	 */
	public static void posted(Handler handler, int what) throws InterruptedException {
		// The loop only sleeps, so the message stays queued for hasMessages instead of being
		// handled.
		for (int t = 0; t < 10000 && !handler.hasMessages(what); t += 50) {
			Thread.sleep(50);
		}
		assertTrue("nothing posted in 10 s", handler.hasMessages(what));
	}

	/**
	 * Deletes children before their folder, since File.delete fails on a folder that is not empty.
	 * Failures are ignored, and a plain file simply has no children.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
