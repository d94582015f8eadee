/*
 * Replaces the WallpaperManager shadow, so setBitmap only stores its bitmap in a static field that
 * tests read back.
 */
package com.pelravik.androidmaster.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's wallpaper, a device: a plain stand-in that keeps the bitmap set last. It replaces
 * Robolectric's own WallpaperManager shadow, which cannot load on SDK 35 here (it names
 * android.app.wallpaper.WallpaperDescription). robolectric.properties registers it.
 */
@Implements(WallpaperManager.class)
public class Wallpaper {

	/** The wallpaper now set, or null. */
	public static Bitmap current;

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
		// Only this four-argument overload is shadowed. current is static and is not cleared
		// between tests, and the returned id is always 1.
		current = bitmap;
		return 1;
	}
}
