/*
 * Reads and writes the system screen-off timeout, which Android keeps in milliseconds while both
 * methods take or return whole seconds.
 */
package com.pelravik.androidmaster.batterymanager.methods;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

/**
 * 功能说明：设置锁屏等待时间 <br>
 */
public class ScreenWaitingSetting
{

  private static final String TAG = "ScreenWaitingSetting  --";

  /**
   * 方法说明：设置锁屏等待时间 <br>
   *
   * @param activity
   * @param aTimer           时间长度（秒）
   * @return 是否设置成功
   */
  public static boolean setScreenTimeOut(Activity activity, int aTimer)
  {
    // Seconds become milliseconds here: 30 becomes 30000. aTimer must stay at or below 2147483 for
    // the product to fit in an int.
    return Settings.System.putInt(
        activity.getContentResolver(),
        Settings.System.SCREEN_OFF_TIMEOUT,
        aTimer * 1000);
  }


  /**
   * 方法说明：获取屏幕锁屏等待时间 <br>
   *
   * @param aContentResolver
   * @return 返回锁屏时间（秒）
   */
  public static int getScreenTimeOut(ContentResolver aContentResolver)
  {

    int timer = 0;

    try {
      // If the setting is missing, the exception is logged and timer stays 0, so the method
      // returns 0.
      timer = Settings.System.getInt(aContentResolver, Settings.System.SCREEN_OFF_TIMEOUT);
    } catch (Settings.SettingNotFoundException e) {
      Log.e(TAG, e.toString());
    }
	// Integer division drops the remainder, so 15500 ms gives 15.
	timer =timer/1000;
    System.out.println(TAG + timer);
    return timer;
  }
}
