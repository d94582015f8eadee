/*
 * Category home screen of the file manager: shows how many files each category holds and opens the
 * matching screen when a category is tapped. onCreate wires the click targets, decides whether the
 * recommend entry is shown, hands the handler to TabsActivity and starts an SD scan if the saved
 * loading-finished flag is false. The scan reports back through the handler, and
 * FINISH_UPDATE_INFORMATION reloads the counts from the database into the static informationList
 * before redrawing the six counters. Taps and OPEN_CATEGORY_CONTENT messages set selectType, and
 * openDetailView then either starts a separate activity or swaps the content of
 * CategoryGroupTab.group. selectType is saved with the instance state so the same screen is
 * reopened after a restore.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.ads.FeedBackDialog;
import com.pelravik.androidmaster.ads.UpdateManually;
import com.pelravik.androidmaster.apps.AppMainActivity;
import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.recommend.BoutiqueNotificationUpdateActivity;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.Util;

public class CategoryActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes read by handler.handleMessage, both for messages posted from inside this class
     * and for messages that arrive through the handler given to TabsActivity.
     */
    public static final int ON_RESTORE_CATEGORY_ACTIVITY = 1;
    public static final int UPDATE_INFORMATION = 0;
    public static final int FINISH_UPDATE_INFORMATION = 2;
    public static final int OPEN_CATEGORY_CONTENT = 3;


    /**
     * Category code that drives openDetailView: 0 audio, 1 video, 2 or 7 image, 3 document, 4 zip,
     * 5 apk, 6 favourites, 8 apps, 9 safe box, 10 search, 11 quick-send chooser, 12 recommend.
     * These codes are not the row indexes of informationList.
     */
    int selectType = 0;

    private EditText searchBtn;

    /**
     * Column 0 of each row is shown as a count, in the row order audio, video, document, zip, apk,
     * image used by setCategoryInformation. The array is replaced by the database result on each
     * FINISH_UPDATE_INFORMATION, so its length is not fixed at six.
     */
    public static long[][] informationList = new long[6][2];

    private Intent intent;
    private FillCategoryData fillCategoryData;

    private TextView imageTextView;
    private TextView audioTextView;
    private TextView videoTextView;
    private TextView documentTextView;
    private TextView zipTextView;
    private TextView apkTextView;
    private ProgressDialog refreshProgress;
    /**
     * Recommend entry; it starts hidden and is made visible only once more than
     * RECOMMEND_SHOW_TIME has passed since the first recorded launch.
     */
    private View recommend;
    /**
     * 推荐页显示时间，2周。
     */
    private static final long RECOMMEND_SHOW_TIME = 1000L * 60 * 60 * 24 * 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_manager_category_activity);

        findViewById(R.id.FileManager_Category_Image).setOnClickListener(this);
        findViewById(R.id.FileManager_Category_Audio).setOnClickListener(this);
        findViewById(R.id.FileManager_Category_Video).setOnClickListener(this);
        findViewById(R.id.FileManager_Category_SafeBox).setOnClickListener(this);

        recommend = ((LinearLayout) findViewById(R.id.FileManager_Category_recommend));
        // INVISIBLE rather than GONE, so the entry keeps its place in the layout while hidden.
        recommend.setVisibility(View.INVISIBLE);

        // -1 means no time was stored yet: the first launch records the current time and keeps the
        // entry hidden. Later launches compare against it, so a time stored 15 days earlier shows
        // the entry, while exactly 14 days does not, because the test is strictly greater.
        long recommendTime = SharedPreferenceUtil.getRecommendShowTime(-1);
        if (recommendTime == -1)
        {
            SharedPreferenceUtil.saveRecommendShowTime(System.currentTimeMillis());
        } else
        {
            long currentTimeMillis = System.currentTimeMillis();
            if ((currentTimeMillis - recommendTime) > RECOMMEND_SHOW_TIME)
            {
                recommend.setVisibility(View.VISIBLE);
            }
        }


        findViewById(R.id.FileManager_Category_Document).setOnClickListener(this);
        findViewById(R.id.FileManager_Category_Zip).setOnClickListener(this);
        findViewById(R.id.FileManager_Category_Apk).setOnClickListener(this);
        findViewById(R.id.FileManager_Category_QuickSend).setOnClickListener(this);
        findViewById(R.id.FileManager_Category_Ad).setOnClickListener(this);

        searchBtn = (EditText) findViewById(R.id.SearchActivity_EditText);
        // Not focusable, so a tap delivers onClick and opens search instead of bringing up the
        // keyboard in this field.
        searchBtn.setFocusable(false);
        searchBtn.setOnClickListener(this);
        recommend.setOnClickListener(this);



        audioTextView = (TextView) findViewById(R.id.FileManager_Category_Audio_Number);
        videoTextView = (TextView) findViewById(R.id.FileManager_Category_Video_Number);
        imageTextView = (TextView) findViewById(R.id.FileManager_Category_Image_Number);
        documentTextView = (TextView) findViewById(R.id.FileManager_Category_Document_Number);
        zipTextView = (TextView) findViewById(R.id.FileManager_Category_Zip_Number);
        apkTextView = (TextView) findViewById(R.id.FileManager_Category_Apk_Number);

        // Gives the handler to TabsActivity so messages sent from there reach handleMessage below.
        TabsActivity.setCategoryActivityHandler(handler);

        // 首次进入，SD数据未加载，开始扫描。
        if (!SharedPreferenceUtil.getVeextrasIsCategoryDataLoadingFinished2(false)) {
            // When the flag is already true no scan runs here; onResume then shows the stored
            // counts by posting FINISH_UPDATE_INFORMATION.
            loadSDdata();
        }


    }

    /**
     * Called from onCreate and from the refresh menu item. It is the only place fillCategoryData
     * is assigned, so the refresh dialog's cancel can only stop a scan that was started here.
     */
    private void loadSDdata() {
        // 扫描SD卡，寻找文件。
        fillCategoryData = FillCategoryData.getInstance(getParent());
        fillCategoryData.setCategoryHandler(handler);
        fillCategoryData.setOnThreadFinishedListenter(new FillCategoryData.OnThreadFinishedListenter() {
            public void onThreadFinished() {
                // The finish callback only posts a message, so dismissing the dialog and touching
                // the views happen in handleMessage on the handler's thread.
                handler.sendEmptyMessage(FINISH_UPDATE_INFORMATION);
            }
        });
        fillCategoryData.startThread();
    }

    /**
     * Codes 8, 9, 11 and 12 start standalone activities. Codes 5, 6, 10 and 2/7 are hosted inside
     * the category tab group. Any other code, including 0, 1, 3 and 4, falls through to
     * CategoryDetailActivity.
     */
    private void openDetailView()
    {
        // 如果是选择器，则启动ChoiseActivity。
        if (selectType == 11) {
            Intent i = new Intent(CategoryActivity.this, ChoiseActivity.class);
            startActivity(i);
        }

        //如果是 搜索，则进入搜索页面
        else if (selectType == 10) {
            // The id passed to startActivity is what getCurrentId later returns, which the
            // OPEN_CATEGORY_CONTENT branch compares against.
            Intent i = new Intent();
            i.setClass(CategoryActivity.this, SearchActivity.class);
            CategoryGroupTab.group.setContentView(CategoryGroupTab.group.getLocalActivityManager()
                    .startActivity("SearchActivity", i).getDecorView());
        }
        else if (selectType == 9)
        {
            startActivity(new Intent(this, SafeBoxActivity.class));
        }
        //进入应用程序界面
        else if(selectType == 8)
        {
            startActivity(new Intent(this, AppMainActivity.class));
        }

        // 如果是APK，进入APK界面。
        else if (selectType == 5) {
            intent = new Intent();
            intent.setClass(CategoryActivity.this, CategoryApkActivity.class);
            CategoryGroupTab.group.setContentView(CategoryGroupTab.group.getLocalActivityManager()
                    .startActivity("CategoryApkActivity", intent).getDecorView());
        }
        // 如果是图片，进入图片文件夹模式。
        else if (selectType == 7 || selectType == 2) {
            // Static fields are set before the launch so CategoryImageActivity reads them when it
            // starts in folder mode.
            CategoryImageActivity.s_image_folder_mode = true;
            CategoryImageActivity.s_type = selectType;
            intent = new Intent();
            intent.setClass(CategoryActivity.this, CategoryImageActivity.class);
            CategoryGroupTab.group.setContentView(CategoryGroupTab.group.getLocalActivityManager()
                    .startActivity("CategoryImageActivity", intent).getDecorView());
        }
        else if(selectType == 12)
        {
            startActivity(new Intent(this, BoutiqueNotificationUpdateActivity.class));
        }
        // 收藏夹
        else if (selectType == 6) {
            intent = new Intent();
            intent.setClass(CategoryActivity.this, CategoryFavoriteActivity.class);
            CategoryGroupTab.group.setContentView(CategoryGroupTab.group.getLocalActivityManager()
                    .startActivity("CategoryFavoriteActivity", intent).getDecorView());
        }
        // 否则就是普通详细界面。
        else {
            // The detail screen learns which category to list only through this static field, so
            // it must be set before startActivity.
            CategoryDetailActivity.s_type = selectType;
            intent = new Intent();
            intent.setClass(CategoryActivity.this, CategoryDetailActivity.class);
            CategoryGroupTab.group.setContentView(CategoryGroupTab.group.getLocalActivityManager()
                    .startActivity("CategoryDetailActivity", intent).getDecorView());
        }
    }

    public void onClick(View v) {
        // Without external storage every tap opens NoSDCardActivity and selectType is left
        // unchanged.
        boolean hasSDStorage = Util.warnIfNoExternalStorage();
        if(!hasSDStorage)
        {
            startActivity(new Intent(this, NoSDCardActivity.class));
        } else {
            // A view id not listed here keeps the previous selectType, so openDetailView then
            // reopens the last chosen category.
            switch (v.getId()) {
                case R.id.FileManager_Category_Image:
                    selectType = 2;
                    break;
                case R.id.FileManager_Category_Audio:
                    selectType = 0;
                    break;
                case R.id.FileManager_Category_Video:
                    selectType = 1;
                    break;
                case R.id.FileManager_Category_Document:
                    selectType = 3;
                    break;
                case R.id.FileManager_Category_Zip:
                    selectType = 4;
                    break;
                case R.id.FileManager_Category_Apk:
                    selectType = 5;
                    break;
                case R.id.FileManager_Category_SafeBox:
                    selectType = 9;
                    break;
                case R.id.FileManager_Category_QuickSend:
                    selectType = 11; //传送文件的选择器。区别于普通搜索。
                    break;
                case R.id.FileManager_Category_Ad:
                    selectType = 8;
                    break;
                case R.id.FileManager_Category_recommend:
                    selectType = 12;
                    break;
                case R.id.SearchActivity_EditText:
                    selectType = 10;
                    break;
            }

            // 数据尚未加载完毕，不能打开内容界面。
            if (!SharedPreferenceUtil.getVeextrasIsCategoryDataLoadingFinished2(false)) {
                Toast.makeText(CategoryActivity.this , getString(R.string.FileManager_Category_Progress_Message), Toast.LENGTH_SHORT).show();
            } else {
                openDetailView();

            }
        }
    }

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and
     * handleMessage runs there, which the view updates below rely on.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Redraws from the current informationList without reading the database.
                case UPDATE_INFORMATION:
                    setCategoryInformation();
                    break;
                case ON_RESTORE_CATEGORY_ACTIVITY:
                    openDetailView();
                    break;
                // Dismisses the refresh dialog only if one is open, then reloads all counts from
                // DatabaseAdapter and redraws them.
                case FINISH_UPDATE_INFORMATION:
                    if(refreshProgress != null && refreshProgress.isShowing())
                    {
                        refreshProgress.dismiss();
                    }
                    DatabaseAdapter da = DatabaseAdapter.getInstance(CategoryActivity.this);
                    informationList = da.getFileManagerCategoryInfor();
                    setCategoryInformation();
                    break;
                case OPEN_CATEGORY_CONTENT:
                    // arg1 carries the category code, using the same values as selectType.
                    selectType = msg.arg1;

                    String id = CategoryGroupTab.group.getLocalActivityManager().getCurrentId();
                    // 是否是展开图片文件夹。
                    if ((selectType == 2 || selectType == 7)
                            && (id.equals("CategoryImageActivity"))) {
                        CategoryImageActivity.s_type = selectType;
                        ((CategoryImageActivity) CategoryGroupTab.group
                                .getLocalActivityManager().getCurrentActivity())
                                .onResume();
                    } else if (selectType == 7 || selectType == 2) {
                        CategoryImageActivity.s_type = selectType;
                        intent = new Intent();
                        intent.setClass(CategoryActivity.this,
                                CategoryImageActivity.class);
                        CategoryGroupTab.group.setContentView(CategoryGroupTab.group
                                .getLocalActivityManager()
                                .startActivity("CategoryImageActivity", intent)
                                .getDecorView());
                    }
                    // 是否在选择器。
                    else if (selectType == 11
                            || selectType == 9
                            || selectType == 6
                            || selectType == 5
                            || selectType == 7
                            || selectType == 2
                            || !(id.equals("CategoryDetailActivity"))) {
                        // Non-detail codes, or any code while the detail screen is not current, go
                        // through the full launch; for example code 3 while search is showing
                        // starts CategoryDetailActivity with s_type 3.
                        openDetailView();
                    }
                    // 其它则是普通的用于分类展示的详细内容。
                    else {
                        ((CategoryDetailActivity) CategoryGroupTab.group.getLocalActivityManager().getCurrentActivity())
                                .update(selectType);
                    }
                    break;
            }
        }

    };

    /**
     * Writes the counts as text in brackets, for example informationList[2][0] of 12 shows "(12)"
     * on the document counter. An array with fewer than six rows leaves every counter unchanged,
     * and column 1 is never read here.
     */
    private void setCategoryInformation() {
        if (informationList.length >= 6) {
            audioTextView.setText("(" + informationList[0][0] + ")");
            videoTextView.setText("(" + informationList[1][0] + ")");
            documentTextView.setText("(" + informationList[2][0] + ")");
            zipTextView.setText("(" + informationList[3][0] + ")");
            apkTextView.setText("(" + informationList[4][0] + ")");
            imageTextView.setText("(" + informationList[5][0] + ")");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the data has been loaded, every return to this screen reloads the counts from the
        // database; before that, the scan's finish message does it.
        if (SharedPreferenceUtil.getVeextrasIsCategoryDataLoadingFinished2(false))
            handler.sendEmptyMessage(FINISH_UPDATE_INFORMATION);
    }

    /**
     * Item ids are offsets from Menu.FIRST, and onOptionsItemSelected dispatches on them.
     */
    private static final int MENU_REFRESH = Menu.FIRST + 1;
    private static final int MENU_SETTING = Menu.FIRST + 2;
    private static final int MENU_CHECK_UPDATE = Menu.FIRST + 3;
    private static final int MENU_SHARE = Menu.FIRST + 4;
    private static final int MENU_FEEDBACK = Menu.FIRST + 5;
    private static final int MENU_ABOUT_US = Menu.FIRST + 6;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Turns menu icons on so the setIcon calls below are shown; returning true makes the menu
        // display.
        DeviceUtils.setIconEnable(menu, true);
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.FileManager_Menu_Refresh).setIcon(
                R.drawable.file_manager_activity_menu_refresh);
        menu.add(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.FileManager_Menu_Settings).setIcon(
                R.drawable.file_manager_activity_menu_setting);
        menu.add(Menu.NONE, MENU_CHECK_UPDATE, Menu.NONE, R.string.FileManager_Menu_CheckUpdate).setIcon(
                R.drawable.file_manager_activity_menu_check_update);
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.FileManager_Menu_Share).setIcon(
                R.drawable.file_manager_activity_menu_share);
        menu.add(Menu.NONE, MENU_FEEDBACK, Menu.NONE, R.string.FileManager_Menu_Feedback).setIcon(
                R.drawable.file_manager_activity_menu_feedback);
        menu.add(Menu.NONE, MENU_ABOUT_US, Menu.NONE, getString(R.string.AboutUs)).setIcon(
                R.drawable.file_manager_activity_menu_about_us);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_REFRESH:
                // The dialog and the starts below use CategoryGroupTab.group as their context
                // instead of this activity.
                refreshProgress = new ProgressDialog(CategoryGroupTab.group);
                refreshProgress.setTitle(R.string.FileManager_Category_Progress_Title);
                refreshProgress.setMessage(getString(R.string.FileManager_Category_Progress_Message));
                refreshProgress.setIndeterminate(false);
                // Cancelling the dialog stops the running scan through ThreadCancel; a completed
                // scan dismisses it instead via FINISH_UPDATE_INFORMATION.
                refreshProgress.setCancelable(true);
                refreshProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fillCategoryData != null)
                            fillCategoryData.ThreadCancel();
                    }
                });
                refreshProgress.show();

                // The scan starts after show, so the dialog is already visible while files are
                // being found.
                loadSDdata();
                break;
            case MENU_SETTING:
                startActivity(new Intent(CategoryGroupTab.group, PrefsActivity.class));
                break;
            case MENU_ABOUT_US:
                String versionName = DeviceUtils.getVersionName(CategoryActivity.this);
                InformationDialog aboutUsDialog = new InformationDialog(CategoryGroupTab.group);
                aboutUsDialog.setTitle(getString(R.string.AboutUs));
                // The about text is a format string that takes the app version name as its
                // argument.
                aboutUsDialog.setMessage(String.format(getResources().getString(R.string.AboutUs_Str), versionName));
                aboutUsDialog.show();
                break;
            case MENU_CHECK_UPDATE:
                UpdateManually.getInstance(CategoryGroupTab.group).checkUpdate();
                break;
            case MENU_FEEDBACK:
                new FeedBackDialog(CategoryGroupTab.group).show();
                break;
            case MENU_SHARE:
                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.FileManager_Menu_Share));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.FileManager_Share));
                startActivity(Intent.createChooser(intent, this.getTitle()));
                break;
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        searchBtn.clearFocus();
    }

    private static final String EXTRA_STATE_CATEGORY = "extra.state.cate";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only selectType is kept; the screen that was open is rebuilt from it on restore.
        outState.putInt(EXTRA_STATE_CATEGORY, selectType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // getInt gives 0 when the key is absent, which maps to the audio detail screen.
        selectType = savedInstanceState.getInt(EXTRA_STATE_CATEGORY);
        // Posting the message defers openDetailView until after the restore call returns, rather
        // than opening the screen in the middle of it.
        handler.sendEmptyMessage(ON_RESTORE_CATEGORY_ACTIVITY);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is passed to TabsActivity.s_tabsActivity and always reported as handled; every
        // other key takes the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            TabsActivity.s_tabsActivity.onKeyDown(keyCode, event);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
