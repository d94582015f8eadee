/*
 * Asks the server on a background thread whether a newer version of this app exists, and reports
 * the outcome on the main thread. No update or an error gives a toast; an available update gives a
 * dialog with the update notes, whose submit button opens the download URL. checkUpdate sends
 * exactly one message to AdHandler, which is bound to the main looper, so toasts and dialogs run
 * there. getInstance returns a new object on every call, and the static um field is never set
 * here.
 */
package com.pelravik.androidmaster.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.GetResult;
import com.pelravik.androidmaster.filemanager.methods.UpdateMessage;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.DeviceUtils;

public class UpdateManually {
    /**
     * Installed version code, read once at construction and sent to the server for comparison.
     */
    private int version;
    private Context mContext;
    public static UpdateManually um;

    AdHandler mHandler;

    private UpdateManually(Context context) {
        mContext = context;
        version = DeviceUtils.getVersionCode(mContext);
        // Bound to the main looper explicitly, so the object can be built on a thread that has no
        // looper.
        mHandler = new AdHandler(Looper.getMainLooper());

    }

    public static UpdateManually getInstance(Context context) {
        return new UpdateManually(context);
    }

    public void checkUpdate() {
        new Thread(new Runnable() {
            public void run() {
                // Starts as UP_ERRO; when no user is signed in, the request is skipped and this
                // error message is sent unchanged.
                Message msg = mHandler.obtainMessage(UP_ERRO);
                if (TabsActivity.userinfo != null) {
                    String str = GetResult.CheckUpdate(TabsActivity.userinfo.getUid(), TabsActivity.userinfo.getToken(), mContext.getPackageName(), version);
                    if(!TextUtils.isEmpty(str)){
                        Gson gson = new Gson();
                        UpdateMessage updateMessage = null;
                        try {
                            updateMessage = gson.fromJson(str,UpdateMessage.class);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                        // obj is set before the branch, but only the UP_INFO case reads it.
                        msg.obj = updateMessage;
                        if(updateMessage==null){
                            msg.what= UP_ERRO;
                        }else if(updateMessage.result==1){
                            msg.what= NO_UP;
                        }else{
                            msg.what= UP_INFO;

                        }
                    }else{
                        msg.what= UP_ERRO;

                    }
                }
                msg.sendToTarget();
            }
        }).start();
    }


    /**
     * Message codes used only within this class and compared only for equality.
     */
    private static final int NO_UP = 2014121901;
    private static final int UP_ERRO = 2014121902;
    private static final int UP_INFO = 2014121903;


    class AdHandler extends Handler {

        AdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case NO_UP:
                    Toast.makeText(mContext.getApplicationContext(), R.string.Manually_UpdateError1_str, Toast.LENGTH_SHORT)
                            .show();
                    break;

                case UP_ERRO:
                    Toast.makeText(mContext.getApplicationContext(), R.string.Manually_UpdateError2_str, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case UP_INFO:
                     // desc is rendered as HTML. The dialog is built on mContext, so mContext must
                     // be an Activity context.
                     UpdateMessage updateMessage = (UpdateMessage) msg.obj;
                    String desc = updateMessage.desc;
                    final String downUrl = updateMessage.url;
                    new AlertDialog.Builder(mContext).setTitle(R.string.Manually_Updatetitle_str).setMessage(Html.fromHtml(desc))
                            .setNegativeButton(R.string.cancel_str, null)
                            .setPositiveButton(R.string.submit_str, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    // The intent carries only the server URL and no type, so the
                                    // system picks a handler from the URI alone.
                                    Uri content_url = Uri.parse(downUrl);
                                    intent.setData(content_url);
                                    mContext.startActivity(intent);

                                }
                            })
                            .show();
                    break;

                default:
                    break;

            }
        }
    }
}
