/*
 * Keeps decoded bitmaps in a size-bounded LRU memory cache keyed by a string, such as an image
 * path. getLocalImageCache lazily builds one shared instance sized from Util.getMemoryClass.
 * ImageWorker looks bitmaps up here before starting a load and adds them after decoding.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.utils.Util;

public class ImageCache {
	private static final String TAG = "ImageCache";
	// 初始化常量
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5; // 5MB
	
	private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
	private static final int DEFAULT_COMPRESS_QUALITY = 70;

	/**
	 * Entry weights come from Util.getBitmapSize. The LRU evicts the least recently used bitmaps
	 * once their summed sizes exceed memCacheSize.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	
	private static ImageCache s_ImageCache;

	public static class ImageCacheParams {
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
		public int compressQuality = DEFAULT_COMPRESS_QUALITY;
	}

	public ImageCache(ImageCacheParams cacheParams) {
		init(cacheParams);
	}
	
	public static ImageCache getLocalImageCache(){
		// The instance is created on the first call and reused by every later call.
		if(s_ImageCache == null){
			ImageCacheParams params = new ImageCacheParams();
			// Example: if getMemoryClass returns 64, the size is 1048576 * 64 / 4 = 16777216.
			params.memCacheSize = 1024 * 1024 * Util.getMemoryClass(MyApplication.getInstance()) / 4;
			s_ImageCache = new ImageCache(params);
		}
		return s_ImageCache;
	}

	/**
	 * Initialize the cache, providing all parameters.
	 * 
	 * @param cacheParams The cache parameters to initialize the cache
	 */
	private void init(ImageCacheParams cacheParams) {
		// Set up memory cache
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Each entry counts as its bitmap's size rather than 1, which makes memCacheSize a
				// size budget instead of an entry count.
				return Util.getBitmapSize(bitmap);
			}
		};
	}

	/**
	 * 存到内存
	 * 
	 * @param data The unique identifier for the bitmap to store
	 * @param bitmap The bitmap to store
	 */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		// A null key or bitmap is ignored. An existing entry under the same key is kept rather
		// than replaced, and the get also marks it as recently used.
		if (data == null || bitmap == null) {
			return;
		}

		// Add to memory cache
		if (mMemoryCache != null && mMemoryCache.get(data) == null)
			mMemoryCache.put(data, bitmap);
	}

	/**
	 * 内存读取
	 * 
	 * @param data The unique identifier for the bitmap to store
	 * @return The bitmap, or null if not found in the memory cache
	 */
	public Bitmap getBitmapFromMemCache(String data) {
		if (mMemoryCache != null) {
			// A hit moves the entry to most recently used, which delays its eviction.
			final Bitmap memBitmap = mMemoryCache.get(data);
			if (memBitmap != null) {
				return memBitmap;
			}
		}

		return null;
	}
	
	/**
	 * Clear the memory cache
	 */
	public void clearCaches() {
		// Drops every entry. The instance stays usable and refills on later adds.
		mMemoryCache.evictAll();
	}
}
