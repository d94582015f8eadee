/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it writes the
 * stack trace to error.log under the app's data directory, starts a background upload of that log,
 * waits three seconds, clears notifications and kills the process. init(Context) must run before
 * any crash, since it sets the context and log path that the other methods read. Only an HTTP 200
 * reply deletes the log; otherwise it stays on disk for a later sendReportsToServer call.
 */
package com.pelravik.androidmaster.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelravik.androidmaster.ads.PhoneInfo;
import com.pelravik.androidmaster.filemanager.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;

public class UEHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "UEHandler";
	public static final boolean DEBUG = true;
	/**
	 * getInstance creates the single instance on its first call, without locking.
	 */
	private static UEHandler INSTANCE;
	private Context mContext;

	private UEHandler() {
	}

	public static UEHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UEHandler();
		}

		return INSTANCE;
	}

	public void init(Context ctx) {
		mContext = ctx;
		// ERRORLOG is static, so getErrorLog, write2ErrorLog and delectErrorLog all use the path
		// set by the latest init. Before init it is null.
		ERRORLOG = "/data/data/" + mContext.getPackageName() + "/error.log";
		// The previous default handler is saved before this instance replaces it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static String ERRORLOG;

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The three-second pause lets the upload thread started in handleException run
				// before the process is killed. A thread still running at that point ends with the
				// process.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				if (DEBUG) {
					Log.e(TAG, "Error : ", e);
				}
			}

			NotificationManager myNotiManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll removes every notification this app has posted before the process is
			// killed.
			myNotiManager.cancelAll();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	private PrintStream printStream;
	private ByteArrayOutputStream baos;

	private boolean handleException(Throwable ex) {

		if (ex != null) {
			// The stack trace is captured in memory through a PrintStream over a byte buffer, then
			// decoded with the platform default charset.
			baos = new ByteArrayOutputStream();
			printStream = new PrintStream(baos);
			ex.printStackTrace(printStream);
			byte[] data = baos.toByteArray();
			String errorInfoMain = new String(data);

			this.write2ErrorLog(errorInfoMain);
			this.sendReportsToServer();
		}

		return true;
	}

	/**
	 * Sends the stored error log together with the IMEI, app version, device
	 * model and OS version to the server.
	 */
	public void sendReportsToServer() {
		// No upload is attempted when checkNetType returns -1, so the log stays on disk.
		int nett = PhoneInfo.checkNetType(mContext);
		if (nett != -1) {
			final String errorStr = this.getErrorLog();
			// getErrorLog returns null only when the log file does not exist.
			if (errorStr != null) {
				// The request runs on a new thread. Any failure inside it is only printed and
				// leaves the log file in place.
				new Thread() {
					public void run() {
						String imei = "";
						try {
							// Store the IMEI in TelephonyManager object
							TelephonyManager tm = (TelephonyManager) mContext
									.getSystemService(Context.TELEPHONY_SERVICE);
							// Get the IMEI and store it in the imei variable.
							imei = tm.getDeviceId();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// "1.0.0" is kept only if the package lookup throws.
						String versionName = "1.0.0";
						try {
							versionName = mContext.getPackageManager()
									.getPackageInfo(mContext.getPackageName(),
											0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						String info = "appver：" + versionName + ";error:"
								+ errorStr + ";model:" + Build.MODEL + ";os:"
								+ Build.VERSION.RELEASE;
						String app_str = null;
						try {
							// info and the app name go into the query string, so both are
							// URL-encoded as UTF-8. imei is inserted without encoding.
							info = URLEncoder.encode(info, "UTF-8");
							app_str = URLEncoder.encode(
									mContext.getString(R.string.app_name),
									"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						String urlAPI = "http://errors.example/and/Resp.aspx?imei="
								+ imei + "&content=" + info + "&app=" + app_str
								+ "&type=error";

						HttpGet httpRequest = null;

						try {
							httpRequest = new HttpGet(urlAPI);
							DefaultHttpClient httpclient = new DefaultHttpClient();
							PhoneInfo.setProxy(httpclient, nett);
							HttpParams httpParameters = httpclient.getParams();
							// 20-second connect and read timeouts limit how long the upload thread
							// can wait.
							HttpConnectionParams.setConnectionTimeout(
									httpParameters, 20000);
							HttpConnectionParams.setSoTimeout(httpParameters,
									20000);
							HttpResponse httpResponse = httpclient
									.execute(httpRequest);
							if (httpResponse != null) {
								if (httpResponse.getStatusLine()
										.getStatusCode() == 200) {
									// The log is deleted only on a 200 reply, so a failed send
									// keeps it for another try.
									delectErrorLog();
								}
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * This method is to write the error log.
	 * 
	 * @param content
	 *            the error log that needs to write into the text file.
	 */
	private synchronized void write2ErrorLog(String content) {
		FileOutputStream fos = null;
		try {
			// Deleting and recreating the file means it holds only the latest trace, not a
			// history.
			File file = new File(ERRORLOG);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();

			fos = new FileOutputStream(file);

			fos.write(content.getBytes());

		} catch (IOException e2) {
			e2.toString();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * @return
	 * 
	 *         取出log记录信息
	 */
	public synchronized String getErrorLog() {
		String res = "";
		FileInputStream fin = null;
		try {
			File file = new File(ERRORLOG);
			if (!file.exists()) {
				return null;
			}
			fin = new FileInputStream(file);
			// Reads the whole file into one buffer sized from file.length(), using a single read
			// call, and decodes it as UTF-8. An IOException makes it return "".
			int length = (int) file.length();
			byte[] buffer = new byte[length];
			fin.read(buffer, 0, length);
			res = EncodingUtils.getString(buffer, "UTF-8");
			if (fin != null) {
				fin.close();
			}
		} catch (IOException e2) {
			e2.toString();
		}
		return res;
	}

	/**
	 * Deletes the error log file.
	 */
	public static void delectErrorLog() {
		// It is static so the anonymous upload thread can call it; it uses the path set by init.
		File file = new File(ERRORLOG);
		if (file.exists()) {
			file.delete();
		}

	}

}
