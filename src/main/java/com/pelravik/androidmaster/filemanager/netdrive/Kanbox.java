/*
 * Wraps a remote drive's OAuth and file API for the file manager: signing in, listing, creating
 * folders, renaming, deleting, copying or moving between remote and local storage, uploading and
 * downloading. One shared instance from getInstance holds the context, the current user name and
 * the token fields. Tokens and raw listing JSON are stored in default SharedPreferences under keys
 * built from KANBOX_KEY plus the user name. Every request method sends the stored bearer token;
 * when the reply holds Constants.NET_DRIVE_ERROR and ends in "401", it calls refreshToken and
 * repeats itself while the shared retry counter allows it.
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
import com.pelravik.androidmaster.filemanager.ui.NetDriveGroupActivity;
import com.pelravik.androidmaster.filemanager.ui.NetDriveOauthActivity;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.SyncHttp;
import com.pelravik.androidmaster.utils.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kanbox {
	/**
	 * Static and overwritten by each getInstance call; later calls to startWebView, upload and
	 * download use the newest context.
	 */
	static private Context mContext;
	/**
	 * Static and part of every preference key, so setting another user switches which tokens and
	 * cached listings are read.
	 */
	private static String USER_NAME = "";
	public static String KANBOX_KEY = "Kanbox";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	/**
	 * Shared request URL that each remote method overwrites before building its request.
	 */
	String url = "";
	String access_token = "";
	String refresh_token = null;
	/**
	 * Read at construction, so it uses the context passed to the first getInstance call.
	 */
	private SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
	private static final String TAG = "MainActivity";
	private static Kanbox s_kanbox;
	/**
	 * Counts 401 retries across all methods; only getInstance resets it.
	 */
	private static int s_repeat_index;
	private static final int MAX_REPEAT_COUNT = 3;

	/**
	 * Stores the context and resets the retry counter on every call, then creates the single
	 * instance lazily.
	 */
	public static Kanbox getInstance(Context context) {
		mContext = context;
		s_repeat_index = 0;
		if (s_kanbox == null) {
			s_kanbox = new Kanbox();
		}
		return s_kanbox;
	}

	public void setUserName(String user_name) {
		USER_NAME = user_name;
	}

	public String getUserName() {
		return USER_NAME;
	}

	/**
	 * Opens the sign-in page in NetDriveOauthActivity, passing the authorization URL and drive
	 * type in the bundle. The URL asks for an authorization code with the out-of-band redirect, so
	 * the code is shown to the user instead of sent to a callback.
	 */
	public void startWebView() {
		String url = "https://auth.kanbox.com/0/auth";
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("response_type", "code"));
		params.add(new Parameter("client_id", CLIENT_ID));
		params.add(new Parameter("redirect_uri", "urn:ietf:wg:oauth:2.0:oob"));
		params.add(new Parameter("user_platform", "android"));
		String params_str = "";
		try {
			params_str = OAuth.getPostParams_v2(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(mContext, NetDriveOauthActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url + "?" + params_str);
		bundle.putInt("drive_type", NetFileOperator.KANBOX);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * Trades an authorization code for tokens and returns true only when both tokens came back
	 * non-empty.
	 */
	public boolean getAccessToken(String code) {
		url = "https://auth.kanbox.com/0/token";
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("grant_type", "authorization_code"));
		params.add(new Parameter("client_id", CLIENT_ID));
		params.add(new Parameter("client_secret", CLIENT_SECRET));
		params.add(new Parameter("code", code));
		params.add(new Parameter("redirect_uri", "urn:ietf:wg:oauth:2.0:oob"));
		String response;
		try {
			response = SyncHttp.httpPost(url, params);
			Log.i(TAG, "getAccessToken");
			JSONObject obj = new JSONObject(response);
			access_token = obj.optString("access_token");
			refresh_token = obj.optString("refresh_token");
			// Must run before saveToken: it sets USER_NAME, which becomes part of the keys the
			// tokens are saved under. Until tokens are saved it falls back to the in-memory
			// access_token field.
			getUserNameFromNet();
			saveToken(response);
			return !TextUtil.isEmpty(access_token) && !TextUtil.isEmpty(refresh_token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the stored refresh token, or the in-memory one if none is stored. A 401 error repeats
	 * the request while isAllowRepeat permits; any other reply is handed to saveToken, which
	 * persists only when both tokens are present.
	 */
	public boolean refreshToken() {
		url = "https://auth.kanbox.com/0/token";
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("grant_type", "refresh_token"));
		params.add(new Parameter("client_id", CLIENT_ID));
		params.add(new Parameter("client_secret", CLIENT_SECRET));
		String token = getRefreshToken();
		if (TextUtil.isEmpty(token)) {
			token = refresh_token;
		}
		params.add(new Parameter("refresh_token", token));
		String response;
		try {
			response = SyncHttp.httpPost(url, params);
			Log.i(TAG, "refreshToken()");
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
					}
				}
			} else {
				saveToken(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fetches the account's email and makes it the current user name. It also records that user in
	 * the database through DatabaseAdapter. On failure it returns the previous USER_NAME
	 * unchanged.
	 */
	public String getUserNameFromNet() {
		Log.i("Snake", "getUserNameFromNet");
		url = "https://api.kanbox.com/0/info";
		List<Parameter> params = new ArrayList<Parameter>();
		String token = getAccessToken();
		Log.i("Snake", "token0000");
		Log.i("Snake", "token");
		if (TextUtil.isEmpty(token)) {
			token = access_token;
		}
		params.add(new Parameter("bearer_token", token));
		String params_str = null;
		try {
			params_str = OAuth.getPostParams_v2(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response;
		try {
			response = SyncHttp.httpGet(url, params_str);
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
						return getUserNameFromNet();
					}
				}
			} else {
				// A reply without "email" gives an empty name, and that empty name is still stored
				// and recorded.
				String email = new JSONObject(response).optString("email");
				setUserName(email);
				NetDriveUser user = new NetDriveUser();
				user.name = email;
				user.type = NetFileOperator.KANBOX;
				DatabaseAdapter da = DatabaseAdapter.getInstance(NetDriveGroupActivity.group);
				da.addNetDriveUserInformation(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return USER_NAME;
	}

	/**
	 * Lists a remote folder. Passing a hash from getPathHash lets the server answer "nochange",
	 * and the cached listing is then used. Returns null on errors and on any other status.
	 */
	public List<FileItemMethod> getFileListFromNet(String path, String hash) {
		List<FileItemMethod> list = null;
		url = "https://api.kanbox.com/0/list";
		List<Parameter> params = new ArrayList<Parameter>();
		String relPath = TextUtil.removeNetPathPrefix(path);
		params.add(new Parameter("path", relPath));
		if (!TextUtil.isEmpty(hash)) {
			params.add(new Parameter("hash", hash));
		}
		params.add(new Parameter("bearer_token", getAccessToken()));
		String params_str = null;
		try {
			params_str = OAuth.getPostParams_v2(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response;
		try {
			response = SyncHttp.httpGet(url, params_str);
			Log.i(TAG, "getFileListFromNetresponse=" + response);
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
						list = getFileListFromNet(relPath, hash);
					}
				}
			} else {
				String status = new JSONObject(response).optString("status");
				if (status.equals("ok")) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(KANBOX_KEY + getUserName() + relPath, response);
					editor.commit();
					list = parseFileJson(response);
				} else if ("nochange".equals(status)) {
					list = getFileList(relPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Deletes by appending the relative path straight onto the URL. It returns true only when the
	 * reply's status is "ok".
	 */
	public boolean deleteFile(String path) {
		String rel_path = TextUtil.removeNetPathPrefix(path);
		url = "https://api.kanbox.com/0/delete";
		url += rel_path;
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("bearer_token", getAccessToken()));
		String params_str = null;
		try {
			params_str = OAuth.getPostParams_v2(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response;
		try {
			response = SyncHttp.httpGet(url, params_str);
			Log.i(TAG, "deleteFileresponse=" + response);
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
						return deleteFile(rel_path);
					}
				}
			} else {
				String status = new JSONObject(response).optString("status");
				if (status.equals("ok")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds the new folder's URL from the parent path after TextUtil.removePathSuffix, then the
	 * folder name.
	 */
	public boolean createNewFolder(String path, String folder_name) {
		Log.i("TAG", "create" + path);
		String parent_path = TextUtil.removePathSuffix(TextUtil.removeNetPathPrefix(path));
		url = "https://api.kanbox.com/0/create_folder";
		url += parent_path + "/" + folder_name;
		Log.i("TAG", "create" + url);
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("bearer_token", getAccessToken()));
		String params_str = null;
		try {
			params_str = OAuth.getPostParams_v2(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response;
		try {
			response = SyncHttp.httpGet(url, params_str);
			Log.i(TAG, "createNewFolderresponse=" + response);
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
						return createNewFolder(parent_path, folder_name);
					}
				}
			} else {
				String status = new JSONObject(response).optString("status");
				if (status.equals("ok")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Renames through the move call. The destination is the item's parent folder joined with the
	 * new name, so the item stays in the same folder.
	 */
	public boolean renameFile(String path, String new_name) {
		String rel_path = TextUtil.removeNetPathPrefix(path);
		url = "https://api.kanbox.com/0/move";
		url += rel_path;
		List<Parameter> params = new ArrayList<Parameter>();
		String des_path = DirTreeHelper.combinPath(DirTreeHelper.getPreviousDir(rel_path), new_name);
		params.add(new Parameter("destination_path", des_path));
		params.add(new Parameter("bearer_token", getAccessToken()));
		String params_str = null;
		try {
			params_str = OAuth.getPostParams_v2(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response;
		try {
			response = SyncHttp.httpGet(url, params_str);
			Log.i(TAG, "renameFile=" + new_name + response);
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
						return renameFile(rel_path, new_name);
					}
				}
			} else {
				String status = new JSONObject(response).optString("status");
				if (status.equals("ok")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Chooses the operation from which sides carry the net path prefix. Remote to remote goes to a
	 * server-side copy or move. Local to remote is an upload, and remote to local is a download.
	 * Two local paths give false. In cut mode the source is deleted only after a successful
	 * transfer.
	 */
	public boolean copyFile(String src, String filename, String des, boolean is_cut_mode, Handler handler) {
		boolean is_move_success = true;
		boolean is_net_src = TextUtil.isNetPath(src);
		boolean is_net_des = TextUtil.isNetPath(des);
		String src_rel = TextUtil.removeNetPathPrefix(src);
		String des_rel = TextUtil.removeNetPathPrefix(des);
		if (is_net_src && is_net_des) {
			is_move_success = copyFileBetweenNet(src_rel, filename, des_rel, is_cut_mode);
		} else if (!is_net_src && is_net_des) {
			is_move_success = uploadFile(src_rel, filename, des_rel, handler);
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

	/**
	 * Cut mode maps to the server's move call, otherwise copy. The source and destination both
	 * keep the original file name.
	 */
	private boolean copyFileBetweenNet(String src_rel, String filename, String des_rel, boolean is_cut_mode) {
		if (is_cut_mode) {
			url = "https://api.kanbox.com/0/move";
		} else {
			url = "https://api.kanbox.com/0/copy";
		}
		url += src_rel + "/" + filename;
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("destination_path", des_rel + "/" + filename));
		params.add(new Parameter("bearer_token", getAccessToken()));
		String params_str = null;
		try {
			params_str = OAuth.getPostParams_v2(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response;
		try {
			response = SyncHttp.httpGet(url, params_str);
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
						return copyFileBetweenNet(src_rel, filename, des_rel, is_cut_mode);
					}
				}
			} else {
				String status = new JSONObject(response).optString("status");
				if (status.equals("ok")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses its own local url rather than the shared field. A directory becomes a remote folder,
	 * and each child is uploaded into it recursively. The directory case returns true whatever the
	 * children's results.
	 */
	public boolean uploadFile(String src_rel, String filename, String des_rel, Handler handler) {
		String url = "https://api-upload.kanbox.com/0/upload";
		String local_path = src_rel + "/" + filename;
		File f = new File(local_path);
		if (f.isDirectory()) {
			createNewFolder(des_rel, filename);
			File[] fs = f.listFiles();
			for (File ff : fs) {
				uploadFile(ff.getParent(), ff.getName(), des_rel + "/" + filename, handler);
			}
			return true;
		}
		boolean is_upload_success = true;
		// Example: "/my docs" + "/a+b.txt" encodes to "%2Fmy+docs%2Fa%2Bb.txt", then becomes
		// "/my%20docs/a%2Bb.txt". A literal plus is already "%2B" before the space replacement, so
		// it survives.
		try {
			// The remote path goes into the URL itself, so it is UTF-8 URL-encoded to carry spaces
			// (as %20) and non-ASCII names, its slashes kept.
			url += URLEncoder.encode(des_rel + "/" + filename, "UTF-8").replace("+", "%20").replace("%2F", "/");// utf-8
																		// encode
																		// the
																		// filename
			String response = SyncHttp.httpPostFile(mContext, url, local_path, handler, getAccessToken());
			// Any error reply that is not retried makes the upload fail, including a 401 after the
			// retries run out.
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
						return uploadFile(src_rel, filename, des_rel, handler);
					}
				}
				is_upload_success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			is_upload_success = false;
		}
		return is_upload_success;
	}

	/**
	 * Finds the item by name only in the cached listing of its folder. If the folder was never
	 * listed or the name is absent, it returns false.
	 */
	public boolean downloadFile(String src_rel, String filename, String des_rel, Handler handler) {
		List<FileItemMethod> list = getFileList(src_rel);
		for (FileItemMethod file : list) {
			if (file.name.equals(filename)) {
				return downloadFile(file, des_rel, handler);
			}
		}
		return false;
	}

	private boolean downloadFile(FileItemMethod file, String des_rel, Handler handler) {
		boolean is_download_success = true;
		url = "https://api.kanbox.com/0/download";
		String src_full_path = TextUtil.removeNetPathPrefix(file.path);
		url += src_full_path;
		String new_file_path = des_rel + "/" + file.name;
		// Refuses names that would resolve outside des_rel, such as "../x".
		if (!isWithinDir(des_rel, file.name)) {
			return false;
		}
		// Folders are recreated locally and their contents are listed from the net, then
		// downloaded one by one. The folder result is false if the listing fails, else stays true
		// whatever the children's results are.
		if (file.isDirectory) {
			// Creates the local folder before recursing, so each child's downloadFile call writes
			// into an existing directory.
			FileOperator.createDirOrFile(file.name, des_rel, 1);
			List<FileItemMethod> list = getFileListFromNet(src_full_path, null);
			if (list == null) {
				return false;
			}
			for (FileItemMethod f : list) {
				downloadFile(f, des_rel + "/" + file.name, handler);
			}
			return is_download_success;
		}
		try {
			// Makes sure the local destination folder exists before writing the file into it.
			File f = new File(des_rel);
			if (!f.exists()) {
				f.mkdirs();
			}
			String response = SyncHttp.httpDownloadFile(mContext, url, new_file_path, getAccessToken(), handler);
			Log.i("TAG", "downloadFile" + response);
			if (response != null && response.contains(Constants.NET_DRIVE_ERROR)) {
				if (response.endsWith("401")) {
					if (isAllowRepeat()) {
						refreshToken();
						return downloadFile(file, des_rel, handler);
					}
				}
				is_download_success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			is_download_success = false;
		}
		return is_download_success;
	}

	/**
	 * Reads the listing cached by getFileListFromNet and makes no request. It returns an empty
	 * list when nothing is cached.
	 */
	public List<FileItemMethod> getFileList(String path) {
		String rel_path = TextUtil.removeNetPathPrefix(path);
		String response = settings.getString(KANBOX_KEY + getUserName() + rel_path, null);
		List<FileItemMethod> list;
		if (TextUtil.isEmpty(response)) {
			list = new ArrayList<FileItemMethod>();
		} else {
			list = parseFileJson(response);
		}
		return list;
	}

	/**
	 * Turns each "contents" entry into a FileItemMethod. Its path gets the net prefix and
	 * delimiter, and its name comes from that path. The date is parsed as "yyyy-MM-dd'T'HH:mm:ss",
	 * and "fileSize" and "isFolder" are copied across.
	 */
	private List<FileItemMethod> parseFileJson(String jsonStr) {
		Log.i("TAG", "jsonStr=" + jsonStr);
		JSONArray content = null;
		try {
			content = new JSONObject(jsonStr).getJSONArray("contents");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<FileItemMethod> list = new ArrayList<FileItemMethod>();
		int lengh = content.length();
		for (int i = 0; i < lengh; i++) {
			FileItemMethod item = new FileItemMethod();
			JSONObject o = content.optJSONObject(i);
			item.path = Constants.NET_PATH_PREFIX + Constants.NET_PATH_DELIMITER + o.optString("fullPath");
			item.name = DirTreeHelper.getNameFromPath(item.path);
			item.lastModified = TextUtil.parseStrigDate(o.optString("modificationDate"), "yyyy-MM-dd'T'HH:mm:ss");
			item.size = o.optLong("fileSize");
			item.isDirectory = o.optBoolean("isFolder");
			list.add(item);
		}
		return list;
	}

	/**
	 * Returns the "hash" of the cached listing for a path, or null when nothing is cached or the
	 * hash is empty. getFileListFromNet sends it so the server can answer "nochange".
	 */
	public String getPathHash(String path) {
		String rel_path = TextUtil.removeNetPathPrefix(path);
		String response = settings.getString(KANBOX_KEY + getUserName() + rel_path, null);
		if (response == null) {
			return null;
		} else {
			try {
				String hash = new JSONObject(response).optString("hash");
				if (!TextUtil.isEmpty(hash)) {
					return hash;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. Example: dir
	 * "/sdcard/x" with name "../y" resolves to "/sdcard/y", which lacks the prefix "/sdcard/x/",
	 * so the result is false.
	 */
	private static boolean isWithinDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			// The added separator keeps "/sdcard/xy" from passing as inside "/sdcard/x". A base
			// that already ends in a separator, like "/", is left as is.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Increments the shared counter first, so calls one to three return true and the fourth
	 * returns false.
	 */
	private boolean isAllowRepeat() {
		s_repeat_index++;
		if (s_repeat_index <= MAX_REPEAT_COUNT) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates both token fields from the reply. It persists them only when both are non-empty,
	 * under keys such as "Kanbox" + user + "access_token".
	 */
	private void saveToken(String response) throws JSONException {
		JSONObject obj = new JSONObject(response);
		access_token = obj.optString("access_token");
		refresh_token = obj.optString("refresh_token");
		if (!TextUtil.isEmpty(access_token) && !TextUtil.isEmpty(refresh_token)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(KANBOX_KEY + getUserName() + "access_token", access_token);
			editor.putString(KANBOX_KEY + getUserName() + "refresh_token", refresh_token);
			editor.commit();
		}
	}

	/**
	 * Reads the prefixed key first, then the key made of user name plus "access_token". Returns
	 * null when neither holds a value.
	 */
	private String getAccessToken() {
		String access_token = settings.getString(KANBOX_KEY + getUserName() + "access_token", null);
		if (TextUtil.isEmpty(access_token)) {
			access_token = settings.getString(getUserName() + KEY_ACCESS_TOKEN, null);
		}
		return access_token;
	}

	/**
	 * Uses the same two-key lookup as getAccessToken, with "refresh_token" in place of
	 * "access_token".
	 */
	private String getRefreshToken() {
		String refresh_token = settings.getString(KANBOX_KEY + getUserName() + "refresh_token", null);
		if (TextUtil.isEmpty(refresh_token)) {
			refresh_token = settings.getString(getUserName() + KEY_REFRESH_TOKEN, null);
		}
		return refresh_token;
	}

	/**
	 * Reports signed in when an access token is stored for the current user name; it does not
	 * check that the token is still valid.
	 */
	public boolean isOauthed() {
		return !TextUtil.isEmpty(getAccessToken());
	}
}
