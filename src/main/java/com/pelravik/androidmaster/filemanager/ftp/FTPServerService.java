/*
 * Runs an Apache FtpServer on port 2121 as an Android service, with settings read from default
 * preferences. onStartCommand starts the server on a new thread, may take wake and Wi-Fi locks,
 * posts an ongoing notification and tells UiUpdater clients. The static running flag and server
 * field are shared with onDestroy under the class lock, so a stop that comes in while startServer
 * is still building cannot leave a server running. getWifiIp depends on Globals.setContext having
 * been called first.
 */
package com.pelravik.androidmaster.filemanager.ftp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Shares a folder of the SD card over FTP with Apache FtpServer on a fixed port, showing an
 * ongoing notification while it runs. Settings come from the default preferences.
 */
public class FTPServerService extends Service {
	private static final String TAG = "FTPServerService";
	private static final int PORT = 2121;
	private static final int NOTIFICATION_ID = 2121;
	/**
	 * Static, so it outlives any one service object. Screens read it through isRunning, and it
	 * blocks a second start.
	 */
	private static boolean running = false;
	private static FtpServer server;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	public static boolean isRunning() {
		return running;
	}

	public static int getPort() {
		return PORT;
	}

	/**
	 * The Wi-Fi address, or null while there is none. WifiInfo gives it as a little-endian int.
	 */
	public static InetAddress getWifiIp() {
		Context context = Globals.getContext();
		if (context == null) {
			return null;
		}
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Zero means there is no Wi-Fi address.
		int ip = wifi.getConnectionInfo().getIpAddress();
		if (ip == 0) {
			return null;
		}
		// The low byte of the int becomes the first octet, so the bytes are taken from the lowest
		// shift up to the highest.
		byte[] address = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
		try {
			return InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static void clearNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// running is set before the thread starts, so a second start request arriving meanwhile
		// does nothing.
		if (!running) {
			running = true;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Locks are taken only when the stay-awake setting is on; releaseLocks copes with
			// either case.
			if (prefs.getBoolean(Constants.FILE_MANAGER_FTP_STAY_AWAKE, false)) {
				takeLocks();
			}
			// The server is built and started off the main thread.
			new Thread() {
				@Override
				public void run() {
					try {
						startServer(prefs);
					} catch (Exception e) {
						Log.e(TAG, "FTP server did not start", e);
						// stopSelf leads to onDestroy, which clears running, releases locks and
						// removes the notification.
						stopSelf();
					}
				}
			}.start();
			// Posted right away, before the server thread has finished starting.
			showNotification();
			UiUpdater.updateClients();
		}
		// After the process is killed, the system does not recreate the service on its own.
		return START_NOT_STICKY;
	}

	/**
	 * Accepting from any network binds every address; Wi-Fi only binds the Wi-Fi address. An empty
	 * user name lets clients in anonymously.
	 */
	private void startServer(SharedPreferences prefs) throws Exception {
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setPort(PORT);
		// With Accept from any network off, Wi-Fi acceptance must be on and a Wi-Fi address must
		// exist. Otherwise the start fails, and the thread's catch stops the service.
		if (!prefs.getBoolean(Constants.FILE_MANAGER_FTP_ACCEPT_NET, false)) {
			InetAddress address = getWifiIp();
			if (!prefs.getBoolean(Constants.FILE_MANAGER_FTP_ACCEPT_WIFI, true) || address == null) {
				throw new IllegalStateException("no network to accept from");
			}
			listenerFactory.setServerAddress(address.getHostAddress());
		}

		String userName = prefs.getString(Constants.FILE_MANAGER_FTP_USERNAME, "");
		boolean anonymous = TextUtil.isEmpty(userName);
		BaseUser user = new BaseUser();
		if (anonymous) {
			user.setName("anonymous");
		} else {
			user.setName(userName);
			user.setPassword(prefs.getString(Constants.FILE_MANAGER_FTP_PASSWORD, ""));
		}
		// The FTP root defaults to the SD card path when no folder is set.
		user.setHomeDirectory(prefs.getString(Constants.FILE_MANAGER_FTP_CHROOTDIR, Util.getSDPath()));
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		// Apache FtpServer treats 0 in these limits as no limit.
		authorities.add(new ConcurrentLoginPermission(0, 0));
		authorities.add(new TransferRatePermission(0, 0));
		user.setAuthorities(authorities);
		// The user is saved into this user manager in code rather than loaded from a file.
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		userManager.save(user);

		ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
		connectionConfig.setAnonymousLoginEnabled(anonymous);
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.addListener("default", listenerFactory.createListener());
		serverFactory.setUserManager(userManager);
		serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());

		// running is checked again under the same lock onDestroy uses. If the service was
		// destroyed while this thread was building, the server is never created.
		synchronized (FTPServerService.class) {
			if (running) {
				server = serverFactory.createServer();
				server.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing running and stopping the server under one lock pairs with the check in
		// startServer.
		synchronized (FTPServerService.class) {
			running = false;
			if (server != null) {
				server.stop();
				server = null;
			}
		}
		releaseLocks();
		clearNotification(this);
		UiUpdater.updateClients();
	}

	private void takeLocks() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.acquire();
		// The application context is used for WifiManager, matching getWifiIp.
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		wifiLock.acquire();
	}

	private void releaseLocks() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	private void showNotification() {
		Intent intent = new Intent(this, TabsActivity.class);
		intent.putExtra(Constants.EXTRA_FILE_MANAGER_FTP_NOTIFICATION, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
		// code. NEW_TASK is required to start an activity from a service.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.FTP_Notification_Running))
				.setTicker(getString(R.string.FTP_Notification_Running))
				.setOngoing(true)
				.setContentIntent(pendingIntent);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
