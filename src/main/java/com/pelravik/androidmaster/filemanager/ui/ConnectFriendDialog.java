/*
 * Offers two ways to link with another device over Wi-Fi: start a hotspot, or scan for nearby
 * networks and join one picked from a list. The constructor registers a Wi-Fi receiver on
 * TabsActivity.s_tabsActivity. onDismiss unregisters it unless the user chose to join as a client,
 * which isClientJoin tracks. Searching starts a background thread that triggers one scan and then,
 * every two seconds while the dialog shows, posts the latest results to myHandler, which swaps
 * them into ScanAdapter. The hotspot start and the network join each run on their own thread, and
 * the dialog dismisses itself without waiting for them.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.send.MyWifiManager;

import java.util.ArrayList;
import java.util.List;

public class ConnectFriendDialog extends Dialog implements View.OnClickListener,
        DialogInterface.OnDismissListener {

    private View closeBtn, diagramImage;
    private Button createConnectionBtn, searchJoinBtn;
    private View promptText;
    private ImageView progressImage;
    private ListView listview;
    private ImageView progressImageView;
    private TextView searchingText;
    /**
     * Replaced as a whole by ScanAdapter.updateList. The item click reads from this same list, so
     * a tapped position maps to the row the adapter drew.
     */
    List<ScanResult> resultList = new ArrayList<ScanResult>();
    private ScanAdapter adapter;
    /**
     * Starts false. A list tap sets it true and the hotspot button sets it false, each just before
     * dismiss, and onDismiss reads it.
     */
    private boolean isClientJoin = false;
    private MyWifiManager myWifiManager;
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);

    /**
     * The handler is created on the thread that builds the dialog. The scan thread posts each list
     * to it so the adapter's data is replaced and refreshed on that thread and not the background
     * one.
     */
    public Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The scan thread always sends a List of ScanResult, which is empty when nothing was
            // found, so the cast holds and the row count drops to zero instead of failing.
            adapter.updateList((List<ScanResult>) msg.obj);
            adapter.notifyDataSetChanged();
            Log.i("test", "更新列表");
        }
    };

    public ConnectFriendDialog(Context context) {
        super(context, R.style.Dialog);
        View layout = inflater.inflate(R.layout.file_manager_connect_friend_dialog, null);
        setContentView(layout);
        closeBtn = findViewById(R.id.FileManager_ConnectDialog_Close);
        diagramImage = findViewById(R.id.FileManager_ConnectDialog_Diagram);
        createConnectionBtn = (Button) layout
                .findViewById(R.id.FileManager_ConnectDialog_Create_Connection_Btn);
        searchJoinBtn = (Button) layout
                .findViewById(R.id.FileManager_ConnectDialog_Search_Join_Btn);
        promptText = layout.findViewById(R.id.FileManager_ConnectDialog_PromptText);
        progressImage = (ImageView) layout.findViewById(R.id.FileManager_ConnectDialog_Progress);
        listview = (ListView) layout.findViewById(R.id.FileManager_ConnectDialog_ListView);
        // This looks up the same id as progressImage, so both fields refer to one view.
        progressImageView = (ImageView) layout.findViewById(R.id.FileManager_ConnectDialog_Progress);
        searchingText = (TextView) layout.findViewById(R.id.FileManager_ConnectDialog_Searching_Text);
        closeBtn.setOnClickListener(this);
        createConnectionBtn.setOnClickListener(this);
        searchJoinBtn.setOnClickListener(this);

        myWifiManager = MyWifiManager.getInstance();

        adapter = new ScanAdapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 创建连接到wifi
                isClientJoin = true;
                // isClientJoin is set before the dismiss below, so onDismiss keeps the receiver
                // registered for the join.
                final ScanResult result = resultList.get(position);
                new Thread() {
                    public void run() {
                        // The join runs off the UI thread, and the SSID read afterwards is only
                        // logged.
                        myWifiManager.addIntoNetWork(result);
                        String SSID = myWifiManager.getWifiManager().getConnectionInfo()
                                .getSSID();
                        Log.i("test", "已经加入局域网,SSID为" + SSID);

                    }
                }.start();

                // Dismisses at once; the join thread keeps running after the dialog is gone.
                dismiss();
            }
        });
        // Uses TabsActivity's static instance, which must already exist when the dialog is built.
        myWifiManager.registerWifiReceiver(TabsActivity.s_tabsActivity);
        setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.FileManager_ConnectDialog_Close:
                this.dismiss();

                break;
            case R.id.FileManager_ConnectDialog_Create_Connection_Btn:
                // 开启wifi热点
                isClientJoin = false;
                new Thread() {
                    public void run() {
                        // isClientJoin is false here, so dismissing unregisters the receiver.
                        myWifiManager.startWifiAp();

                    }
                }.start();
                this.dismiss();
                break;
            case R.id.FileManager_ConnectDialog_Search_Join_Btn:
                // Hides the intro views and shows the result list, the spinner and the searching
                // text in their place.
                searchJoinBtn.setVisibility(View.GONE);
                diagramImage.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);

                listview.setVisibility(View.VISIBLE);
                progressImageView.setVisibility(View.VISIBLE);
                searchingText.setVisibility(View.VISIBLE);
                // 启动进度条动画
                Animation animation = AnimationUtils
                        .loadAnimation(getContext(), R.anim.loading_rotate);
                LinearInterpolator lin = new LinearInterpolator();
                animation.setInterpolator(lin);
                progressImage.setVisibility(View.VISIBLE);
                progressImage.startAnimation(animation);
                // 更新列表
                new Thread() {
                    public void run() {
                        // 开始扫描wifi
                        myWifiManager.search();
                        // The loop ends within one two-second sleep after the dialog is dismissed,
                        // so polling stops with the dialog.
                        while (isShowing()) {
                            List<ScanResult> list = myWifiManager.getScanResults();
                            // 如果扫描结果为null或为空,就清空列表
                            if (list != null && list.size() > 0) {
                                // Posting through myHandler hands the list to the thread that
                                // created the handler; the adapter is never touched from this
                                // thread.
                                myHandler.obtainMessage(0, list).sendToTarget();
                            } else {
                                Log.i("test", "列表为null或者列表中没有匹配数据");
                                // An empty list is sent rather than null, so handleMessage can
                                // always call size on it and the list clears.
                                myHandler.obtainMessage(0, new ArrayList<ScanResult>()).sendToTarget();
                            }

                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged, and the loop keeps polling while
                                // the dialog shows.
                                e.printStackTrace();
                            }
                        }

                    }
                }.start();
                break;

            default:
                break;
        }

    }

    class ScanAdapter extends BaseAdapter {

        /**
         * 更新列表数据
         *
         * @param list
         */
        void updateList(List<ScanResult> list) {
            resultList = list;

        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position and not the ScanResult; the item click takes the result from
            // resultList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused through convertView, but their child views are
            // looked up again on every call.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.file_manager_connect_friend_dialog_item, null);
            }
            TextView numberText = (TextView) convertView
                    .findViewById(R.id.FileManager_Connect_Friend_Dialog_Item_Number);
            TextView nameText = (TextView) convertView
                    .findViewById(R.id.FileManager_Connect_Friend_Dialog_Item_Name);

            // Numbers start at one: position 0 shows 1 and position 4 shows 5.
            StringBuilder sb = new StringBuilder(String.valueOf(position + 1));
            numberText.setText(sb.toString());
            ScanResult result = resultList.get(position);
            nameText.setText(myWifiManager.getResultName(result));
            return convertView;
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // 若不是作为客户端加入，则注销广播接收器
        if (!isClientJoin) {
            myWifiManager.unregisterWifiReceiver(TabsActivity.s_tabsActivity);
        }

    }

}
