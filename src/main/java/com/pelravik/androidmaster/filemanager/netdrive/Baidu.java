/*
 * Client of the PCS file API. startWebView opens the sign-in page, and getAccessToken exchanges
 * the returned code for tokens stored per account. The static USER_NAME picks which account's
 * token and cached listings every later call uses, so setUserName must run first. Every file call
 * goes through pcsParams, which adds the method and the current token; on an expired-token reply
 * refreshToken runs once and the call is repeated. getFileListFromNet stores raw listing replies
 * in preferences, and getFileList and downloadFile read them back.
 */
package com.pelravik.androidmaster.filemanager.netdrive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.ui.NetDriveOauthActivity;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.SyncHttp;
import com.pelravik.androidmaster.utils.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of Baidu's PCS file API with OAuth 2.0 sign-in. The app's files live under
 * /apps/简易文件管理; tokens and listings are kept in the default preferences per user name.
 */
public class Baidu {
	/**
	 * Replaced on every getInstance call. settings, however, is bound to the context of the first
	 * call.
	 */
	static private Context mContext;
	/**
	 * Static, so one name is shared by every caller. It is part of every preference key.
	 */
	private static String USER_NAME = "";
	/**
	 * Prefix of every preference key this class writes.
	 */
	public static String BAIDU_KEY = "Baidu";
	private static final String OAUTH_HOST = "https://openapi.baidu.com";
	private static final String PCS_HOST = "https://pcs.baidu.com";
	private static final String AUTHORIZE_URL = OAUTH_HOST + "/oauth/2.0/authorize";
	private static final String TOKEN_URL = OAUTH_HOST + "/oauth/2.0/token";
	private static final String USER_INFO_URL = OAUTH_HOST + "/rest/2.0/passport/users/getLoggedInUser";
	private static final String FILE_URL = PCS_HOST + "/rest/2.0/pcs/file";
	private static final String CLIENT_ID = "app-client-id";
	private static final String CLIENT_SECRET = "app-client-secret";
	private static final String REDIRECT_URI = "http://www.app-redirect.example/other.html";
	private static final String SCOPE = "basic,netdisk";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String TAG = "Baidu";
	private static Baidu s_baidu;
	/**
	 * Holds tokens and cached listing replies, keyed by BAIDU_KEY, user name and suffix.
	 */
	private SharedPreferences settings;

	/**
	 * Lazily creates the single instance. The context must be set before new Baidu(), because the
	 * constructor reads mContext.
	 */
	public static Baidu getInstance(Context context) {
		mContext = context;
		if (s_baidu == null) {
			s_baidu = new Baidu();
		}
		return s_baidu;
	}

