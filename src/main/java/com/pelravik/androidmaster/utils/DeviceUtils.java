/*
 * Reads package and signature facts about the installed app, and keeps a numeric device ID in two
 * places: the default shared preferences and a hidden file under the SD card root. Both copies
 * hold the same hex string, made by passing the decimal ID through RC4Http.RC4Base and then
 * TypeConvert.toHexString. getDeviceId reverses that, prefers the SD copy when it is long enough,
 * and writes the decoded value back to both stores. The other helpers wrap PackageManager and
 * reflection calls and print their errors instead of throwing them.
 */
package com.pelravik.androidmaster.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.pelravik.androidmaster.filemanager.methods.GetResult;
import com.pelravik.androidmaster.filemanager.methods.LinuxCommon;
import com.pelravik.androidmaster.filemanager.methods.PaseUtil;
import com.pelravik.androidmaster.filemanager.methods.RC4Http;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.recommend.TypeConvert;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceUtils {
	/**
	 * The length is compared with >, so an ID of exactly five characters still counts as invalid.
	 */
	private static int MINI_CID_LEN = 5;// 最小cid长度，不足该长度视为无效

	private static String KEY_DEVICE_ID = "KEY_DEVICE_ID";

	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		int versionCode = 0;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		String versionName = "1.0.0";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 取得签名
	 * 
	 * @param context
	 * @return
	 */
	public static String getSign(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		// 遍历，找到自己应用的签名

		Iterator<PackageInfo> iter = apps.iterator();
		// Scans every installed package with signatures requested and returns the first signature
		// of the package whose name matches the application's own, or null if none matches.
		while (iter.hasNext()) {
			PackageInfo packageinfo = iter.next();
			String packageName = packageinfo.packageName;
			if (packageName.equals(MyApplication.getInstance().getPackageName())) {
				return packageinfo.signatures[0].toCharsString();
			}
		}
		return null;
	}

	/**
	 * 显示菜单图标
	 */
	public static void setIconEnable(Menu menu, boolean enable) {
		try {
			// Reaches a hidden framework class by reflection; if the class or method is missing,
			// or the menu is another Menu type, the exception is printed and the menu is left
			// unchanged.
			Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
			Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
			m.setAccessible(true);
			// MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
			m.invoke(menu, enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取所有非系统应用
	 * 
	 * @param context
	 * @return
	 */
	public static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();
		// 获取手机内非系统应用
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			// 判断是否为非系统预装
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				apps.add(pak);
			}
		}
		return apps;
	}

	public static void getRoot(Context context) {
		if (LinuxCommon.isRoot()) {
			String apkRoot = "chmod 644 " + context.getPackageCodePath();
			LinuxCommon.RootCommand(apkRoot);
		}
	}

	public static String getSign() {
		String str = DeviceUtils.getSign(MyApplication.getInstance());
		// Keeps characters 20 to 49 of the signature string, a 30-character slice.
		str = str.substring(20, 50);
		return str;
	}

	public static boolean onValidationSign() {
		String s = DeviceUtils.getSign();
		String str = GetResult.getSign("", "");
		String rst = PaseUtil.ParseSign(str);
		// Returns true when the value parsed from the GetResult response begins with that slice.
		return rst.startsWith(s);
	}

	/**
	 * 获取deviceid，没有有效ID时返回0（SD卡已挂载）或-1
	 * 
	 * @param context
	 * @return
	 */
	public static int getDeviceId(Context context) {
		String did_pre = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEVICE_ID, "");
		String did_sd = getSDDeviceId();
		// Example: the preferences hold a 12-character hex string and the SD file is empty; the
		// outer test passes and the strings differ, but the SD value is too short, so the
		// preference copy is kept. If the SD file held a different valid string, it would replace
		// the preference copy.
		if (did_pre.length() > MINI_CID_LEN || did_sd.length() > MINI_CID_LEN) {
			if (!did_pre.equals(did_sd)) {// 以sd的为准
				if (did_sd.length() > MINI_CID_LEN) {// sd中的ID有效时才使用
					did_pre = did_sd;
				}
			}
		}

		if (did_pre != null && did_pre.length() > MINI_CID_LEN) {
			try {
				byte[] b = TypeConvert.hexStr2ByteArr(did_pre);
				// The bytes are read back from the same array after the call and parsed as a
				// decimal int; any failure here falls back to retNoDeviceId.
				RC4Http.RC4Base(b, 0, b.length);
				String d_new = new String(b);
				int new_did = Integer.parseInt(d_new);
				// Writes the decoded ID back to the preferences and the SD file, so a missing or
				// stale copy is restored on each successful read.
				saveDeviceId(context, new_did, true);
				return new_did;
			} catch (Exception e) {
				e.printStackTrace();
				return retNoDeviceId();
			}
		} else {
			return retNoDeviceId();
		}
	}

	private static int retNoDeviceId() {
		// 0 means there is no valid ID and the card is mounted; -1 means there is no valid ID and
		// no card.
		if (SdCardUtils.isSDCardMounted()) {
			return 0;
		} else {
			return -1;
		}
	}

	public static void saveDeviceId(Context context, long did, boolean writehidFile) {
		try {
			String d = did + "";
			byte[] dd = d.getBytes();
			RC4Http.RC4Base(dd, 0, dd.length);
			String did_hex = TypeConvert.toHexString(dd);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DEVICE_ID, did_hex).commit();
			if (writehidFile) {
				saveSDDeviceId(did_hex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String DEVICEID_FILE = "/.android/.device_sys_sn/filemanager/SYSTEM_DEVICE_SN";

	private static void saveSDDeviceId(String did) {
		String sdcardPath = SdCardUtils.getRoot();
		if (sdcardPath != null) {
			File filedir = new File(sdcardPath + DEVICEID_FILE);
			File dirParent = filedir.getParentFile();
			if (!dirParent.exists()) {
				dirParent.mkdirs();
			}
			FileOutputStream fin = null;

			try {
				// Opened with append set to false, so each save replaces the earlier contents.
				fin = new FileOutputStream(filedir.getAbsolutePath(), false);
				fin.write(did.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fin);
			}
		}
	}

	public static String getSDDeviceId() {
		String sdcardPath = SdCardUtils.getRoot();
		// Returns an empty string, never null, when there is no root path, no file or a read
		// error; getDeviceId calls length() on the result without a null check.
		if (sdcardPath != null) {
			File file = new File(sdcardPath + DEVICEID_FILE);
			if (file.exists()) {
				String did = null;
				FileInputStream fis = null;
				try {
					try {
						fis = new FileInputStream(file);
						did = IOUtils.toString(fis);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (did != null) {
						return did;
					}
				} finally {
					IOUtils.closeQuietly(fis);
				}
			}
		}
		return "";
	}
}
