/*
 * Draws a small cleaning indicator built from one inflated layout: a pointer image that can spin,
 * a warning image picked from a percentage, and a text label.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;

public class CleanView extends LinearLayout {
    private Context mContext;
    /**
     * The inflated layout is added at 80 by 80, which addView takes as pixels; getmWidth and
     * getmHeight report the same values.
     */
    private int width = 80, height = 80;
    private ImageView pointerImage, warmImage;
    private TextView textView;
    private Animation anim;

    public CleanView(Context context) {
        super(context);
        mContext = context;
        addView(inflate(mContext, R.layout.file_manager_desktop_clean_view, null), width, height);
        pointerImage = (ImageView) findViewById(R.id.FileManager_Desktop_CleanView_Pointer);
        warmImage = (ImageView) findViewById(R.id.FileManager_Desktop_CleanView_Warming);
        textView = (TextView) findViewById(R.id.FileManager_Desktop_CleanView_TextView);
        anim = AnimationUtils
                .loadAnimation(mContext, R.anim.loading_rotate);

        // A linear interpolator makes the rotation run at a constant speed instead of easing at
        // each cycle.
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
    }

    /**
     * 启动动画
     */
    public final void startAnim() {
        if (pointerImage != null && anim != null) {
            pointerImage.startAnimation(anim);
        }
    }

    public int getmWidth() {
        return width;
    }

    public int getmHeight() {
        return height;
    }

    /**
     * 取消动画
     */
    public final void cancelAnim() {
        // Stops the spin that startAnim began.
        pointerImage.clearAnimation();

    }

    /**
     * 设置显示的文本
     *
     * @param text
     */
    public final void setText(String text) {
        textView.setText(text);
    }

    /**
     * 设置显示的级别
     *
     * @param percent 百分比
     */
    public void setWarmLevel(int percent) {
        // The comparisons are strict: 81 and above is serious, 51 to 80 is bad, and 50 or less,
        // including negative input, is safe. For example, 80 shows the bad image and 81 the
        // serious one.
        if (percent > 80) {
            warmImage.setImageResource(R.drawable.fill_manager_clean_view_warning_serious);
        } else if (percent > 50) {
            warmImage.setImageResource(R.drawable.fill_manager_clean_view_warning_bad);
        } else {
            warmImage.setImageResource(R.drawable.fill_manager_clean_view_warning_safe);
        }
    }

}
