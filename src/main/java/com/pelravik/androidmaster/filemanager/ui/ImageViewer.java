/*
 * Shows the image files of one folder as a swipeable gallery in which each page can be dragged and
 * pinch-zoomed. onCreate takes the file from a VIEW intent's data or from a "path" extra. It fills
 * the static pathes list from the parent folder only if the list is empty, then initGallery gives
 * pathes to FlingGallery through an adapter that builds a GalleryViewItem per page. Each page
 * decodes a downsampled bitmap bounded by the screen size and by maxPixels. The menu, the delete
 * button and rotation all act on the gallery's current position; a delete removes the entry and
 * rebuilds the gallery.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.batch.BatchWorkItem;
import com.pelravik.androidmaster.filemanager.batch.DeleteBatch;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.FlingGallery;
import com.pelravik.androidmaster.filemanager.ui.cropimage.CropImageActivity;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends Activity {
	/**
	 * Request code that onActivityResult matches to treat a result as the cropped wallpaper.
	 */
	private final static int RESULT_WALLPAPER_CROP = 0;
	private DisplayMetrics dm;
	private int mItemWidth, mItemHeight;
	private FlingGallery mFlingGallery;
	private ProgressBar mProgressBar;
	/**
	 * Position in pathes to open first; indexOf gives -1 when the opened path is not in the list.
	 */
	private int mIndex = 0;
	public int getmIndex() {
		return mIndex;
	}

	/**
	 * The state is passed straight to setVisibility, so callers pass View.VISIBLE, INVISIBLE or
	 * GONE.
	 */
	public void updateState(int state) {
		mProgressBar.setVisibility(state);
	}

	/**
	 * Static, so a caller can fill it with setImageList(List) before starting the activity and the
	 * list survives into onCreate; onDestroy clears it.
	 */
	private static ArrayList<String> pathes = new ArrayList<String>();
	private TextView title;
	private ImageView deleteBtn;
	private String parentName;
	String parentPath;

	private boolean isViewIntent() {
		String action = getIntent().getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mIntent = getIntent();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mItemWidth = dm.widthPixels;
		mItemHeight = dm.heightPixels;
		String path = null;

		try {
			// A VIEW intent carries the file as its data URI; any other launch passes the path as
			// the "path" string extra.
			if (isViewIntent() == true) {
				path = getIntent().getData().getPath();
			} else {
				path = mIntent.getStringExtra("path");
			}
		} catch (Exception e) {
			finish();
		}

		parentPath = DirTreeHelper.getPreviousDir(path);
		// The folder name is shown in the title by setTitleText.
		parentName = DirTreeHelper.getNameFromPath(parentPath);

		// The folder is scanned only when nothing was prefilled, so a list a caller set up keeps
		// its own content and order.
		if (isImageIsEmpty()) {
			setImageList(parentPath);
		}

		mIndex = pathes.indexOf(path);
		setContentView(R.layout.file_manager_image_viewer);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_circular);
		title = (TextView) findViewById(R.id.Filemanager_ImageViewer_Title);
		deleteBtn = (ImageView) findViewById(R.id.Filemanager_ImageViewer_Delete);
		mFlingGallery = (FlingGallery) findViewById(R.id.horizontalview);

		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteCurrentPic();
			}
		});

		// Three fifths of the app's memory class, in bytes: with a memory class of 64, 67108864 /
		// 5 * 3 = 40265316.
		memCacheSize = 1024 * 1024 * Util.getMemoryClass(
				MyApplication.getInstance()) / 5 * 3;

		// Continuing the example, 40265316 / 32 / 3 = 419430 pixels, the cap decodeBitmap applies.
		maxPixels = memCacheSize / 32 / 3;

		// Pages decode in their constructor using maxPixels and the views found above, so this
		// call has to come last.
		initGallery();
	}

	/**
	 * Keeps the entries that FileOperator.isImageFile accepts, in the order listFiles returns
	 * them; if the folder cannot be listed, the list stays empty.
	 */
	private void setImageList(String parentPath) {
		pathes.clear();
		File file = new File(parentPath);
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				String mPath = f.getPath();
				if (FileOperator.isImageFile(mPath))
					pathes.add(mPath);
			}
		} else {
			return;
		}

	}

	/**
	 * Replaces the shared list with the paths of the items whose name passes isImageFile, keeping
	 * the given order.
	 */
	public static void setImageList(List<FileItemMethod> array) {
		pathes.clear();
		int size = array.size();
		for (int x = 0; x < size; x++) {
			FileItemMethod item = array.get(x);
			if (FileOperator.isImageFile(item.name))
				pathes.add(item.path);
		}
	}

	private boolean isImageIsEmpty() {
		return pathes.isEmpty();
	}

	private void clearImageList() {
		pathes.clear();
	}

	/**
	 * Called on create, after rotation and after a delete: it shows the 1-based position, frees
	 * the old pages and installs a fresh adapter over pathes that starts at mIndex.
	 */
	private void initGallery() {
		setTitleText(mIndex + 1);

		mFlingGallery.freeResource();
		mFlingGallery.setAdapter(new ArrayAdapter<String>(
				getApplicationContext(), android.R.layout.simple_list_item_1,
				pathes) {
			@Override
			public GalleryViewItem getView(int position, View convertView,
					ViewGroup parent) {
				// 回收bitmap
				if (convertView instanceof GalleryViewItem) {
					GalleryViewItem i = (GalleryViewItem) convertView;
					i.recycleBitmap();
				}
				return new GalleryViewItem(getApplicationContext(), position);
			}

		}, mIndex);
	}

	/**
	 * Returns null for a position outside pathes or when the file cannot be decoded. The first
	 * pass with inJustDecodeBounds reads only the image size, which picks the sample size for the
	 * real decode.
	 */
	private Bitmap decodeBitmap(int position, int zoom) {

		if (position >= 0 && position < pathes.size()) {
			String path = pathes.get(position);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);

			int mWidth = opts.outWidth;
			int mHeight = opts.outHeight;

			int scale = 1;

			// The scale steps through 1, 3, 5, … until the sampled image is within zoom times the
			// screen in each direction and within maxPixels. For example, 4000x3000 with maxPixels
			// 419430 stops at 7, because 12000000 / 49 = 244897. An undecodable file reports -1
			// sizes, so the loop stops at 1.
			while (true) {
				if (mWidth / scale > zoom * mItemWidth
						|| mHeight / scale > zoom * mItemHeight
						|| mWidth * mHeight / scale / scale > maxPixels) {
					scale += 2;
				} else {
					break;
				}
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Four bytes per pixel.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = scale;

			Bitmap bm = BitmapFactory.decodeFile(path, options);
			if (bm != null) {
				return bm;
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The gallery is freed and the shared list emptied, so the next launch rescans the folder
		// unless a caller prefills the list again.
		mFlingGallery.freeResource();
		clearImageList();
	}

	/**
	 * Distance between the first two pointers, so the event must carry at least two; for example,
	 * (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Width and height swap on rotation, so the size is read again, the current page is kept and
	 * the gallery is rebuilt so pages decode and fit to the new size. Any other orientation value
	 * is only logged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("test", "ORIENTATION_LANDSCAPE");
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mItemWidth = dm.widthPixels;
			mItemHeight = dm.heightPixels;
			mIndex = mFlingGallery.getCurrentPosition();
			initGallery();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i("test", "ORIENTATION_PORTRAIT");
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mItemWidth = dm.widthPixels;
			mItemHeight = dm.heightPixels;
			mIndex = mFlingGallery.getCurrentPosition();
			initGallery();
		} else {
			Log.i("test", "else");
		}
	}

	/**
	 * Upper bound for the matrix scale during a pinch; NONE, DRAG and ZOOM are the page's gesture
	 * modes.
	 */
	static final float MAX_SCALE = 10f;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * One gallery page. It owns its bitmap and three matrices: matrix is the live one, savedMatrix
	 * holds it at gesture start so moves apply from there without compounding, and defaultMatrix
	 * holds the fitted, centred state that resetMatrix restores.
	 */
	public class GalleryViewItem extends LinearLayout {

		private ImageView imageview;
		private Bitmap mBitmap;

		private PointF start = new PointF();
		private PointF mid = new PointF();
		private int mode = NONE;
		private float oldDist;

		private Matrix matrix = new Matrix();
		private Matrix savedMatrix = new Matrix();
		private Matrix defaultMatrix = new Matrix();
		/**
		 * Scale that fits the bitmap on screen, capped at 1; CheckView uses it as the pinch floor.
		 */
		float minScaleR;

		/**
		 * Creates no ImageView, so setImageView and resetMatrix do nothing on such a page.
		 */
		public GalleryViewItem() {
			super(getApplicationContext());
		}

		public GalleryViewItem(Context context, int position) {
			super(context);
			setOrientation(VERTICAL);
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			imageview = new ImageView(context);
			imageview.setScaleType(ImageView.ScaleType.MATRIX);

			imageview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					ImageView view = (ImageView) v;
					// A page whose file could not be decoded has no image to drag or zoom, so the
					// gesture is left to the gallery for paging.
					if (view.getDrawable() == null) {
						// A mode of true keeps the gesture on the page; false together with
						// returning false hands it back to the gallery.
						mFlingGallery.setZoomMode(false);
						return false;
					}

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN :
							savedMatrix.set(matrix);
							start.set(event.getX(), event.getY());
							mode = DRAG;
							mFlingGallery.setZoomMode(true);
							break;
						case MotionEvent.ACTION_POINTER_DOWN :
						// getAction() carries the pointer index from bit 8 up, so a second finger
						// arrives as ACTION_POINTER_DOWN + 256; both values are matched here and
						// for the up cases below.
						case MotionEvent.ACTION_POINTER_DOWN + 256 :
							oldDist = spacing(event);
							start.set(event.getX(), event.getY());
							// Fingers 10 px apart or closer are ignored because the ratio of such
							// small distances jumps around.
							if (oldDist > 10f) {
								savedMatrix.set(matrix);
								midPoint(mid, event);
								mode = ZOOM;
								mFlingGallery.setZoomMode(true);
							}
							break;
						case MotionEvent.ACTION_POINTER_UP :
						case MotionEvent.ACTION_POINTER_UP + 256 :
						case MotionEvent.ACTION_UP :
							mode = NONE;
							break;
						case MotionEvent.ACTION_MOVE :
							// Also scales when two fingers are down but the pointer-down check
							// left the mode at DRAG.
							if (mode == ZOOM || event.getPointerCount() >= 2) {
								float newDist = spacing(event);
								if (newDist > 10f) {
									matrix.set(savedMatrix);
									// The ratio to the starting distance is applied to savedMatrix
									// about the midpoint: for example, a start of 100 px and a
									// current 150 px scale to 1.5.
									float scale = newDist / oldDist;
									matrix.postScale(scale, scale, mid.x, mid.y);
								}
							} else if (mode == DRAG) {

								// The drawable's bounds are mapped through the shown matrix to get
								// its position on screen. If the image is no wider than the
								// screen, or is dragged right with its left edge at or past 0, or
								// left with its right edge at or before the screen width, the
								// gesture goes back to the gallery to turn the page.
								Matrix m = new Matrix();
								m.set(imageview.getImageMatrix());
								RectF rect = new RectF(0, 0,
										imageview.getDrawable().getIntrinsicWidth(),
										imageview.getDrawable().getIntrinsicHeight());
								m.mapRect(rect);
								float width = rect.width();
								float ww = mItemWidth;
								float dx = event.getX() - start.x;
								if (width <= ww
										|| (rect.left >= 0 && dx >= 0)
										|| (rect.right <= ww && dx <= 0)) {
									mFlingGallery.setZoomMode(false);
									return false;
								}
								// The translation is the total offset since the finger went down,
								// applied to the matrix saved then.
								matrix.set(savedMatrix);
								matrix.postTranslate(event.getX() - start.x,
										event.getY() - start.y);
							}
							break;
					}
					view.setImageMatrix(matrix);
					// Clamps the scale and re-centres after every handled event.
					CheckView(view);
					return true;
				}
			});
			setImageView(position);
			addView(imageview, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		/**
		 * Frees the previous bitmap, decodes the one at position, fits and centres it and keeps
		 * that as the default. If decoding fails nothing is set, so a new page has no drawable and
		 * its touches go to the gallery.
		 */
		public void setImageView(int position) {
			if (imageview != null) {
				// A zoom of 8 allows decoding up to 8 times the screen in each direction, still
				// capped by maxPixels.
				int zoom = 8;
				recycleBitmap();
				mBitmap = decodeBitmap(position, zoom);
				if (mBitmap != null) {
					imageview.setImageBitmap(mBitmap);
					initBitmapMatrix(mBitmap, zoom);
					center(imageview);
					imageview.setImageMatrix(matrix);
					defaultMatrix.set(matrix);
				}
			}
		}

		public void resetMatrix() {
			if (imageview != null) {
				matrix.set(defaultMatrix);
				imageview.setImageMatrix(matrix);
			}
		}

		public void recycleBitmap() {
			// Skips a null or already recycled bitmap and nulls the field, so calling it twice is
			// harmless.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
				Log.i("test", "recycle");
			}
		}

		/**
		 * p[0] is the x scale. During a pinch, a scale below minScaleR is replaced by a plain
		 * minScaleR scale and control returns to the gallery, and a scale above MAX_SCALE falls
		 * back to the matrix from the gesture start; for example, with minScaleR 0.5 a pinch to
		 * 0.4 snaps to 0.5.
		 */
		private void CheckView(ImageView iv) {
			float[] p = new float[9];
			matrix.getValues(p);
			if (mode == ZOOM) {
				if (p[0] < minScaleR) {
					matrix.setScale(minScaleR, minScaleR);
					mFlingGallery.setZoomMode(false);
				}
				if (p[0] > MAX_SCALE)
					matrix.set(savedMatrix);
			}
			center(iv);
		}

		private void center(ImageView iv) {
			center(iv, true, true);
		}

		/**
		 * Needs a drawable, which callers reach only after a bitmap is set or after the touch
		 * check. On each axis an image smaller than the screen is centred, for example height 800
		 * on 1920 with top 0 gives deltaY = 560; a larger one has any gap at an edge pulled
		 * closed.
		 */
		protected void center(ImageView iv, boolean horizontal, boolean vertical) {
			Matrix m = new Matrix();
			m.set(matrix);
			RectF rect = new RectF(0, 0, iv.getDrawable().getIntrinsicWidth(),
					iv.getDrawable().getIntrinsicHeight());
			m.mapRect(rect);

			float height = rect.height();
			float width = rect.width();

			float deltaX = 0, deltaY = 0;

			if (vertical) {
				if (height < mItemHeight) {
					deltaY = (mItemHeight - height) / 2 - rect.top;
				} else if (rect.top > 0) {
					deltaY = -rect.top;
				} else if (rect.bottom < mItemHeight) {
					deltaY = iv.getHeight() - rect.bottom;
				}
			}

			if (horizontal) {
				int screenWidth = mItemWidth;
				if (width < screenWidth) {
					deltaX = (screenWidth - width) / 2 - rect.left;
				} else if (rect.left > 0) {
					deltaX = -rect.left;
				} else if (rect.right < screenWidth) {
					deltaX = screenWidth - rect.right;
				}
			}
			matrix.postTranslate(deltaX, deltaY);
		}

		private void initBitmapMatrix(Bitmap mBitmap, int zoom) {
			float w = mBitmap.getWidth();
			float h = mBitmap.getHeight();
			// With a 1080x1920 screen and a 2160x1620 bitmap, this is min(0.5, 1.185) = 0.5.
			minScaleR = Math.min(mItemWidth / w,
					mItemHeight / h);
			if (minScaleR > 1) {
				minScaleR = 1;
			}
			matrix.reset();

			float scaleWidth, scaleHeight;

			// 先缩放
			int newWidth, newHeight;
			float ratio = w / h;
			float ratio1 = mItemWidth / (float) mItemHeight;

			// The image is fitted to the box of zoom times the screen, so zoom cancels out in the
			// scale below: for the example above, newWidth = 8640 and newHeight = 6479, giving
			// scales of 0.5 and about 0.49992.
			if (ratio >= ratio1) {
				newWidth = mItemWidth * zoom;
			} else {
				newWidth = (int) (mItemHeight * zoom * ratio);
			}

			if (ratio >= ratio1) {
				newHeight = (int) (mItemWidth * zoom / ratio);
			} else {
				newHeight = mItemHeight * zoom;
			}

			// 计算缩放比例
			scaleWidth = newWidth / (zoom * w);
			scaleHeight = newHeight / (zoom * h);
			// Only shrinks; a bitmap that fits the screen in both directions stays at its natural
			// size.
			if (scaleWidth < 1 || scaleHeight < 1)
				matrix.postScale(scaleWidth, scaleHeight);

		}

	}

	/**
	 * Menu.FIRST is 1, so the IDs are 2, 3, 4 and 6.
	 */
	private static final int MENU_SEND = Menu.FIRST + 1, MENU_WALLPAPER = MENU_SEND
			+ 1, MENU_RENAME = MENU_WALLPAPER + 1, MENU_DETAIL = MENU_RENAME
			+ 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEND, 0, getString(R.string.FileManager_Send_File))
				.setIcon(R.drawable.file_manager_image_viewer_menu_send);
		menu.add(0, MENU_WALLPAPER, 0,
				getString(R.string.FileManager_Menu_SetWallpaper))
				.setIcon(R.drawable.file_manager_image_viewer_menu_wallpaper);
		menu.add(0, MENU_RENAME, 0, getString(R.string.FileManager_Menu_Rename))
				.setIcon(R.drawable.file_manager_image_viewer_menu_rename);
		menu.add(0, MENU_DETAIL, 0, getString(R.string.FileManager_Menu_Detail))
				.setIcon(R.drawable.file_manager_image_viewer_menu_detail);
		return true;
	}

	/**
	 * Each action works on the gallery's current position in pathes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int index;
		switch (item.getItemId()) {
			case MENU_SEND :
				FileOperator.sendFile(this,
						new File(pathes.get(mFlingGallery.getCurrentPosition())));
				break;
			case MENU_WALLPAPER :
				// Any exception from launching the crop is dropped, so the item then does nothing
				// visible.
				try {
					CropImageActivity.launchWallPaperIntent(this, new File(pathes
							.get(mFlingGallery.getCurrentPosition())), null);
				} catch (Exception e) {
				}
				break;
			case MENU_RENAME :
				index = mFlingGallery.getCurrentPosition();
				RenameDialog dialog = new RenameDialog(this, pathes.get(index));
				dialog.show();
				RenameDialog.OnRenameListenter listener = new RenameDialog.OnRenameListenter() {

					@Override
					public void onSucceeded(String newName) {
						// The list entry is replaced with the value the dialog reports, so later
						// menu actions use it.
						pathes.set(index, newName);
					}
				};
				dialog.setOnRenameListenter(listener);
				break;
			case MENU_DETAIL :
				new DetailDialog(this, new File(pathes.get(mFlingGallery
						.getCurrentPosition()))).show();
				break;
		}
		return false;
	}

	/**
	 * Asks for confirmation with the path as the title. On confirm, DeleteBatch gets a single item
	 * split into parent folder and name, and the entry is removed from the list at once.
	 */
	private void deleteCurrentPic() {
		int index = mFlingGallery.getCurrentPosition();
		if (index < pathes.size()) {
			final String path = pathes.get(index);

			new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.FileManager_LongClick_ConfirmDelete))
					.setPositiveButton(getString(R.string.Dialog_Confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									List<BatchWorkItem> list = new ArrayList<BatchWorkItem>();
									BatchWorkItem item = new BatchWorkItem();
									item.mSrcPath = DirTreeHelper.getPreviousDir(path);
									item.mSrcName = DirTreeHelper.getNameFromPath(path);
									list.add(item);
									DeleteBatch mDeleteWorker = new DeleteBatch(
											ImageViewer.this);
									mDeleteWorker.AddWorkItems(list);
									mDeleteWorker.execute(new Void[]{null, null, null});
									mIndex = index;
									try {
										pathes.remove(mIndex);
									} catch (IndexOutOfBoundsException exception) {

									}
									// The index moves to the previous image when the last one was
									// deleted: deleting index 2 of 3 gives 1; deleting the only
									// image gives -1.
									if (mIndex >= pathes.size()) {
										mIndex = mIndex - 1;
									}

									initGallery();
								}

							}).setNegativeButton(getString(R.string.Dialog_Cancel), null)
					.setTitle(path).create().show();

		}
	}

	/**
	 * Builds "name(index/count)", for example "Camera(3/12)"; callers pass the 1-based position.
	 */
	public void setTitleText(int index) {
		StringBuffer sb = new StringBuffer();
		sb.append(parentName);
		sb.append("(");
		sb.append(index);
		sb.append("/");
		sb.append(pathes.size() + ")");
		title.setText(sb.toString());
	}

	/**
	 * Both are set in onCreate before any page is decoded.
	 */
	int memCacheSize = 0;
	int maxPixels = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is ignored without calling the superclass.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
			case RESULT_WALLPAPER_CROP :
				Bundle extras = data.getExtras();
				if (extras != null) {
					Log.i("Snake", " if (extras != null) {  ");
					// The cropped image comes back as a Bitmap in the "data" extra and is handed
					// to Util.putWallpaper.
					Bitmap photo = extras.getParcelable("data");
					Util.putWallpaper(this, photo);
				}
				Log.i("Snake", "RESULT_WALLPAPER_CROP");
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
