/*
 * Static wrappers around the app's default SharedPreferences, each pair reading and writing one
 * key with commit(), so every save finishes writing before it returns. Most values are stored as
 * given. The login and fast-login identifiers and passwords are turned into bytes, passed through
 * RC4Http.RC4Base and saved as hex text, and their getters undo those steps. The identifier
 * getters also check that the restored text parses as a long, and they wipe the stored login data
 * when it does not. No state is kept beyond key constants, and every call reaches the preferences
 * through MyApplication.getInstance().
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.recommend.TypeConvert;
import com.pelravik.androidmaster.utils.Constants;

public class SharedPreferenceUtil {
	

	private static final String UPDATA_TIME = "UPDATA_TIME";
	private static final String RECOMMEND_SHOW_TIME_TAG = "RECOMMEND_SHOW_TIME";

	private static final String USER_INFO = "user_info";

	private static String KEY_JINGYIN_YX = "jingyin_yx";
	private static String KEY_JINGYIN_YY ="jingyin_yy";
	private static String KEY_MSG = "liaotian";
	private static String KEY_IMEI = "imei";
	private static String KEY_IMSI = "imsi";
	private static String KEY_MAC = "macaddr";

	private static String LAST_LOGIN_UUID = "last_uuid";
	private static String LAST_LOGIN_TYPE = "last_type";
	private static String LAST_LOGIN_PSD = "last_psd";

	private static String FAST_UUID = "fast_uuid";
	private static String FAST_PSD = "fast_psd";
	private static String IS_REGIST = "is_regist";
	private static String COUNT = "count";
	
	private static String LAST_PULL = "last_pull";
	private static String LAST_SELL_PRE = "last_sell_pre";
	private static String LAST_IP = "last_ips";
	private static String LAST_PAGE = "last_page";

	/**
	 * Looks the preferences up on every call instead of caching them, so it works only once
	 * MyApplication.getInstance() returns the application.
	 */
	private static SharedPreferences getPreference() {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication
				.getInstance());
	}

	public static String getUserInfo() {
		return getPreference().getString(USER_INFO, "");
	}

	public static void saveUserInfo(String infoStr) {
		getPreference().edit().putString(USER_INFO, infoStr).commit();
	}

	public static void saveUpdateTime(long time) {
		getPreference().edit().putLong(UPDATA_TIME, time).commit();
	}

	public static long getUpdateTime(long def) {
		return getPreference().getLong(UPDATA_TIME, def);
	}
	/**
	 * The key is written inline here and in the matching setter, so both strings must stay
	 * identical; an unset flag returns def.
	 */
	public static boolean getVeextrasIsCategoryDataLoadingFinished2(boolean def) {
		return getPreference().getBoolean("extras.is.category.data.loading.finished2", def);
	}
	public static void saVeextrasIsCategoryDataLoadingFinished2(boolean value) {
		getPreference().edit().putBoolean("extras.is.category.data.loading.finished2", value).commit();
	}

	public static void saveRecommendShowTime(long value) {
		getPreference().edit().putLong(RECOMMEND_SHOW_TIME_TAG, value).commit();
	}

	public static long getRecommendShowTime(long defValue) {
		return getPreference().getLong(RECOMMEND_SHOW_TIME_TAG, defValue);
	}
	
	public static void saveAccuUseUPADSTime(long time) {
		getPreference().edit().putLong(Constants.ACCU_USE_UP_ADS_TIME, time).commit();
	}

	public static long getAccuUseUPADSTime() {
		return getPreference().getLong(Constants.ACCU_USE_UP_ADS_TIME, 0);
	}

	public static void saveExtraFileManagerIsShowInditor(boolean bool) {
		getPreference().edit()
				.putBoolean("extra.file.manager.is.show.inditor", bool)
				.commit();
	}

	/**
	 * Defaults to true, so the indicator counts as shown until false is saved.
	 */
	public static boolean getExtraFileManagerIsShowInditor() {
		return getPreference().getBoolean(
				"extra.file.manager.is.show.inditor", true);
	}

	public static int getExtraFileManagerLastCloseTab() {
		return getPreference().getInt(
				"extra.file.manager.last.close.tab", 0);
	}

	public static void saveExtraFileManagerLastCloseTab(int tab) {
		getPreference().edit()
				.putInt("extra.file.manager.last.close.tab", tab)
				.commit();
	}
	
	/**
	 * Returns false while the key is unset.
	 */
	public static boolean getExtrasIsShowFile() {
		return getPreference().getBoolean(
				"extras.is.show.file", false);
	}
	
	public static int getFileManagerBrowserMode() {
		return getPreference().getInt(
				"file.manager.browser.mode", 0);
	}


	/**
	 * Stores uuid and psd in transformed hex form and type as plain text, each with its own
	 * commit. uuid must be non-null because getBytes() is called on it directly. A null psd leaves
	 * any password saved earlier untouched.
	 */
	public static void saveLastLoginInfo(String uuid, String psd, String type) {
		byte[] uid = uuid.getBytes();
		// RC4Base changes the array in place over the given range, so the hex string is built from
		// the changed bytes, not the original text.
		RC4Http.RC4Base(uid, 0, uid.length);
		String s = TypeConvert.toHexString(uid);
		getPreference().edit().putString(LAST_LOGIN_UUID, s).commit();

		if (psd != null) {
			byte[] bpsd = psd.getBytes();
			RC4Http.RC4Base(bpsd, 0, bpsd.length);
			String s1 = TypeConvert.toHexString(bpsd);
			getPreference().edit().putString(LAST_LOGIN_PSD, s1).commit();
		}

		getPreference().edit().putString(LAST_LOGIN_TYPE, type).commit();
	}

	/**
	 * Uses the same transform-then-hex steps as saveLastLoginInfo, but under the fast-login keys;
	 * a null psd keeps the stored fast password.
	 */
	public static void saveFastUuid(String uuid, String psd) {

		byte[] uid = uuid.getBytes();
		RC4Http.RC4Base(uid, 0, uid.length);
		String s = TypeConvert.toHexString(uid);
		getPreference().edit().putString(FAST_UUID, s).commit();

		if (psd != null) {
			byte[] bpsd = psd.getBytes();
			RC4Http.RC4Base(bpsd, 0, bpsd.length);
			String s1 = TypeConvert.toHexString(bpsd);
			getPreference().edit().putString(FAST_PSD, s1).commit();
		}

	}

	/**
	 * Undoes the stored form by converting hex to bytes, running the same RC4Base pass again, then
	 * building a String. An absent key yields an empty string, which skips both the decoding and
	 * the numeric check.
	 */
	public static String getFastUuid() {
		String uuid = getPreference().getString(FAST_UUID, "");
		if (uuid != null && !"".equals(uuid)) {
			try {
				byte[] b = TypeConvert.hexStr2ByteArr(uuid);
				RC4Http.RC4Base(b, 0, b.length);
				uuid = new String(b);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The restored identifier must parse as a long. For example, "12345" passes, while text
		// containing letters throws; both the last-login and fast-login entries are then
		// overwritten from empty strings and an empty identifier is returned.
		try {
			if (!"".equals(uuid)) {
				Long.parseLong(uuid);
			}
		} catch (Exception e) {
			saveLastLoginInfo("", "", "");
			saveFastUuid("", "");
			uuid = "";
		}
		return uuid;
	}

	/**
	 * Unlike getFastUuid there is no format check, so a failed decode returns the raw stored hex.
	 */
	public static String getFastPsd() {
		String psd = getPreference().getString(FAST_PSD, "");
		if (psd != null && !"".equals(psd)) {
			try {
				byte[] b = TypeConvert.hexStr2ByteArr(psd);
				RC4Http.RC4Base(b, 0, b.length);
				psd = new String(b);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return psd;
	}

	public static String getLastLoginUuid() {

		String uuid = getPreference().getString(LAST_LOGIN_UUID, "");
		if (uuid != null && !"".equals(uuid)) {
			try {
				byte[] b = TypeConvert.hexStr2ByteArr(uuid);
				RC4Http.RC4Base(b, 0, b.length);
				uuid = new String(b);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The numeric check is skipped when the last login type is "reg", so identifiers of that
		// type may hold any text. For other types, a non-numeric value clears both login records,
		// as in getFastUuid.
		if (!"reg".equals(getLastLoginType()) && !"".equals(uuid)) {
			try {
				Long.parseLong(uuid);
			} catch (Exception e) {
				saveLastLoginInfo("", "", "");
				saveFastUuid("", "");
				uuid = "";
			}
		}

		return uuid;
	}

	public static String getLastLoginPsd() {
		String psd = getPreference().getString(LAST_LOGIN_PSD, "");
		if (psd != null && !"".equals(psd)) {
			try {
				byte[] b = TypeConvert.hexStr2ByteArr(psd);
				RC4Http.RC4Base(b, 0, b.length);
				psd = new String(b);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return psd;
	}

	public static String getLastLoginType() {
		return getPreference().getString(LAST_LOGIN_TYPE, "");
	}

	public static boolean isRegist() {
		return getPreference().getBoolean(IS_REGIST, false);
	}
	/**
	 * Only ever sets the flag to true; nothing in this class stores false.
	 */
	public static void SaveisRegist() {
		getPreference().edit().putBoolean(IS_REGIST, true).commit();
	}
	/**
	 * Writes the same COUNT key that getCount reads, which defaults to 0.
	 */
	public static void Saveispoints(int count) {
		getPreference().edit().putInt(COUNT, count).commit();
	}
	
	public static int getCount() {
		return getPreference().getInt(COUNT, 0);
	}

	public static void saveYXSilence(boolean bool) {
		getPreference().edit().putBoolean(KEY_JINGYIN_YX, bool).commit();
	}
	public static void saveYYSilence(boolean bool) {
		getPreference().edit().putBoolean(KEY_JINGYIN_YY, bool).commit();
	}
	public static void saveNoMsg(boolean bool) {
		getPreference().edit().putBoolean(KEY_MSG, bool).commit();
	}
	public static boolean getNoMsg() {
		return getPreference().getBoolean(KEY_MSG, false);
	}
	public static boolean getYXSilence() {
		return getPreference().getBoolean(KEY_JINGYIN_YX, false);
	}
	public static boolean getYYSilence() {
		return getPreference().getBoolean(KEY_JINGYIN_YY, false);
	}
	
	public static String getImei() {
		return getPreference().getString(KEY_IMEI, "");
	}
	
	public static String getImsi() {
		return getPreference().getString(KEY_IMSI, "");
	}
	public static String getmac() {
		return getPreference().getString(KEY_MAC, "");
	}
	
	public static void setImei(String imei) {
		getPreference().edit().putString(KEY_IMEI, imei).commit();
	}
	public static void setImsi(String imsi) {
		getPreference().edit().putString(KEY_IMSI, imsi).commit();
	}
	public static void setMac(String mac) {
		getPreference().edit().putString(KEY_MAC, mac).commit();
	}
	
	/**
	 * Stamps the current wall-clock time in milliseconds; getLastPull returns 0 until the first
	 * stamp.
	 */
	public static void setLastPull() {
		getPreference().edit().putLong(LAST_PULL, System.currentTimeMillis()).commit();
	}
	
	public static long getLastPull() {
		return getPreference().getLong(LAST_PULL, 0);
	}
	public static void setLastSellPre(int last) {
		getPreference().edit().putInt(LAST_SELL_PRE, last).commit();
	}
	public static int getLastSellPre() {
		return getPreference().getInt(LAST_SELL_PRE, 0);
	}
	public static void saveLastIp(String last) {
		getPreference().edit().putString(LAST_IP, last).commit();
	}
	public static String getLastIp() {
		return getPreference().getString(LAST_IP, "");
	}
	
	public static void saveLastPage(int last) {
		getPreference().edit().putInt(LAST_PAGE, last).commit();
	}
	public static int getLastPage() {
		return getPreference().getInt(LAST_PAGE, 0);
	}
	
}
