/*
 * Hosts the category screens as activities embedded in one ActivityGroup and publishes the running
 * group through a static field, so that child screens can swap the displayed view. onCreate stores
 * the instance before opening CategoryActivity, because the static helpers all go through group.
 * Back and menu keys are forwarded to whichever embedded activity is current.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

/**
 * 此类继承自ActivityGroup,通过它可以在GroupTab中嵌套显示多个Activity
 *
 */
@SuppressWarnings("deprecation")
public class CategoryGroupTab extends ActivityGroup {

    /**
     * Set only in onCreate, so it holds the most recently created group.
     */
    public static CategoryGroupTab group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = this;
        openDefaultCategoryView();
    }

    /**
     * 打开默认的分类视图
     */
    public static void openDefaultCategoryView() {
        Intent intent = new Intent();
        // 通过intent指定即将启动的类，并在CategoryTab中显示
        intent.setClass(group, CategoryActivity.class);
        Window window = group.getLocalActivityManager().startActivity("CategoryActivity",
                intent);
        group.setContentView(window.getDecorView());
    }

    /**
     * 当文件布局改变时调用此方法
     */
    public static void refresh() {
        ((ChildActivity) group.getLocalActivityManager().getCurrentActivity()).refresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 任务下面为Activity处理事件，因为当文件状态改变时为相应的Activity刷新
        // 但ActivityGroup已经处理退回键事件，为了将事件交给显示的Activity，这里分别处理菜单键和退回键事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the current child and is consumed, so the child decides what back does
            // and the group's own back handling never runs.
            group.getLocalActivityManager().getCurrentActivity().onKeyDown(keyCode, event);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu opens the child's options menu and then still falls through to the default
            // handling.
            group.getLocalActivityManager().getCurrentActivity().openOptionsMenu();
        }
        return super.onKeyDown(keyCode, event);
    }

}
