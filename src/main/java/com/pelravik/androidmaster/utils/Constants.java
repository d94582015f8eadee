/*
 * Shared integer codes and string keys for the file manager: category type codes, browsing, sort
 * and view modes, keys for intent extras and preference entries, and a few non-final static fields
 * that any class can read or change as process-wide state. The int codes are compared by value, so
 * each group must keep its members distinct. The string keys must stay unchanged, or values stored
 * under an old key are no longer found.
 */
package com.pelravik.androidmaster.utils;

public class Constants {

	/**
	 * Category type codes run from 0 to 12 without gaps; a new type needs a value not already used
	 * in this group.
	 */
	public static final int FILE_MANAGER_TYPE_AUDIO = 0;
	public static final int FILE_MANAGER_TYPE_VIDEO = 1;
	public static final int FILE_MANAGER_TYPE_IMAGE = 2;
	public static final int FILE_MANAGER_TYPE_DOCUMENT = 3;
	public static final int FILE_MANAGER_TYPE_ZIP = 4;
	public static final int FILE_MANAGER_TYPE_APK = 5;
	public static final int FILE_MANAGER_TYPE_FAVORITE = 6;
	public static final int FILE_MANAGER_TYPE_PHOTO = 7;
	public static final int FILE_MANAGER_TYPE_AD = 8;
	public static final int FILE_MANAGER_TYPE_SAFEBOX = 9;
	public static final int FILE_MANAGER_TYPE_SEARCH = 10;
	public static final int FILE_MANAGER_TYPE_QUICKSEND = 11;
	public static final int FILE_MANAGER_TYPE_RECOMMEND = 12;

	/**
	 * Long-click type codes are a group of their own, so their values overlap the category codes
	 * above.
	 */
	public static final int FILE_MANAGER_LONG_CLICK_TYPE_NORMAL = 0;
	public static final int FILE_MANAGER_LONG_CLICK_TYPE_FAVORITE = 1;

	/**
	 * Browsing mode codes 0 to 3; a code has meaning only within its own group.
	 */
	public static final int CATEGORY_MODE = 0;
	public static final int NORMAL_MODE = 1;
	public static final int NET_DRIVE_MODE = 2;
	public static final int SAFEBOX_MODE = 3;

	/**
	 * Sort and browser modes each count from 0, so the int 1 means file size in one group and grid
	 * in the other; a reader of a stored int must know which group it belongs to.
	 */
	public static final int SORT_MODE_NAME = 0;
	public static final int SORT_MODE_FILE_SIZE = 1;
	public static final int SORT_MODE_LAST_MODIFIED = 2;
	public static final int SORT_MODE_TYPE = 3;

	public static final int BROWSER_MODE_LIST = 0;
	public static final int BROWSER_MODE_GRID = 1;
	public static final int BROWSER_MODE_CATE = 2;

	/**
	 * These three strings are not final, so any class can reassign them at runtime, and every
	 * later reader sees the new value.
	 */
	public static String NET_PATH_PREFIX = "net";
	public static String NET_PATH_DELIMITER = "::";
	public static String NET_DRIVE_ERROR = "ResponseError";

	public static final String FILE_MANAGER_CATEGORY_INTENT_KEY = "file.manager.category.intent.key";

	public static final String EXTRAS_IS_SHOW_FILE_MODE = "extras.is.show.file";
	public static final String EXTRA_FILE_MANAGER_SHOW_SDCARD = "extra.file.manager.show.sdcard";
	public static final String EXTRA_FILE_MANAGER_IS_SHOW_INDITOR = "extra.file.manager.is.show.inditor";

	public static final String EXTRA_FILE_MANAGER_CHANGE_TAB2_TEXT = "extra.file.manager.change.tab2.text";

	public static final String EXTRA_FILE_MANAGER_OPEN_PATH = "extra.file.manager.open.path";
	public static final String EXTRA_FILE_MANAGER_IS_ADD_SHORTCUT = "extra.file.manager.is.add.shortcut";

	public static final String EXTRA_FILE_MANAGER_LAST_CLOSE_TAB = "extra.file.manager.last.close.tab";
	public static final String EXTRA_FILE_MANAGER_OPEN_NETDRIVE = "extra.file.manager.open.netdrive";
	public static final String EXTRA_FILE_MANAGER_FTP_NOTIFICATION = "extra.file.manager.ftp.notification";
	/**
	 * These two have no initializer, so they stay null until some code assigns them.
	 */
	public static String EXTRA_IS_SHOW_SHAKE_SEND_DIALOG;
	public static String EXTRA_IS_SHOW_RECOMMEND_SOFTWARE_DIALOG;
	
	public static String EXTRA_SAFEBOX_MODIFY_PATH = "extra.safebox.modify.path";
	public static String EXTRA_SAFEBOX_PASSWORD = "extra.safebox.password";

	public static final String EXTRA_STATE_PATH = "extra.state.path";
	public static final String EXTRA_STATE_CATE = "extra.state.cate";
	public static final String EXTRA_STATE_NETDRIVE_POSITION = "extra.state.netdrive.position";

	public static final String EXTRAS_SAVE_STATE_PATH = "extras.save.state.path";
	public static final String EXTRA_FILE_MANAGER_OPEN_CATE = "extra.file.manager.open.cate";

	public static final String FILE_MANAGER_SORT_MODE = "file.manager.sort.mode";
	public static final String FILE_MANAGER_CATE_IMAGE_SORT_MODE = "file.manager.cate.image.sort.mode";
	public static final String FILE_MANAGER_CATE_IMAGE_BROWSER_MODE = "file.manager.cate.image.browser.mode";
	public static final String FILE_MANAGER_INDEX_BOX_SORT_MODE = "file.manager.index.box.sort.mode";
	public static final String FILE_MANAGER_BROWSER_MODE = "file.manager.browser.mode";

	public static final String EXTRAS_CATEGORY_LAST_UPDATE_TIME = "extras.category.last.update.time";

	/**
	 * The key string ends in a 2 that the constant name lacks, so lookups must go through this
	 * constant rather than a typed literal.
	 */
	public static final String EXTRAS_IS_CATEGORY_DATA_LOADING_FINISHED = "extras.is.category.data.loading.finished2";

	/**
	 * These mutable static flags start as false and true and last only as long as the process;
	 * nothing in this class saves or resets them.
	 */
	public static boolean IS_SAFEBOX_PASSWORD_PASS = false;
	public static boolean IS_EXIT_ON_SDCARD_DIRECTORY = true;
	
	public static final String FILE_MANAGER_FTP_STAY_AWAKE = "file.manager.ftp.stay.awake";
	public static final String FILE_MANAGER_FTP_CHROOTDIR = "file.manager.ftp.chrootdir";
	public static final String FILE_MANAGER_FTP_USERNAME = "file.manager.ftp.username";
	public static final String FILE_MANAGER_FTP_PASSWORD = "file.manager.ftp.password";
	public static final String FILE_MANAGER_FTP_ACCEPT_WIFI = "file.manager.ftp.accept.wifi";
	public static final String FILE_MANAGER_FTP_ACCEPT_NET = "file.manager.ftp.accept.net";
	
	public static String ACCU_USE_UP_ADS_TIME = "ACCU_USE_UP_ADS_TIME";
	
	public static boolean IS_GETDATA=false;
	
	public static boolean DIA_SHOW=false;
	
	
	public static final String EXTRA_FILE_MANAGER_ONE_KEY_CLEAN_LAST_TIME = "extra.file.manager.one.key.clean.last.time";
	/**
	 * These stay 0 until some code assigns the screen size, so anything that reads them earlier
	 * gets 0.
	 */
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
}
