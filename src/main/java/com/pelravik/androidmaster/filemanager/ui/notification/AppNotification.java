/*
 * Builds status-bar notifications with NotificationCompat. showUpApk and showADS post their
 * notifications at once, and both use R.drawable.icon as the notification id, so each call
 * replaces whatever either method last posted. The two newProgressNotify overloads only return a
 * configured builder. The first resolves resource ids into a bitmap, a ticker string and a
 * PendingIntent, then hands them to the second; the caller must post the result itself.
 */
package com.pelravik.androidmaster.filemanager.ui.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.support.v4.app.NotificationCompat;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.ADSInfo;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.recommend.BoutiqueNotificationUpdateActivity;

public class AppNotification {
    /**
     * 提示更新
     *
     * @param context    上下文
     * @param title      软件名称
     * @param content    下载信息
     * @param updateUrl  下载地址
     */
    public static void showUpApk(Context context, String title, String content, String updateUrl) {
        // Html.fromHtml turns markup in content into styled text, so content may carry tags such
        // as bold.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(content));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        // NEW_TASK is needed because the activity is launched from a notification, outside any
        // existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent that matches this request code and
        // intent has its extras replaced rather than a second one being created.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, R.drawable.icon, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing the same id replaces the previous notification instead of stacking a new one.
        mgr.notify(R.drawable.icon, mBuilder.build());
    }

    /**
     * 广告
     *
     * @param context
     * @param aDSInfo
     */
    public static void showADS(Context context, Bitmap defaDrawable, ADSInfo aDSInfo) {
        // With a null aDSInfo nothing is posted.
        if (aDSInfo != null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon)
                    .setContentTitle(aDSInfo.getTitle())
                    .setContentText(aDSInfo.getContent())
                    .setLargeIcon(defaDrawable);
            // Creates an explicit intent for an Activity in your app
            Intent notifyIntent = new Intent(context, BoutiqueNotificationUpdateActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code matches showUpApk's, but the intents differ, so they yield separate
            // PendingIntents.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, R.drawable.icon, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.notify(R.drawable.icon, mBuilder.build());
        }
    }

    /**
     * 新建一个拉取查杀的通知栏
     *
     * @param ContentTitle 通知上方的名称 比如Amigo安全管家 abcd.apk
     * @param ContentText  通知下面的描述 比如 正在扫描或正在安装等
     * @param ContentInfo  通知最右侧的信息 比如 0% 20%
     * @param smallIcon    通知的小图标 比如当前的安全图标，不是android图标
     * @param TickerId     通知栏下拉后的文字id
     * @param LargeIcon    通知最左侧的图标
     * @param intent       Intent启动的意图
     * @return
     */
    public static NotificationCompat.Builder newProgressNotify(Context ctx, String ContentTitle, String ContentText, String ContentInfo, int smallIcon, int TickerId, int LargeIcon, Intent intent) {
        // The PendingIntent is created from the application instance rather than ctx. Its request
        // code is 0, so repeated calls with an equal intent share one PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(MyApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // LargeIcon is a drawable resource id that is decoded into the Bitmap the other overload
        // expects.
        Bitmap BitLarge = BitmapFactory.decodeResource(ctx.getResources(), LargeIcon);
        String StrTicker = ctx.getResources().getString(TickerId);
        return newProgressNotify(ctx, ContentTitle, ContentText, ContentInfo, smallIcon, StrTicker, BitLarge, resultPendingIntent);
    }

    /**
     * 新建一个拉取查杀的通知栏
     *
     * @param ContentTitle 通知上方的名称 比如Amigo安全管家 abcd.apk
     * @param ContentText  通知下面的描述 比如 正在扫描或正在安装等
     * @param ContentInfo  通知最右侧的信息 比如 0% 20%
     * @param smallIcon    通知的小图标 比如当前的安全图标，不是android图标
     * @param Ticker       通知栏下拉后的文字
     * @param LargeIcon    通知最左侧的图标
     * @param pi           PendingIntent启动的意图
     * @return
     */
    public static NotificationCompat.Builder newProgressNotify(Context ctx, String ContentTitle, String ContentText, String ContentInfo, int smallIcon, String Ticker, Bitmap LargeIcon, PendingIntent pi) {
        // The builder is returned without being posted. A caller can change ContentInfo, for
        // example from 0% to 20%, and notify again with its own id to update the progress shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setContentTitle(ContentTitle)
                .setWhen(System.currentTimeMillis())
                .setContentText(ContentText)
                .setContentInfo(ContentInfo)
                .setSmallIcon(smallIcon)
                .setContentIntent(pi)
                .setLargeIcon(LargeIcon)
                .setTicker(Ticker);
        return mBuilder;
    }

}
