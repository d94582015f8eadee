/*
 * Downloads a URL to a file on its own executor, and the download can be paused, resumed or
 * cancelled. execute(key) runs doInBackground, which picks up any logged progress for the key and
 * then loops: it waits while paused, requests the rest with a Range header, appends to the file
 * and logs progress at each whole percent. A pause ends the current connection, and the next pass
 * resumes from the bytes already written. Once every byte is in, it records completion and returns
 * the path; proVal and saveFile are protected for subclasses.
 */
package com.pelravik.androidmaster.recommend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads one file with a plain GET, resuming with Range from the logged length and waiting
 * while paused. Progress is published as {percent, key}; the result is the saved path, or "" on
 * failure. A package-name key is logged in recommend.DatabaseAdapter.
 */
public class DownAsyncBase extends AsyncTask<String, String, String> {

	// Own pool: a paused task keeps its thread, so it must not hold up the shared serial executor.
	private static final Executor DOWN_EXECUTOR = Executors.newCachedThreadPool();

	private String downUrl;
	private Context context;
	private boolean allowPaused = true;
	/**
	 * The download loop checks this between reads, so a pause takes effect once the current read
	 * returns.
	 */
	boolean paused = false;
	/**
	 * The last published percent, from 0 to 100.
	 */
	protected int proVal = 0;
	protected String saveFile;

	public DownAsyncBase(String downUrl, Context context) {
		this.downUrl = downUrl;
		this.context = context;
	}

	/**
	 * A single-key entry point that runs on DOWN_EXECUTOR instead of AsyncTask's default executor.
	 */
	public final AsyncTask<String, String, String> execute(String key) {
		return executeOnExecutor(DOWN_EXECUTOR, key);
	}

	public int getProVal() {
		return proVal;
	}

	public void setProVal(int proVal) {
		this.proVal = proVal;
	}

	public void pause() {
		if (allowPaused) {
			paused = true;
		}
	}

	public void continued() {
		paused = false;
	}

	/**
	 * true while paused
	 */
	public boolean getDownState() {
		return paused;
	}

	/**
	 * Turning pausing off also resumes a paused download.
	 */
	public void setAllowPaused(boolean allowPaused) {
		this.allowPaused = allowPaused;
		if (!allowPaused) {
			paused = false;
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// An empty key turns off logging: no database reads or writes, and the file name comes
		// from the URL.
		String key = params.length > 0 && params[0] != null ? params[0] : "";
		boolean logged = key.length() > 0;
		DatabaseAdapter db = logged ? DatabaseAdapter.getInstance(context) : null;
		long cur = 0;
		long total = 0;
		String path = null;
		boolean hasLog = false;
		if (logged) {
			Map<String, Object> log = db.queryDownLog(key);
			if (log.get("path") != null) {
				hasLog = true;
				path = (String) log.get("path");
				cur = (Integer) log.get("length");
				total = (Integer) log.get("filesize");
			}
		}
		if (path == null) {
			path = getSavePath(key);
		}
		File file = new File(path);
		// Starts over from 0 when the file is gone or shorter than the logged length, so the Range
		// never asks for bytes past the data on disk.
		if (!file.exists() || file.length() < cur) {
			cur = 0;
		}
		saveFile = path;
		// A logged download that is already complete returns at once, without a request.
		if (hasLog && total > 0 && cur >= total) {
			return finished(key, path, total);
		}
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			while (true) {
				// Checks every 500 ms; cancelling also ends the wait.
				while (paused && !isCancelled()) {
					Thread.sleep(500);
				}
				if (isCancelled()) {
					return "";
				}
				HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				if (cur > 0) {
					conn.setRequestProperty("Range", "bytes=" + cur + "-");
				}
				RandomAccessFile out = null;
				InputStream in = null;
				boolean ended = false;
				try {
					int code = conn.getResponseCode();
					// A 200 means the server ignored the Range and sent the whole file, so writing
					// starts over from 0.
					if (code == HttpURLConnection.HTTP_OK) {
						cur = 0;
					} else if (code != HttpURLConnection.HTTP_PARTIAL) {
						return "";
					}
					int length = conn.getContentLength();
					// An unknown length ends in failure, because the percent and the completion
					// check both need a total.
					if (length <= 0) {
						return "";
					}
					// E.g. resuming at 4000 with a 206 response of 6000 bytes gives a total of
					// 10000.
					total = cur + length;
					if (logged) {
						if (!hasLog) {
							db.addDownLog(path, key, 0, downUrl);
							hasLog = true;
						}
						db.updateDownLogFileSize((int) total, key);
					}
					out = new RandomAccessFile(file, "rw");
					// setLength(cur) cuts off anything past the resume point before new bytes are
					// appended.
					out.setLength(cur);
					out.seek(cur);
					in = conn.getInputStream();
					byte[] buffer = new byte[8192];
					int len;
					// cur * 100 is computed as a long, so large files do not overflow before the
					// division.
					int percent = (int) (cur * 100 / total);
					publish(key, percent);
					while (!paused && !isCancelled()) {
						len = in.read(buffer);
						if (len == -1) {
							ended = true;
							break;
						}
						out.write(buffer, 0, len);
						cur += len;
						// The log is written and progress published only when the whole percent
						// changes.
						int now = (int) (cur * 100 / total);
						if (now != percent) {
							percent = now;
							if (logged) {
								db.updateDownLog(cur, percent, key);
							}
							publish(key, percent);
						}
					}
				} finally {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
					conn.disconnect();
				}
				if (isCancelled()) {
					return "";
				}
				// A pass stopped by pausing has cur below total and ended false, so the loop
				// returns to the wait and resumes from cur.
				if (cur >= total) {
					return finished(key, path, total);
				}
				// The stream ended short of the total, which is a failure rather than a reason to
				// resume.
				if (ended) {
					return "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A cancelled (deleted) download leaves no partial file behind.
	 */
	@Override
	protected void onCancelled(String result) {
		// saveFile is set before the first request, so even a download that never connected
		// removes its file.
		if (saveFile != null) {
			new File(saveFile).delete();
		}
		super.onCancelled(result);
	}

	private String finished(String key, String path, long total) {
		if (key.length() > 0) {
			DatabaseAdapter db = DatabaseAdapter.getInstance(context);
			db.updateDownLog(total, 100, key);
			db.saveAPKtoButique(1, path, key);
		}
		// Skips a second 100 when the loop already published it.
		if (proVal != 100) {
			publish(key, 100);
		}
		return path;
	}

	private void publish(String key, int percent) {
		proVal = percent;
		publishProgress(String.valueOf(percent), key);
	}

	/**
	 * Keyed downloads are named key + ".apk"; otherwise the URL's last path segment is used, or
	 * update.apk when it is empty. Both go in the Downloads folder under Util.getSDPath().
	 */
	private String getSavePath(String key) {
		String name;
		if (key.length() > 0) {
			name = key + ".apk";
		} else {
			name = Uri.parse(downUrl).getLastPathSegment();
			if (name == null || name.length() == 0) {
				name = "update.apk";
			}
		}
		File dir = new File(Util.getSDPath(), Environment.DIRECTORY_DOWNLOADS);
		return new File(dir, name).getPath();
	}

	protected void openFile(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
