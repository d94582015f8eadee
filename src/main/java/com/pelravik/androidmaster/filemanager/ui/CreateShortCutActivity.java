/*
 * Makes a home-screen shortcut that opens DesktopCleanActivity, in two ways.
 * createOneKeyCleanShortCut broadcasts a launcher install-shortcut request directly. onCreate
 * answers a launcher's CREATE_SHORTCUT request by returning the shortcut data as its result and
 * then closes without showing anything. Both paths use the same name string and icon resource.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.pelravik.androidmaster.filemanager.R;

public class CreateShortCutActivity extends Activity {
    /**
     * 创建一键清理快捷方式
     */
    public static void createOneKeyCleanShortCut(Context context) {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getString(R.string.ClearCache_onekeyClear_Str));
        // A duplicate extra of false asks the launcher not to add a second copy when this shortcut
        // already exists.
        shortcut.putExtra("duplicate", false); // 不允许重复创建

        ComponentName comp = new ComponentName(context.getPackageName(), DesktopCleanActivity.class.getName());
        // The shortcut launches an ACTION_VIEW intent aimed explicitly at DesktopCleanActivity by
        // package and class name.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_VIEW).setComponent(comp));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context,
                R.drawable.fill_manager_one_key_clean_icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        context.sendBroadcast(shortcut);
    }

    public static void createFileManagerShortCut(Context context) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 发快捷方式
        String action = getIntent().getAction();
        if ("android.intent.action.CREATE_SHORTCUT".equals(action)) {
            Intent intent = new Intent();
            // 快捷方式名称
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getString(R.string.ClearCache_onekeyClear_Str));
            Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
                    R.drawable.fill_manager_one_key_clean_icon);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon); // 快捷方式图标
            Intent it = new Intent(this, DesktopCleanActivity.class);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, it);

            // A result is set only for the CREATE_SHORTCUT action; any other launch finishes with
            // no result set.
            setResult(RESULT_OK, intent);
        }
        // 结束，这个activty没有UI显示
        finish();

    }

}
