/*
 * Loads square thumbnails of size mImageSize through FileOperator, and offers a two-pass decode.
 * The first pass reads only the image bounds. The second decodes with the largest power-of-two
 * sample size that keeps both sides at or above the requested size.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker that loads thumbnails of a fixed square size.
 */
public class ImageResizer extends ImageWorker {
	protected int mImageSize;

	public ImageResizer(Context context, int size) {
		super(context);
		mImageSize = size;
	}

	/**
	 * name is the display name; safe-box paths are encoded, so the type is read from it.
	 */
	@Override
	protected Bitmap processBitmap(String path, String name) {
		return FileOperator.loadImageFromUrl(path, name, mImageSize, mImageSize, false);
	}

	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		// A failed bounds read leaves the sizes at zero or below; the file is treated as not an
		// image and null is returned.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// A zero or negative requested size means no downsampling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// Keeps doubling while halving again still leaves both sides at or above the request. For
		// example, 4000x3000 with a 500x500 request gives 2, then 4; at 8 the height would be 375,
		// so the result is 4 and the image decodes to about 1000x750.
		while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
