/*
 * Shows a dialog that collects free-text feedback and sends it from a background thread, with the
 * app version, device model, OS release and device ID appended. The reply comes back through a
 * Handler, which closes the progress dialog and shows a toast. show() builds the dialog and asks
 * for the keyboard. Submitting calls sendFeedBackMessage, whose worker thread posts exactly one
 * Message, either RESULT_ERRO or RESULT_SUCC, to handler. mProgressDialog is shared between the
 * sending method and the handler, and the handler dismisses it whatever the outcome.
 */
package com.pelravik.androidmaster.ads;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.GetResult;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FeedBackDialog {


    /**
     * Created on the first send and reused while it is still showing; the handler dismisses it for
     * any message code.
     */
    private ProgressDialog mProgressDialog;
    private Context mContext;

    /**
     * Handler message codes. A send starts as RESULT_ERRO and is switched to RESULT_SUCC only when
     * the reply parses with result 0.
     */
    private static final int RESULT_ERRO = 20141219;

    private static final int RESULT_SUCC = 20141220;

    public FeedBackDialog(Context mContext) {


        this.mContext = mContext;
    }

    public void show() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.feedback_dialog_layout, null);
        // Final so that both the submit listener and the keyboard timer task can reach the field.
        final EditText feedBack = (EditText) layout.findViewById(R.id.FeedBackDialog_EditText);
        Button visitBtn = (Button) layout.findViewById(R.id.FeedBackDialog_Button);
        // This extra button sends no text; it opens a web page through ACTION_VIEW.
        visitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://feedback-host.example:81/feedback");
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        new AlertDialog.Builder(mContext)
            .setTitle(R.string.FeedBackDialog_title)
                .setIcon(R.drawable.feedback)
            .setView(layout)
            .setPositiveButton(R.string.submit_str, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String str = feedBack.getText().toString();
                    // Empty text sends nothing: the dialog still closes, and no progress dialog
                    // appears.
                    if (!TextUtils.isEmpty(str)) {
                        sendFeedBackMessage(feedBack.getText().toString());
                    }
                }
            })
            .setNegativeButton(R.string.cancel_str, null)
            .create()
            .show();


        // Asks for the soft keyboard on the feedback field 500 ms after the dialog is shown; the
        // request runs on the Timer's own thread, and the Timer is neither kept nor cancelled.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(feedBack, 0);
            }
        }, 500);


    }


    /**
     * Gson target for the server reply: result and msg are filled from JSON keys of the same
     * names, and result 0 counts as success.
     */
    class ResultMessage {
        int result;
        String msg;
    }

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs this FeedBackDialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before the switch, so the spinner closes on any message, including an
            // unknown code.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            switch (msg.what) {
                case RESULT_ERRO:
                    Toast.makeText(mContext, R.string.FeedBackDialog_fail_Str, Toast.LENGTH_LONG).show();
                    break;
                case RESULT_SUCC:
                    ResultMessage resultMessage = (ResultMessage) msg.obj;
                    // On success the toast shows the server's msg text rather than a local string.
                    Toast.makeText(mContext, resultMessage.msg, Toast.LENGTH_LONG).show();
                    break;

            }
        }
    };


    private void sendFeedBackMessage(final String feedbackContent) {
        // Only one progress dialog shows at a time. A second send while it is showing reuses it
        // but still starts another thread.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.FeedBackDialog_waitTitle_Str),
                    mContext.getString(R.string.FeedBackDialog_waitMessage_Str));
            // Cancelable, so the user can back out; the thread keeps running, and its message
            // still arrives at the handler.
            mProgressDialog.setCancelable(true);

        }
        new Thread() {
            public void run() {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String versionName = DeviceUtils.getVersionName(mContext);
                String imeiStr = telephonyManager.getDeviceId();
                StringBuffer sb = new StringBuffer();
                // Builds one string of label:value pieces in a fixed order: the user's text first,
                // then app version, model, OS release and device ID.
                sb.append("feedback:").append(feedbackContent)
                        .append(";appver：").append(versionName)
                        .append(";model:").append(Build.MODEL)
                        .append(";os:").append(Build.VERSION.RELEASE).append("imei:").append(imeiStr);
                // Blocking network call on this worker thread. It uses the signed-in user's uid
                // and token from TabsActivity.userinfo, plus the package name and version code.
                String str = GetResult.Feedback(TabsActivity.userinfo.getUid(), TabsActivity.userinfo.getToken(), sb.toString(),
                        mContext.getPackageName(), DeviceUtils.getVersionCode(mContext));

                Message msg = handler.obtainMessage();
                // Defaults to failure, so an empty reply, a JSON parse error, a null parse or a
                // nonzero result all show the failure toast.
                msg.what = RESULT_ERRO;
                if (!TextUtil.isEmpty(str)) {
                    Gson gson = new Gson();
                    try {
                        ResultMessage resultMessage = gson.fromJson(str, ResultMessage.class);
                        if (resultMessage != null && resultMessage.result == 0) {
                            msg.what = RESULT_SUCC;
                            msg.obj = resultMessage;

                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
                // Runs exactly once per send, so the progress dialog is always dismissed.
                msg.sendToTarget();

            }
        }.start();
    }
}
