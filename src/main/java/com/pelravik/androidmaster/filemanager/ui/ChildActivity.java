package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;

/**
 * 适用于CategoryGroupTab下的子Activity继承
 *
 */
public abstract class ChildActivity extends Activity {
    /**
     * 获取数据进行显示
     */
    public abstract void refresh();
}