	private Baidu() {
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Affects all later calls, including the account that refreshToken saves under.
	 */
	public void setUserName(String user_name) {
		USER_NAME = user_name;
	}

	private String getUserName() {
		return USER_NAME;
	}

	/**
	 * Builds an authorization-code request and hands the full URL to NetDriveOauthActivity as the
	 * "url" extra, together with a "drive_type" extra.
	 */
	public void startWebView() {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("response_type", "code"));
		params.add(new Parameter("client_id", CLIENT_ID));
		params.add(new Parameter("redirect_uri", REDIRECT_URI));
		params.add(new Parameter("scope", SCOPE));
		params.add(new Parameter("display", "mobile"));
		Intent intent = new Intent(mContext, NetDriveOauthActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", AUTHORIZE_URL + "?" + encode(params));
		bundle.putInt("drive_type", 2);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * Exchanges the authorization code for tokens, then stores them under the account's user
	 * name and records the account as a drive of type BAIDU. The current user is left as it was.
	 */
	public boolean getAccessToken(String code) {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("grant_type", "authorization_code"));
		params.add(new Parameter("code", code));
		params.add(new Parameter("client_id", CLIENT_ID));
		params.add(new Parameter("client_secret", CLIENT_SECRET));
		params.add(new Parameter("redirect_uri", REDIRECT_URI));
		try {
			// Any exception, whether from the network or from JSON, ends in the false at the
			// bottom.
			String response = SyncHttp.httpGet_baidu(TOKEN_URL, encode(params));
			Log.i(TAG, "getAccessToken");
			if (isError(response)) {
				return false;
			}
			JSONObject obj = new JSONObject(response);
			String access_token = obj.optString("access_token");
			if (TextUtil.isEmpty(access_token)) {
				return false;
			}
			String name = getUserNameFromNet(access_token);
			if (TextUtil.isEmpty(name)) {
				return false;
			}
			// Saved under the account name from the server, not under USER_NAME.
			saveToken(name, access_token, obj.optString("refresh_token"));
			DatabaseAdapter da = DatabaseAdapter.getInstance(mContext.getApplicationContext());
			// Recorded only if absent, so authorizing the same account again adds no second row.
			// If this step throws, the saved tokens stay but false is returned.
			if (!da.isSaveNetDriveUserInformation(name)) {
				NetDriveUser user = new NetDriveUser();
				user.name = name;
				user.type = NetFileOperator.BAIDU;
				da.addNetDriveUserInformation(user);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gives null on an error reply, and "" when uname is missing because optString defaults to "".
	 * The caller treats both as failure.
	 */
	private String getUserNameFromNet(String access_token) throws Exception {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("access_token", access_token));
		String response = SyncHttp.httpGet_baidu(USER_INFO_URL, encode(params));
		if (isError(response)) {
			return null;
		}
		return new JSONObject(response).optString("uname");
	}

	/**
	 * Trades the current user's refresh token for a new token pair. Baidu may hand back a new
	 * refresh token; the old one is kept when it does not.
	 */
	private boolean refreshToken() {
		String refresh_token = getRefreshToken();
		// getRefreshToken defaults to null, so an account with no stored token fails here without
		// sending a request.
		if (TextUtil.isEmpty(refresh_token)) {
			return false;
		}
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("grant_type", "refresh_token"));
		params.add(new Parameter("refresh_token", refresh_token));
		params.add(new Parameter("client_id", CLIENT_ID));
		params.add(new Parameter("client_secret", CLIENT_SECRET));
		try {
			String response = SyncHttp.httpGet_baidu(TOKEN_URL, encode(params));
			Log.i(TAG, "refreshToken");
			if (isError(response)) {
				return false;
			}
			JSONObject obj = new JSONObject(response);
			String access_token = obj.optString("access_token");
			if (TextUtil.isEmpty(access_token)) {
				return false;
			}
			String new_refresh_token = obj.optString("refresh_token");
			if (TextUtil.isEmpty(new_refresh_token)) {
				new_refresh_token = refresh_token;
			}
			// Saved under the current USER_NAME, the same name getRefreshToken read.
			saveToken(getUserName(), access_token, new_refresh_token);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * PCS lists have no change hash, so the hash is not sent; a good reply replaces the cached
	 * listing of the path. On failure the result is null.
	 */
	public List<FileItemMethod> getFileListFromNet(String path, String hash) {
		List<FileItemMethod> list = null;
		String rel_path = TextUtil.removeNetPathPrefix(path);
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("path", rel_path));
		try {
			String response = callPcs("list", params);
			Log.i(TAG, "getFileListFromNet response=" + response);
			if (!isError(response)) {
				// Parsing comes first, so a reply that fails to parse throws before the cache is
				// touched, and list stays null.
				list = parseFileJson(response);
				SharedPreferences.Editor editor = settings.edit();
				// With user u1 and relative path /apps/x, the key is Baiduu1/apps/x.
				editor.putString(BAIDU_KEY + getUserName() + rel_path, response);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<FileItemMethod> getFileList(String path) {
		String rel_path = TextUtil.removeNetPathPrefix(path);
		// Same key that getFileListFromNet writes. A missing cache or broken JSON gives an empty
		// list, never null.
		String response = settings.getString(BAIDU_KEY + getUserName() + rel_path, null);
		if (!TextUtil.isEmpty(response)) {
			try {
				return parseFileJson(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<FileItemMethod>();
	}

	public String getPathHash(String path) {
		return null;
	}

	public boolean deleteFile(String path) {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("path", TextUtil.removeNetPathPrefix(path)));
		try {
			// Success only means the reply is not an error; the body is not examined.
			return !isError(callPcs("delete", params));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean createNewFolder(String path, String folder_name) {
		String parent_path = TextUtil.removePathSuffix(TextUtil.removeNetPathPrefix(path));
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("path", parent_path + "/" + folder_name));
		try {
			return !isError(callPcs("mkdir", params));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean renameFile(String path, String new_name) {
		String rel_path = TextUtil.removeNetPathPrefix(path);
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("from", rel_path));
		// Rename is a PCS move to a sibling path built from the parent folder and new_name.
		params.add(new Parameter("to", DirTreeHelper.combinPath(DirTreeHelper.getPreviousDir(rel_path), new_name)));
		try {
			return !isError(callPcs("move", params));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Picks the transfer by which side is a net path. Local to local is not handled and returns
	 * false. In cut mode the source is deleted only after the transfer succeeds.
	 */
	public boolean copyFile(String src, String filename, String des, boolean is_cut_mode, Handler handler) {
		boolean is_move_success;
		boolean is_net_src = TextUtil.isNetPath(src);
		boolean is_net_des = TextUtil.isNetPath(des);
		String src_rel = TextUtil.removeNetPathPrefix(src);
		String des_rel = TextUtil.removeNetPathPrefix(des);
		if (is_net_src && is_net_des) {
			is_move_success = copyFileBetweenNet(src_rel, filename, des_rel, is_cut_mode);
		} else if (!is_net_src && is_net_des) {
			is_move_success = uploadFile(src_rel, filename, des_rel);
			if (is_move_success && is_cut_mode) {
				FileOperator.delete(new File(src_rel + "/" + filename));
			}
		} else if (is_net_src && !is_net_des) {
			is_move_success = downloadFile(src_rel, filename, des_rel, handler);
			if (is_move_success && is_cut_mode) {
				deleteFile(src_rel + "/" + filename);
			}
		} else {
			is_move_success = false;
		}
		return is_move_success;
	}

	private boolean copyFileBetweenNet(String src_rel, String filename, String des_rel, boolean is_cut_mode) {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("from", src_rel + "/" + filename));
		params.add(new Parameter("to", des_rel + "/" + filename));
		try {
			// One server-side call. The file keeps its name and changes only its folder.
			return !isError(callPcs(is_cut_mode ? "move" : "copy", params));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A directory is mirrored by creating the remote folder and uploading each child; that branch
	 * returns true whatever the children's results are. An existing remote file is overwritten.
	 */
	private boolean uploadFile(String src_rel, String filename, String des_rel) {
		String local_path = src_rel + "/" + filename;
		File f = new File(local_path);
		// The remote folder is created first. The branch returns true even if that creation or any
		// child upload fails.
		if (f.isDirectory()) {
			createNewFolder(des_rel, filename);
			for (File ff : f.listFiles()) {
				uploadFile(ff.getParent(), ff.getName(), des_rel + "/" + filename);
			}
			return true;
		}
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("path", des_rel + "/" + filename));
		params.add(new Parameter("ondup", "overwrite"));
		try {
			// The whole file is read into memory before it is posted.
			byte[] data = FileUtils.readFileToByteArray(f);
			String response = SyncHttp.httpPostFileForBidu(FILE_URL + "?" + pcsParams("upload", params), local_path, data);
			// The URL is rebuilt for the retry, so pcsParams reads the token that refreshToken
			// just stored.
			if (isTokenExpired(response) && refreshToken()) {
				response = SyncHttp.httpPostFileForBidu(FILE_URL + "?" + pcsParams("upload", params), local_path, data);
			}
			Log.i(TAG, "uploadFile response=" + response);
			return !isError(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks up the file only in the cached listing of src_rel. If that listing was never fetched
	 * or lacks the name, this returns false without any request.
	 */
	private boolean downloadFile(String src_rel, String filename, String des_rel, Handler handler) {
		// Reads only the cached listing, with no network call.
		List<FileItemMethod> list = getFileList(src_rel);
		for (FileItemMethod file : list) {
			if (file.name.equals(filename)) {
				return downloadFile(file, des_rel, handler);
			}
		}
		return false;
	}

	private boolean downloadFile(FileItemMethod file, String des_rel, Handler handler) {
		String src_full_path = TextUtil.removeNetPathPrefix(file.path);
		// The remote name decides the local file name, so it is checked before anything is
		// created locally.
		if (!isWithinDir(des_rel, file.name)) {
			return false;
		}
		if (file.isDirectory) {
			// The local folder is made before listing, so a failed listing leaves it empty and
			// returns false.
			FileOperator.createDirOrFile(file.name, des_rel, 1);
			// This fresh listing also replaces the cached listing of that folder.
			List<FileItemMethod> list = getFileListFromNet(src_full_path, null);
			if (list == null) {
				return false;
			}
			for (FileItemMethod f : list) {
				// Each child result is ignored; the folder branch returns true once the listing
				// worked.
				downloadFile(f, des_rel + "/" + file.name, handler);
			}
			return true;
		}
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("path", src_full_path));
		String save_path = des_rel + "/" + file.name;
		try {
			// Creates the destination folder if it is missing, before the download writes
			// save_path.
			File f = new File(des_rel);
			if (!f.exists()) {
				f.mkdirs();
			}
			String response = SyncHttp.httpDownloadFileForBaidu(mContext, FILE_URL, save_path, pcsParams("download", params), handler);
			if (isTokenExpired(response) && refreshToken()) {
				response = SyncHttp.httpDownloadFileForBaidu(mContext, FILE_URL, save_path, pcsParams("download", params), handler);
			}
			Log.i(TAG, "downloadFile response=" + response);
			return !isError(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Calls a method of the PCS file API with the current token; on an expired-token reply the
	 * token is refreshed once and the call repeated.
	 */
	private String callPcs(String method, List<Parameter> params) throws Exception {
		String response = SyncHttp.httpGet_baidu(FILE_URL, pcsParams(method, params));
		if (isTokenExpired(response) && refreshToken()) {
			// pcsParams is called again rather than reused, so the retry carries the refreshed
			// token.
			response = SyncHttp.httpGet_baidu(FILE_URL, pcsParams(method, params));
		}
		return response;
	}

	private String pcsParams(String method, List<Parameter> params) {
		List<Parameter> all = new ArrayList<Parameter>();
		all.add(new Parameter("method", method));
		// An account with no stored token sends an empty access_token.
		all.add(new Parameter("access_token", getAccessToken()));
		all.addAll(params);
		return encode(all);
	}

	private static String encode(List<Parameter> params) {
		try {
			// UTF-8 is always supported in Java, so the "" fallback is not reached in practice.
			return OAuth.getPostParams_v2(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static boolean isError(String response) {
		// A null reply counts as an error, as does any reply starting with the NET_DRIVE_ERROR
		// marker.
		return response == null || response.startsWith(Constants.NET_DRIVE_ERROR);
	}

	/**
	 * The JSON calls get the error body back after the marker (PCS error_code 110 for an invalid
	 * token, 111 for an expired one); upload and download get only the HTTP status.
	 */
	private static boolean isTokenExpired(String response) {
		if (response == null || !response.startsWith(Constants.NET_DRIVE_ERROR)) {
			return false;
		}
		// The marker followed by "401" is expired. The marker followed by "404" is not JSON, so
		// false. The marker followed by a JSON object with error_code 111 gives true.
		String body = response.substring(Constants.NET_DRIVE_ERROR.length());
		if (body.equals("401")) {
			return true;
		}
		try {
			int error_code = new JSONObject(body).optInt("error_code");
			return error_code == 110 || error_code == 111;
		} catch (JSONException e) {
			return false;
		}
	}

	private List<FileItemMethod> parseFileJson(String jsonStr) throws JSONException {
		// A reply without a "list" array throws JSONException, which the callers handle.
		JSONArray content = new JSONObject(jsonStr).getJSONArray("list");
		List<FileItemMethod> list = new ArrayList<FileItemMethod>();
		int length = content.length();
		for (int i = 0; i < length; i++) {
			FileItemMethod item = new FileItemMethod();
			JSONObject o = content.optJSONObject(i);
			// Each path gets NET_PATH_PREFIX and the delimiter, so TextUtil.removeNetPathPrefix
			// can strip them again.
			item.path = Constants.NET_PATH_PREFIX + Constants.NET_PATH_DELIMITER + o.optString("path");
			item.name = DirTreeHelper.getNameFromPath(item.path);
			// mtime is in seconds and lastModified in milliseconds: an mtime of 1000 becomes
			// 1000000.
			item.lastModified = o.optLong("mtime") * 1000;
			item.size = o.optLong("size");
			item.isDirectory = o.optInt("isdir") == 1;
			list.add(item);
		}
		return list;
	}

	/**
	 * Compares canonical paths so that ".." and symlinks are resolved first. The separator is
	 * appended so that "/sd/ab" does not count as inside "/sd/a".
	 */
	private static boolean isWithinDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			// With dir /sd/dl, name "a" gives /sd/dl/a and true, while "../x" gives /sd/x and
			// false. An empty name resolves to /sd/dl itself, which lacks the trailing separator,
			// so it is false too.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void saveToken(String user_name, String access_token, String refresh_token) {
		SharedPreferences.Editor editor = settings.edit();
		// The parts are joined with no separator: user u1 gives the key Baiduu1access_token.
		editor.putString(BAIDU_KEY + user_name + KEY_ACCESS_TOKEN, access_token);
		editor.putString(BAIDU_KEY + user_name + KEY_REFRESH_TOKEN, refresh_token);
		// commit writes synchronously, so the next token read sees the new values.
		editor.commit();
	}

	private String getAccessToken() {
		// Defaults to "", while getRefreshToken defaults to null. refreshToken relies on that null
		// to skip the request.
		return settings.getString(BAIDU_KEY + getUserName() + KEY_ACCESS_TOKEN, "");
	}

	private String getRefreshToken() {
		return settings.getString(BAIDU_KEY + getUserName() + KEY_REFRESH_TOKEN, null);
	}
}
