/*
 * Draws a horizontal storage bar of seven coloured segments, one per file category, then a mask
 * drawable across the full width. setBar turns byte counts into fractions of a total and requests
 * a redraw. onDraw then lays the segments out left to right, each starting where the previous one
 * ended. Every constructor loads the drawables once through initDrawable.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelravik.androidmaster.filemanager.R;

/**
 * DESCRIPTION: 自定义的SD大小比例条..
 */

public class SDProportionBar extends View {
    private Drawable drawableMask;
    private Drawable drawableAudio, drawableVideo, drawableImage, drawableDocument,
            drawableZip, drawableApk, drawableOther;
    /**
     * Fractions of the total set by setBar. All start at 0, so before the first setBar each
     * segment is only the 1-pixel minimum.
     */
    private float audioProportion, videoProportion, documentProportion, zipProportion,
            apkProportion, imageProportion, otherProportion;
    private int width;
    private int height;

    public SDProportionBar(Context context) {
        super(context);
        initDrawable();
    }

    public SDProportionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawable();
    }

    public SDProportionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawable();
    }

    private void initDrawable() {
        drawableMask = getResources().getDrawable(R.drawable.file_manager_category_progress_mask);
        drawableAudio = getResources().getDrawable(R.drawable.file_manager_category_bar_audio);
        drawableVideo = getResources().getDrawable(R.drawable.file_manager_category_bar_video);
        drawableDocument = getResources().getDrawable(R.drawable.file_manager_category_bar_document);
        drawableZip = getResources().getDrawable(R.drawable.file_manager_category_bar_zip);
        drawableApk = getResources().getDrawable(R.drawable.file_manager_category_bar_apk);
        drawableImage = getResources().getDrawable(R.drawable.file_manager_category_bar_image);
        drawableOther = getResources().getDrawable(R.drawable.file_manager_category_bar_other);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bar height comes from the mask's intrinsic height, not from the view's measured height,
        // so all segments match the mask.
        height = drawableMask.getIntrinsicHeight();
        width = getWidth();
        int indentLeft = 0, realWidth;
        // Each segment is width * fraction plus one, truncated, and the next segment starts at its
        // right edge. For a 300-pixel view with audio 0.25 and video 0.1, audio spans 0 to 76 and
        // video spans 76 to 107. The extra pixel means a category with fraction 0 still gets a
        // 1-pixel sliver.
        realWidth = (int) (width * audioProportion + 1);
        drawableAudio.setBounds(indentLeft, 0, indentLeft + realWidth, height);
        drawableAudio.draw(canvas);
        indentLeft += realWidth;
        realWidth = (int) (width * videoProportion + 1);
        drawableVideo.setBounds(indentLeft, 0, indentLeft + realWidth, height);
        drawableVideo.draw(canvas);
        indentLeft += realWidth;
        realWidth = (int) (width * documentProportion + 1);
        drawableDocument.setBounds(indentLeft, 0, indentLeft + realWidth, height);
        drawableDocument.draw(canvas);
        indentLeft += realWidth;
        realWidth = (int) (width * zipProportion + 1);
        drawableZip.setBounds(indentLeft, 0, indentLeft + realWidth, height);
        drawableZip.draw(canvas);
        indentLeft += realWidth;
        realWidth = (int) (width * apkProportion + 1);
        drawableApk.setBounds(indentLeft, 0, indentLeft + realWidth, height);
        drawableApk.draw(canvas);
        indentLeft += realWidth;
        realWidth = (int) (width * imageProportion + 1);
        drawableImage.setBounds(indentLeft, 0, indentLeft + realWidth, height);
        drawableImage.draw(canvas);
        indentLeft += realWidth;
        realWidth = (int) (width * otherProportion + 1);
        drawableOther.setBounds(indentLeft, 0, indentLeft + realWidth, height);
        drawableOther.draw(canvas);
        // The mask is drawn last, over the full width, so it sits on top of every segment.
        drawableMask.setBounds(0, 0, width, height);
        drawableMask.draw(canvas);
    }

    /**
     * Expects at least eight values: indices 0 to 6 are the sizes for audio, video, document, zip,
     * apk, image and other, and index 7 is the total they are divided by. Casting the numerator to
     * float makes the division floating point, so 250 over 1000 gives 0.25 rather than 0.
     */
    public void setBar(Long[] list) {
        audioProportion = ((float) list[0]) / list[7];
        videoProportion = ((float) list[1]) / list[7];
        documentProportion = ((float) list[2]) / list[7];
        zipProportion = ((float) list[3]) / list[7];
        apkProportion = ((float) list[4]) / list[7];
        imageProportion = ((float) list[5]) / list[7];
        otherProportion = ((float) list[6]) / list[7];
        // postInvalidate schedules the redraw through the view's message queue, so setBar may be
        // called from a worker thread.
        postInvalidate();
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }
}
