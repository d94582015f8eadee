/*
 * Shadows that Robolectric uses instead of its defaults for these framework types. The tab shadows
 * add no methods, so calls reach the real framework code, and the activity shadows share one
 * getParent override.
 */
package com.pelravik.androidmaster.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's shadows (robolectric.properties registers them): Robolectric's own TabHost, TabSpec,
 * TabActivity and ActivityGroup shadows only record calls, so tab content would never start. These
 * let the real framework code run, and give getParent() the real parent of an embedded activity.
 */
public final class HostShadows {

	/**
	 * Adds nothing to ShadowViewGroup, so TabHost's own methods are not replaced by ones that only
	 * record calls.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject
		private Activity self;

		@Implementation
		protected Activity getParent() {
			// Reads the framework's private mParent field, which is set when a parent embeds the
			// activity; for a top-level activity it is null.
			return ReflectionHelpers.getField(self, "mParent");
		}
	}

	/**
	 * ActivityGroup and TabActivity each need their own registered shadow; extending
	 * RealParentActivity gives both the same getParent.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealParentActivity {
	}

	/**
	 * The phone's device id, the same for every context (Robolectric keeps one TelephonyManager
	 * per context); Host.setUp gives it.
	 */
	@Implements(TelephonyManager.class)
	public static class Phone extends ShadowTelephonyManager {
		/**
		 * Static, so every Phone shadow answers alike; it stays null until Host.setUp sets it.
		 */
		static String deviceId;

		@Implementation
		protected String getDeviceId() {
			return deviceId;
		}
	}
}
