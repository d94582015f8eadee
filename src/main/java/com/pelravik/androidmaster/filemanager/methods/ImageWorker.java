/*
 * Loads bitmaps into ImageViews on background tasks, checking the memory cache first and deferring
 * loads while a list scrolls. On a cache miss, loadImage puts an AsyncDrawable into the view that
 * holds both a placeholder and a BitmapWorkerTask, so the view itself records which task owns it.
 * The task runs the subclass's processBitmap, caches the result by path, and sets it only if the
 * view still points at that same task. Deferred loads start only if onScrollListener is attached
 * to the list.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";
	/**
	 * Duration in milliseconds of the transition started in setImageBitmap.
	 */
	private static final int FADE_IN_TIME = 200;

	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = false;
	/**
	 * Read by tasks in doInBackground and onPostExecute so they can drop their work. It is set
	 * true after a rejected execute and reset to false on the next loadImage.
	 */
	private boolean mExitTasksEarly = false;
	
	protected Context mContext;
	
	/**
	 * Views whose task was created but not executed because the list was scrolling.
	 * loadPendingImages starts those tasks.
	 */
	private HashSet<ImageView> cacheImage = new HashSet<ImageView>();
	
	public boolean isScrolling = false;
	
	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fling and touch scrolling both defer new loads. Reaching idle clears the flag and
			// starts the deferred ones.
			switch(scrollState) {
			//正在滚动 
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				isScrolling = true;
				break;
			//手指抚摸
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isScrolling = true;
				break;
			//停了
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				isScrolling = false;
				loadPendingImages();
				break;
			default:
				break;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	protected ImageWorker(Context context) {
		mContext = context;
	}

	/** 参数说明 path: 网络路径
	 * 参数说明 name: 存储名字
	 * 参数说明 imageView:设置图片ImageView
	 * 参数说明 icon: 默认的icon
	 */
	public void loadImage(String path, String name, ImageView imageView, Bitmap icon) {
		Bitmap bitmap = null;

		// The cache is keyed by path, the same key doInBackground uses when storing.
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(path);
		}
		// 这里有下载过了就直接设置
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} 
		else if (cancelPotentialWork(path, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, path, name);
			// 没下载之前要显示的默认图片
			final Bitmap b = icon != null ? icon : mLoadingBitmap;
			// Wrapping the task in the drawable lets getBitmapWorkerTask and getAttachedImageView
			// find the owning task from the view later.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), b, task);
			imageView.setImageDrawable(asyncDrawable);

			try {
				// Cleared before each execute, so an earlier rejection does not stop later tasks
				// from setting their results.
				setExitTasksEarly(false);
				if (!isScrolling) {
					task.execute(path);
				} else {
					// While scrolling, the view keeps its placeholder and task, and the task
					// starts only from loadPendingImages.
					cacheImage.add(imageView);
				}
			} catch (RejectedExecutionException re) {
				Log.i("test", "local" + "RejectedExecutionException");
				// The executor refused the task. The flag makes tasks that still run return and
				// set nothing until the next loadImage.
				Util.gc();
				setExitTasksEarly(true);
			}
		}
	}
	
	public void loadPendingImages() {
		Iterator<ImageView> mIterator = cacheImage.iterator();
		while(mIterator.hasNext()) {
			ImageView imageView = mIterator.next();
			BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			if (bitmapWorkerTask != null && AsyncTask.Status.FINISHED != bitmapWorkerTask.getStatus()){
				try {
					// An empty argument keeps the constructor's path, because doInBackground
					// adopts only a non-empty parameter. A task already running throws on a second
					// execute, and this catch absorbs that.
					bitmapWorkerTask.execute("");
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}
	
	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}
	
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}
	
	/**
	 * Called on the task's background thread. A null result skips caching and leaves the
	 * placeholder in place.
	 */
	protected abstract Bitmap processBitmap(String path, String name);

	// 取消下载
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			// Cancels with interrupt. The task's isCancelled checks then keep it from setting an
			// image.
			bitmapWorkerTask.cancel(true);
		}
	}
	
	// 已有任务在处理同一路径时返回false，否则取消旧任务并返回true
	public static boolean cancelPotentialWork(String path, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		boolean needsNewTask = true;
		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.path;
			// Example: if the view's task loads a.png, loadImage with b.png cancels it and returns
			// true, while loadImage with a.png again returns false so no duplicate starts. A task
			// with a null path is always replaced.
			if (bitmapData == null || !bitmapData.equals(path)) {
				bitmapWorkerTask.cancel(true);
			} else {
				needsNewTask = false;
			}
		}

		return needsNewTask;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// Only a view currently showing an AsyncDrawable has a task. Once the final bitmap is
			// set, this returns null.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String path;
		private String name;
		// 防止ImageView被回收时缓存下来
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView, String path, String name) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.path = path;
			this.name = name;
		}

		// 这里的path是网络路径
		@Override
		protected Bitmap doInBackground(String... params) {
			// Adopts a non-empty argument as the path, otherwise keeps the one from the
			// constructor.
			if(!TextUtil.isEmpty(params[0])) {
				path = params[0];
			}
			Bitmap bmp = null;

			// Stops before the slow work if the task was cancelled, if the view was collected or
			// now belongs to another task, or if early exit is on.
			if (isCancelled() || getAttachedImageView() == null || mExitTasksEarly) {
				return null;
			}
			// 下载和缓存图片
			if (!TextUtil.isEmpty(path)) {
				bmp = processBitmap(path, name);
			}
			if (bmp != null && mImageCache != null) {
				mImageCache.addBitmapToCache(path, bmp);
			}

			return bmp;
		}

		// 赋值一下
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A finished bitmap is dropped if the task was cancelled or early exit was switched on
			// meanwhile. It still stays in the cache.
			if (isCancelled() || mExitTasksEarly) {
				bitmap = null;
			}
			if (bitmap != null) {
				final ImageView imageView = getAttachedImageView();
				if (imageView != null) {
					setImageBitmap(imageView, bitmap);
				}
			}
		}

		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// Identity check: a recycled row that started a newer task no longer matches, so an
			// old result never lands in the wrong row.
			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}
	}

	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The drawable holds the task strongly, while the task holds the view only weakly.
		 */
		private final BitmapWorkerTask bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = bitmapWorkerTask;
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference;
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			// Fades from the first layer to the bitmap over FADE_IN_TIME instead of swapping at
			// once.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(android.R.color.transparent), new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
			imageView.postInvalidate();
		}
	}
}
