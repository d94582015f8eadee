/*
 * Gathers device and app details once into a process-wide singleton with public string fields. It
 * also detects the network type and sets a matching HTTP proxy on an Apache HttpClient.
 * getInstance builds the object only on first use, so the first caller's Context is the one kept,
 * and every later caller gets the same values. checkNetType maps the active connection to a code
 * from -1 to 3. setProxy turns codes 1 and 2 into a fixed proxy on port 80 and clears the proxy
 * for any other code.
 */
package com.pelravik.androidmaster.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelravik.androidmaster.utils.DeviceUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public class PhoneInfo {
    private Context mContext;

    /**
     * Every field starts as an empty string and stays empty when its lookup fails.
     */
    public String model = "";
    public String os = "";
    public String imei = "";
    public String imsi = "";
    /**
     * 应用是系统应用还是用户应用 0是用户应用 1 是系统应用
     */
    public String appType = "";
    public String appPackage = "";
    public String location = "";
    public String appVer = "";

    private static PhoneInfo phoneInfo;

    /**
     * Each telephony lookup has its own try, so one failure leaves only that field empty; for
     * example, a null device ID throwing on trim does not stop the subscriber ID lookup. An
     * exception in an earlier step is caught by the outer block, which leaves all later fields
     * empty.
     */
    private PhoneInfo(Context context) {
        mContext = context;
        try {
            appPackage = context.getPackageName();
            model = Build.MODEL;
            os = android.os.Build.VERSION.RELEASE;
            // "0" means a user app and "1" a system app, as decided by isUserApp.
            appType = (isUserApp(context.getApplicationInfo()) ? "0" : "1");
            appVer = DeviceUtils.getVersionName(context);
            location = getLocationInfo();
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                imei = mTelephonyMgr.getDeviceId().trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                imsi = mTelephonyMgr.getSubscriberId().trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Not synchronized: two threads making the first call at the same moment may each build an
     * instance.
     */
    public static PhoneInfo getInstance(Context context) {
        if (phoneInfo == null) {
            phoneInfo = new PhoneInfo(context);
        }
        return phoneInfo;
    }

    /**
     * 判断是否为用户程序
     */
    public boolean isUserApp(ApplicationInfo info) {
        boolean flag = false;
        try {
            // Updated system apps count as user apps; otherwise only apps without FLAG_SYSTEM do.
            // Example: flags holding only FLAG_SYSTEM give false, and FLAG_SYSTEM plus
            // FLAG_UPDATED_SYSTEM_APP give true. Any exception, such as one from null info, gives
            // false.
            if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                flag = true;
            } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                flag = true;
            }
        } catch (Exception e) {
        }
        return flag;

    }

    private String getLocationInfo() {
        String l = "";
        try {
            // Reads a location only when some network is up, using the last known network-provider
            // fix. A null fix throws inside the try, so the result stays "".
            if (checkNetType(mContext) != -1) {
                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // Format is latitude and longitude joined by a comma, e.g. "31.2,121.5".
                l = new StringBuilder().append(location.getLatitude()).append(",").append(location.getLongitude()).toString();
            }
        } catch (Exception e) {
        }
        return l;
    }

    /**
     * Return codes: -1 for no network, an error or an unhandled type such as Ethernet; 0 for
     * Wi-Fi; 1 for mobile whose preferred APN user starts with ctwap; 2 for mobile whose extra
     * info is cmwap, 3gwap or uniwap; 3 for any other mobile connection.
     */
    public static int checkNetType(Context mContext) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfoActivity = connectivityManager
                    .getActiveNetworkInfo();
            if (mobNetInfoActivity == null || !mobNetInfoActivity.isAvailable()) {
                Log.i("", "=====================>无网络");
                return -1;
            }

            int netType = mobNetInfoActivity.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {// wifi
                Log.i("", "=====================>WIFI网络");
                return 0;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {// net

                Cursor c = null;
                try {
                    // Reads the preferred APN row. An empty cursor or a missing column throws; the
                    // error is caught, and the code falls through to the extra-info check. The
                    // finally block closes the cursor on every path, including the early return.
                    c = mContext.getContentResolver().query(
                            Uri.parse("content://telephony/carriers/preferapn"), null,
                            null, null, null);
                    if (c != null) {
                        c.moveToFirst();
                        String user = c.getString(c.getColumnIndex("user"));
                        if (!TextUtils.isEmpty(user)) {
                            if (user.startsWith("ctwap")) {
                                Log.i("", "=====================>电信wap网络");
                                return 1;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                String netMode = mobNetInfoActivity.getExtraInfo();
                if (netMode != null) {
                    // 通过apn名称判断是否是联通和移动wap(移动:cmwap/联通:3gwap)
                    netMode = netMode.toLowerCase();
                    if (netMode.equals("cmwap") || netMode.equals("3gwap")
                            || netMode.equals("uniwap")) {

                        Log.i("", "=====================>移动联通wap网络");
                        return 2;
                    }
                }
                Log.i("", "=====================>net网络");
                return 3;
            }
        } catch (Exception e) {
            Log.i("", "=====================>网络异常");

            e.printStackTrace();
        }

        return -1;
    }

    /**
     * netType is a checkNetType code. Codes 2 and 1 each set a fixed proxy host on port 80; any
     * other code sets the proxy parameter to null, removing a proxy set by an earlier call.
     */
    public static void setProxy(HttpClient client, int netType) {
        if (netType == 2) {

            String proxyIP = "10.0.0.172";
            int proxyPort = 80;
            HttpHost proxy = new HttpHost(proxyIP, proxyPort);

            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

        } else if (netType == 1) {

            String proxyIP = "10.0.0.200";
            int proxyPort = 80;
            HttpHost proxy = new HttpHost(proxyIP, proxyPort);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        } else {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
        }
    }

}
