/*
 * Shows the file manager's saved favorites as a vertical list of inflated rows and rebuilds that
 * list from the database each time the activity resumes. onCreate only caches the inflater,
 * database adapter, package manager and the two layouts. getFavorite then reads the favorites,
 * gives each row an icon chosen by setItemIcon and wires its taps. A tap opens a file through
 * FileOperator or sends a folder path to TabsActivity, while a long press opens a dialog whose
 * confirm button deletes the record and calls getFavorite again. The back key and the dialog both
 * go through the static CategoryGroupTab.group, which must be set before they are used.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.util.ArrayList;

public class CategoryFavoriteActivity extends Activity {
    /**
     * Replaced as a whole by each getFavorite call, and only read there to choose which of the two
     * layouts is visible.
     */
    private ArrayList<FileItemMethod> fileList;
    private LayoutInflater inflater;
    /**
     * layout holds the favorite rows and noFilelayout is the empty-state view; after getFavorite
     * exactly one of them is visible.
     */
    private LinearLayout layout, noFilelayout;

    private DatabaseAdapter da;
    /**
     * Used by getApkIcon to read icons straight from apk files on disk.
     */
    private PackageManager mPm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileList = new ArrayList<FileItemMethod>();
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 得到数据库实例
        da = DatabaseAdapter.getInstance(this);
        mPm = getPackageManager();
        // 设置内容视图
        this.setContentView(R.layout.file_manager_category_favorite_activity);
        // 得到相应控件
        layout = (LinearLayout) findViewById(R.id.FileManager_Activity_ScrollView_Layout);
        noFilelayout = (LinearLayout) this.findViewById(R.id.FileManager_NoFileLayout);

    }

    /**
     * 获得收藏夹列表
     *
     * @return
     */
    public View getFavorite() {
        // 清空布局
        layout.removeAllViews();
        // 通知虚拟机回收
        Util.gc();
        // 从数据库得到收藏列表
        fileList = da.fetchFileMangagerFavorite();
        // 遍历收藏列表
        for (FileItemMethod item : fileList) {
            // 得到item布局
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(
                    R.layout.file_manager_list_view_item, null, false);
            // 得到item中的控件
            ImageView icon = (ImageView) itemLayout
                    .findViewById(R.id.FileManager_ListView_Item_Icon);
            // Views are looked up on the row itself and not on the activity, because every row
            // inflates the same ids.
            final TextView nameText = (TextView) itemLayout
                    .findViewById(R.id.FileManager_ListView_Item_Name);
            TextView info = (TextView) itemLayout
                    .findViewById(R.id.FileManager_ListView_Item_Info);
            CheckedTextView checkbox = (CheckedTextView) itemLayout
                    .findViewById(R.id.FileManager_ListView_Item_CheckBox);
            // 将checkbox隐藏掉
            checkbox.setVisibility(View.GONE);
            // 得到文件的相关信息
            final String path = item.path;
            // path and name are final so that the click and long-click listeners below capture
            // this iteration's values.
            final String name = item.name;
            // 设置item中的图标，文字和路径信息
            setItemIcon(icon, path);
            nameText.setText(name);
            info.setText(path);
            // 为item添加事件
            itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The type is checked when the row is tapped, not when the list is built; a
                    // path that no longer exists is not a file, so it takes the folder branch.
                    File f = new File(path);
                    // 如果是文件就执行文件操作,如果是文件夹就跳转到TabsActivity
                    if (f.isFile()) {
                        FileOperator.performFileOperation(f, CategoryFavoriteActivity.this);
                    } else {
                        Intent i = new Intent(CategoryFavoriteActivity.this,
                                TabsActivity.class);
                        // The folder path is passed under the key extra.file.manager.open.path,
                        // and the receiving screen must read that same key.
                        i.putExtra("extra.file.manager.open.path", path);
                        startActivity(i);
                    }
                }

            });
            // 添加长按事件
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    ask4DeleteFavorite(name, path);
                    // Returning true consumes the long press, so the row's normal click does not
                    // also fire.
                    return true;
                }

            });
            // 添加到收藏列表布局视图中
            layout.addView(itemLayout);
        }

        // Visibility follows the list just read, so deleting the last favorite through the dialog
        // switches to the empty-state layout.
        if (fileList.size() > 0) {
            // 如果包含收藏信息就显示层布局
            noFilelayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        } else {
            // 反之相反
            noFilelayout.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        }
        // The returned view is the same layout field that is already part of this activity's
        // content view.
        return layout;
    }

    /**
     * 设置相关图标
     *
     * @param imageView,设置图标的组件
     * @param path，文件路径
     */
    private void setItemIcon(ImageView imageView, String path) {
        // The tests run in order and the first match wins, so a directory always gets the folder
        // icon whatever its name. A path that matches no test gets the generic file icon.
        // isDirectory is false for a missing path, so such a path falls through to the later
        // tests.
        File file = new File(path);
        if (file.isDirectory()) {
            imageView.setImageResource(R.drawable.file_manager_icon_folder);
        } else if (FileOperator.isAudioFile(path)) {
            imageView.setImageResource(R.drawable.file_manager_icon_audio);
        } else if (FileOperator.isImageFile(path)) {
            imageView.setImageResource(R.drawable.file_manager_icon_image);
        } else if (FileOperator.isPdfFile(path)) {
            imageView.setImageResource(R.drawable.file_manager_icon_pdf);
        } else if (FileOperator.isZipFile(path)) {
            imageView.setImageResource(R.drawable.file_manager_icon_zip);
        } else if (FileOperator.isWordFile(path)) {
            imageView.setImageResource(R.drawable.file_manager_icon_doc);
        } else if (FileOperator.isPowerPointFile(path)) {
            imageView.setImageResource(R.drawable.file_manager_icon_ppt);
        } else if (FileOperator.isExcelFile(path)) {
            imageView.setImageResource(R.drawable.file_manager_icon_xls);
        } else if (FileOperator.isApkPackage(path)) {
            // An apk shows its own app icon when one can be read, and a null result falls back to
            // the bundled apk drawable.
            Drawable icon = getApkIcon(path);
            // 如果为null就显示默认图标
            if (icon != null) {
                imageView.setImageDrawable(icon);
            } else {
                imageView.setImageResource(R.drawable.file_manager_icon_apk);
            }
        } else if (FileOperator.isVideoFile(path)) {
            imageView.setImageResource(R.drawable.file_manager_icon_video);
        } else {
            imageView.setImageResource(R.drawable.file_manager_icon_file);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here means any change made to the stored favorites while this activity was
        // not in front shows up when it returns.
        getFavorite();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 点击返回就跳回到分类列表，同时也将点击的view设置为当前显示的视图
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("test", "onKeyDown");
            Intent intent = new Intent(this, CategoryActivity.class);
            // Starting CategoryActivity under the id CategoryActivity in the group's
            // LocalActivityManager, then setting its decor view as the group's content, swaps this
            // screen out in place. CategoryGroupTab.openDefaultCategoryView uses the same id.
            Window window = CategoryGroupTab.group.getLocalActivityManager()
                    .startActivity("CategoryActivity", intent);
            View v = window.getDecorView();
            CategoryGroupTab.group.setContentView(v);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 询问是否删除收藏记录
     *
     * @param name
     * @param path
     */
    public void ask4DeleteFavorite(final String name, final String path) {
        // 得到CategoryGroupTab,因为CategoryFavoriteActivity是其中的子Activity
        ActivityGroup group = CategoryGroupTab.group;
        // 弹出对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(group);
        // The dialog is built on the group activity as its context, because this activity runs
        // embedded inside it. The favorite's name becomes the title.
        builder.setMessage(getString(R.string.FileManager_LongClick_ConfirmDelete_Favorite));
        builder.setPositiveButton(getString(R.string.Dialog_Confirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is keyed by path. Afterwards the whole list is rebuilt from the
                        // database rather than only the one row being removed, so the view mirrors
                        // the stored records.
                        da.delectFileManagerFavorite(path);
                        getFavorite();
                    }

                });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(getString(R.string.Dialog_Cancel), null);
        builder.setTitle(name);
        builder.create();
        builder.show();
    }

    public Drawable getApkIcon(String path) {

        Drawable icon = null;
        try {
            // getPackageArchiveInfo parses the apk at path without installing it. It returns null
            // when the file cannot be parsed, and the NullPointerException that follows is caught
            // below.
            PackageInfo pi = mPm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (Build.VERSION.SDK_INT >= 8) {
                // Pointing both source directories at the archive path lets loadIcon read the icon
                // from that file.
                pi.applicationInfo.sourceDir = path;
                pi.applicationInfo.publicSourceDir = path;
                icon = pi.applicationInfo.loadIcon(mPm);
            } else {
                icon = mPm.getApplicationIcon(pi.applicationInfo);
            }
        } catch (Exception e) {
            // Any failure yields the system's default activity icon, so the catch path always
            // returns a drawable.
            icon = mPm.getDefaultActivityIcon();
        }
        return icon;
    }

}
