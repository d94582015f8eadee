/*
 * Lets the user drag a fixed-size frame over an image and saves what the frame covers. onCreate
 * reads the caller's extras into fields, decodes the image named by the intent data through
 * loadBitmap, and gives CropImageView the frame's ratio. Save runs cropBitmap, which asks the view
 * to map its on-screen frame back into bitmap pixels. onSave then writes the result to the output
 * URI, puts it in the reply, sets the wallpaper or hands it to TabsActivity. The decoded mBitmap
 * is shared by the view and cropBitmap, and onDestroy recycles it after the view lets it go.
 */
package com.pelravik.androidmaster.filemanager.ui.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片剪裁页面: shows the image with a crop frame that can be dragged, and crops per the caller's
 * extras (aspectX/Y, outputX/Y, scale, return-data, output, set_wallpaper).
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
	private CropImageView mImageView;
	private Bitmap mBitmap;

	/**
	 * When both values of a pair are positive, the pair fixes the frame's width-to-height ratio,
	 * and the aspect pair wins over the output pair.
	 */
	private int mAspectX, mAspectY;
	/**
	 * The target size of the saved image; when either value is 0 the crop keeps its own pixel
	 * size.
	 */
	private int mOutputX, mOutputY;
	/**
	 * Read only when both output sizes are positive; it defaults to true when the intent has
	 * extras.
	 */
	private boolean mScale;
	private boolean mReturnData;
	private boolean mSetWallpaper;
	/**
	 * Where onSave writes a JPEG; null skips the write.
	 */
	private Uri mSaveUri;

	/**
	 * Opens file in wallpaper mode. With a main intent (a pick through TabsActivity) its extras are
	 * used; otherwise the frame and output follow the screen size.
	 */
	public static void launchWallPaperIntent(Context context, File file, Intent mainIntent) {
		Intent intent = new Intent(context, CropImageActivity.class);
		intent.setData(Uri.fromFile(file));
		// Copying the main intent's extras carries its crop settings, including any "crop" string
		// that onSave checks, in place of the screen-sized defaults.
		if (mainIntent != null && mainIntent.getExtras() != null) {
			intent.putExtras(mainIntent.getExtras());
		} else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			// Example: a 1080x1920 screen gives a ratio of 1080/1920 = 0.5625 and a 1080x1920
			// output, scaled to fit.
			intent.putExtra("aspectX", width);
			intent.putExtra("aspectY", height);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height);
			intent.putExtra("scale", true);
			intent.putExtra("set_wallpaper", true);
		}
		// Starting an activity from a context that is not an Activity needs NEW_TASK, or
		// startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_activity);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Missing keys read as 0 or false, so an intent without these keys gives a free frame and
		// no resizing.
		if (extras != null) {
			mAspectX = extras.getInt("aspectX");
			mAspectY = extras.getInt("aspectY");
			mOutputX = extras.getInt("outputX");
			mOutputY = extras.getInt("outputY");
			mScale = extras.getBoolean("scale", true);
			mReturnData = extras.getBoolean("return-data");
			mSetWallpaper = extras.getBoolean("set_wallpaper");
			mSaveUri = extras.getParcelable("output");
		}

		// loadBitmap reads mOutputX and mOutputY, so the extras must be read before it runs.
		mBitmap = loadBitmap(intent.getData());
		if (mBitmap == null) {
			Toast.makeText(this, R.string.CropImage_LoadFailed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mImageView = (CropImageView) findViewById(R.id.CropImage_Image);
		// The output pair supplies the ratio only when the aspect pair is unset; e.g. outputX 300
		// and outputY 200 give 1.5.
		if (mAspectX > 0 && mAspectY > 0) {
			mImageView.setAspect((float) mAspectX / mAspectY);
		} else if (mOutputX > 0 && mOutputY > 0) {
			mImageView.setAspect((float) mOutputX / mOutputY);
		}
		// setAspect and setImageBitmap both clear the frame, so it is built on the next draw with
		// the ratio and the image both in place.
		mImageView.setImageBitmap(mBitmap);

		findViewById(R.id.CropImage_Save).setOnClickListener(this);
		findViewById(R.id.CropImage_Cancel).setOnClickListener(this);
	}

	/**
	 * Decodes the image sampled down to about the size of the screen or the output, whichever is
	 * larger.
	 */
	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream is = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image dimensions and allocates no pixels.
			opts.inJustDecodeBounds = true;
			is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, opts);
			// A consumed stream cannot be rewound, so a second stream is opened for the real
			// decode.
			is.close();

			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The image is never sampled below the screen size or the requested output size.
			int reqW = Math.max(dm.widthPixels, mOutputX);
			int reqH = Math.max(dm.heightPixels, mOutputY);
			int sample = 1;
			// The sample doubles while the halved image still covers both targets; e.g. a
			// 4000x4000 image with a 1080x1920 target gives sample 2 (2000x2000 passes), because
			// 1000x1000 would fail.
			while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			is = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CropImage_Save:
			onSave();
			break;
		case R.id.CropImage_Cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void onSave() {
		// If the view has no frame yet, the whole image is taken.
		Bitmap cropped = cropBitmap();
		// Started for a result, the caller gets the data and sets the wallpaper itself.
		boolean forResult = getCallingActivity() != null;
		Intent result = new Intent();
		// When the write fails, a toast is shown and the method returns without finishing, so the
		// user can press Save again or Cancel.
		if (mSaveUri != null) {
			OutputStream os = null;
			try {
				os = getContentResolver().openOutputStream(mSaveUri);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} catch (Exception e) {
				Toast.makeText(this, R.string.CropImage_SaveFailed, Toast.LENGTH_SHORT).show();
				return;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
			// The reply carries the output URI only after a successful write.
			result.setData(mSaveUri);
		}
		// Any caller that started this for a result gets the bitmap, even without return-data.
		if (mReturnData || forResult) {
			result.putExtra("data", cropped);
		}
		// launchWallPaperIntent uses plain startActivity, so its screen-sized crop reaches this
		// branch.
		if (mSetWallpaper && !forResult) {
			Util.putWallpaper(this, cropped);
		}

		// A pick that came through TabsActivity (crop or wallpaper mode) answers its caller.
		if (!forResult && TabsActivity.s_tabsActivity != null
				&& "true".equals(getIntent().getStringExtra("crop"))) {
			TabsActivity.finishForResult(result);
		} else {
			// setResult reaches a caller only when one started this activity for a result.
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/**
	 * The frame taken from the decoded bitmap, then brought to outputX x outputY: scaled when scale
	 * is set, otherwise centred unscaled.
	 */
	private Bitmap cropBitmap() {
		// The frame is mapped to mBitmap's own size, which loadBitmap's sampling may have made
		// smaller than the file.
		Rect r = mImageView.getCropRect(mBitmap.getWidth(), mBitmap.getHeight());
		Bitmap crop = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		if (mOutputX > 0 && mOutputY > 0) {
			if (mScale) {
				crop = Bitmap.createScaledBitmap(crop, mOutputX, mOutputY, true);
			} else {
				Bitmap out = Bitmap.createBitmap(mOutputX, mOutputY, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(out);
				// The offset is (output - crop) / 2; e.g. a 500x500 output and a 300x400 crop draw
				// at (100, 50). A crop larger than the output gets negative offsets and loses its
				// edges.
				canvas.drawBitmap(crop, (mOutputX - crop.getWidth()) / 2f,
						(mOutputY - crop.getHeight()) / 2f, null);
				crop = out;
			}
		}
		return crop;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		if (mImageView != null) {
			mImageView.setImageBitmap(null);
		}
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * The image fitted to the view, with a crop frame that is dragged inside the image. The area
	 * outside the frame is dimmed.
	 */
	public static class CropImageView extends ImageView {
		private float mAspect = 0;
		/**
		 * The image's bounds in view coordinates, padding included; initCrop sets them and drags
		 * are clamped to them.
		 */
		private RectF mImageRect = new RectF();
		/**
		 * The frame in view coordinates; null means initCrop rebuilds it on the next draw or crop.
		 */
		private RectF mCrop = null;
		/**
		 * The last touch point, so each move shifts the frame by the distance from the previous
		 * event.
		 */
		private float mLastX, mLastY;
		private boolean mDragging = false;
		private Paint mDimPaint = new Paint();
		private Paint mFramePaint = new Paint();

		public CropImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setScaleType(ScaleType.FIT_CENTER);
			mDimPaint.setColor(0x99000000);
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(3);
			mFramePaint.setAntiAlias(true);
		}

		/**
		 * Width / height of the frame; 0 leaves it free.
		 */
		public void setAspect(float aspect) {
			mAspect = aspect;
			// Clearing the frame makes the next draw rebuild it with the new ratio.
			mCrop = null;
		}

		@Override
		public void setImageBitmap(Bitmap bm) {
			super.setImageBitmap(bm);
			mCrop = null;
			invalidate();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// A new size changes the image matrix, so the old frame's view coordinates no longer
			// match the image.
			if (changed) {
				mCrop = null;
			}
		}

		/**
		 * The image's place on screen. The frame starts centred at 4/5 of the largest size that
		 * fits.
		 */
		private boolean initCrop() {
			// Without an image or a layout the frame stays null, and callers skip drawing or fall
			// back to the whole bitmap.
			if (getDrawable() == null || getWidth() == 0) {
				return false;
			}
			mImageRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			// The FIT_CENTER image matrix maps the intrinsic bounds to where the image is drawn;
			// padding is added because the matrix does not include it.
			getImageMatrix().mapRect(mImageRect);
			mImageRect.offset(getPaddingLeft(), getPaddingTop());
			float w = mImageRect.width() * 4 / 5;
			float h = mImageRect.height() * 4 / 5;
			// The longer side shrinks to reach the ratio; e.g. a 1000x600 image gives 800x480, and
			// a ratio of 1.0 turns that into 480x480.
			if (mAspect > 0) {
				if (w / h > mAspect) {
					w = h * mAspect;
				} else {
					h = w / mAspect;
				}
			}
			float l = mImageRect.centerX() - w / 2;
			float t = mImageRect.centerY() - h / 2;
			mCrop = new RectF(l, t, l + w, t + h);
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The frame is built here, on first use, because the view size and the image matrix
			// are known only after layout.
			if (mCrop == null && !initCrop()) {
				return;
			}
			int width = getWidth();
			int height = getHeight();
			// Four rectangles dim everything around the frame without covering it, and the frame's
			// outline is drawn last, on top.
			canvas.drawRect(0, 0, width, mCrop.top, mDimPaint);
			canvas.drawRect(0, mCrop.bottom, width, height, mDimPaint);
			canvas.drawRect(0, mCrop.top, mCrop.left, mCrop.bottom, mDimPaint);
			canvas.drawRect(mCrop.right, mCrop.top, width, mCrop.bottom, mDimPaint);
			canvas.drawRect(mCrop, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches are consumed even before a frame exists, so the view keeps receiving the
			// rest of the gesture.
			if (mCrop == null) {
				return true;
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Only a press inside the frame starts a drag.
				mDragging = mCrop.contains(event.getX(), event.getY());
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragging) {
					float dx = event.getX() - mLastX;
					float dy = event.getY() - mLastY;
					// The move is clamped so the frame stays inside the image; e.g. with 10 px
					// free on the right, a dx of 25 becomes 10.
					dx = Math.max(mImageRect.left - mCrop.left, Math.min(dx, mImageRect.right - mCrop.right));
					dy = Math.max(mImageRect.top - mCrop.top, Math.min(dy, mImageRect.bottom - mCrop.bottom));
					mCrop.offset(dx, dy);
					// Updating the last point after each move keeps later deltas relative to the
					// previous event.
					mLastX = event.getX();
					mLastY = event.getY();
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
			}
			return true;
		}

		/**
		 * The frame in pixels of a bitmap of bw x bh shown in this view, kept inside it and at
		 * least 1x1.
		 */
		public Rect getCropRect(int bw, int bh) {
			if (mCrop == null && !initCrop()) {
				// Without a frame, the whole bitmap is returned.
				return new Rect(0, 0, bw, bh);
			}
			RectF r = new RectF(mCrop);
			// Removes the padding and applies the inverse image matrix to reach intrinsic drawable
			// coordinates, the reverse of initCrop.
			r.offset(-getPaddingLeft(), -getPaddingTop());
			Matrix inverse = new Matrix();
			getImageMatrix().invert(inverse);
			inverse.mapRect(r);
			// Scales from the drawable's intrinsic size to the requested bitmap size; e.g. a
			// 1000-wide drawable and a bw of 500 give an sx of 0.5.
			float sx = (float) bw / getDrawable().getIntrinsicWidth();
			float sy = (float) bh / getDrawable().getIntrinsicHeight();
			// Left and top stay within 0 to size - 1, and right and bottom stay at least one past
			// them, so createBitmap always gets a width and height of at least 1.
			int left = Math.max(0, Math.min(Math.round(r.left * sx), bw - 1));
			int top = Math.max(0, Math.min(Math.round(r.top * sy), bh - 1));
			int right = Math.max(left + 1, Math.min(Math.round(r.right * sx), bw));
			int bottom = Math.max(top + 1, Math.min(Math.round(r.bottom * sy), bh));
			return new Rect(left, top, right, bottom);
		}
	}
}
