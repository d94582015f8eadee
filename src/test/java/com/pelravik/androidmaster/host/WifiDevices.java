/*
 * Supplies the Wi-Fi manager, the camera and the surface events for the send and receive flows,
 * all on loopback addresses. install puts one Radio into the app's base context. Radio keeps the
 * hotspot name and the network in range in fields, and on every state change it rewrites the
 * connection info and DHCP lease through address(), so what the app reads matches whether the
 * phone is hosting, joined or off. Lens keeps the camera the app opens so show can feed it a QR
 * frame, and showSurfaces fires surfaceCreated so a preview can begin.
 */
package com.pelravik.androidmaster.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Devices of the Wi-Fi send and receive jobs: the phone's Wi-Fi with its hotspot, the camera, and
 * the display that gives a camera preview its surface. Addresses are on loopback: the hotspot
 * phone has {@link #HOTSPOT_IP} (a phone's 192.168.43.1), the phone that joins it gets
 * {@link #JOINED_IP}. The other phone is the test's, over these addresses.
 */
public final class WifiDevices {

	public static final String HOTSPOT_IP = "127.0.43.1";
	public static final String JOINED_IP = "127.0.43.2";

	/**
	 * Created by the first install and reused by every later one.
	 */
	private static Radio radio;

	private WifiDevices() {
	}

	/**
	 * Gives the app the phone's Wi-Fi service (after Host.setUp()); the same one for every test of
	 * a class, since the app keeps it in statics.
	 */
	public static Radio install() {
		Application app = RuntimeEnvironment.getApplication();
		if (radio == null) {
			radio = new Radio(app, (WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		}
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.WIFI_SERVICE, radio);
		return radio;
	}

	/**
	 * Wi-Fi of a phone whose service still has the hotspot calls the app reaches by reflection
	 * (setWifiApEnabled, isWifiApEnabled, getWifiApState). The rest is Robolectric's Wi-Fi.
	 */
	public static class Radio extends WifiManager {
		private String hotspot;
		private String inRange;

		Radio(Context context, WifiManager robolectric) {
			// Shares the service of Robolectric's own WifiManager, so calls Radio does not
			// override behave as Robolectric's do.
			super(context, ReflectionHelpers.getField(robolectric, "mService"), Looper.getMainLooper());
			// Starts with no SSID, no address and network id -1.
			address(null, null, 0, -1);
		}

		public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
			// When disabling, config is never read and may be null; when enabling, its SSID is
			// taken as it is.
			hotspot = enabled ? config.SSID : null;
			// Turning the hotspot on gives this phone HOTSPOT_IP with no server; turning it off
			// clears the address.
			address(null, enabled ? HOTSPOT_IP : null, 0, -1);
			return true;
		}

		@Override
		public boolean isWifiApEnabled() {
			return hotspot != null;
		}

		@Override
		public int getWifiApState() {
			return hotspot != null ? WIFI_AP_STATE_ENABLED : WIFI_AP_STATE_DISABLED;
		}

		/** The name of the hotspot while it is on, else null. */
		public String hotspot() {
			return hotspot;
		}

		/** Another phone's open hotspot of this name is in range. */
		public void inRange(String ssid) {
			inRange = ssid;
		}

		/** Joining the hotspot in range connects: the phone gets JOINED_IP from it. */
		@Override
		public boolean enableNetwork(int id, boolean attemptConnect) {
			boolean ok = super.enableNetwork(id, attemptConnect);
			WifiConfiguration c = shadowOf(this).getWifiConfiguration(id);
			// WifiConfiguration keeps an SSID in double quotes, so the name in range is quoted
			// before comparing. Only an attempted connection to that network counts as joining.
			if (ok && attemptConnect && c != null && c.SSID.equals("\"" + inRange + "\"")) {
				// The lease names HOTSPOT_IP as both server and gateway.
				address(inRange, JOINED_IP, value(HOTSPOT_IP), id);
				ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Marks a connected Wi-Fi network as active, then broadcasts the network change so
				// the app's receivers learn of it.
				shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NETWORK_STATE_CHANGED_ACTION));
			}
			return ok;
		}

		@Override
		public boolean disconnect() {
			// Leaving a network keeps the hotspot's own address while the hotspot is on.
			address(null, hotspot != null ? HOTSPOT_IP : null, 0, -1);
			return super.disconnect();
		}

		/** The connection info and DHCP lease the phone reports. */
		private void address(String ssid, String ip, int server, int networkId) {
			// Builds a new info and lease on every call, so nothing of the previous state
			// survives.
			WifiInfo info = ShadowWifiInfo.newInstance();
			ShadowWifiInfo s = Shadow.extract(info);
			if (ssid != null) {
				s.setSSID(ssid);
			}
			s.setNetworkId(networkId);
			DhcpInfo dhcp = new DhcpInfo();
			if (ip != null) {
				try {
					s.setInetAddress(InetAddress.getByName(ip));
				} catch (java.net.UnknownHostException e) {
					throw new IllegalArgumentException(e);
				}
				// Without an ip, the lease's address and netmask stay 0.
				dhcp.ipAddress = value(ip);
				dhcp.netmask = value("255.255.255.0");
			}
			// server already comes in Android's int form; 0 means there is none.
			dhcp.serverAddress = server;
			dhcp.gateway = server;
			shadowOf(this).setConnectionInfo(info);
			shadowOf(this).setDhcpInfo(dhcp);
		}

		/** An address as Android keeps it in an int: the first byte lowest. */
		private static int value(String ip) {
			String[] b = ip.split("\\.");
			int v = 0;
			// Reading the parts from last to first and shifting each left by 8 leaves the first
			// part in the lowest byte: a.b.c.d becomes d<<24 | c<<16 | b<<8 | a. A last part above
			// 127 makes the int negative.
			for (int i = 3; i >= 0; i--) {
				v = (v << 8) | Integer.parseInt(b[i]);
			}
			return v;
		}
	}

	/** The phone's back camera; remembers the one opened, so a test can put a scene before it. */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		private static Camera open;

		/** A phone with one camera, on its back. */
		public static void fit() {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			info.orientation = 90;
			ShadowCamera.clearCameraInfo();
			ShadowCamera.addCameraInfo(0, info);
		}

		@Implementation
		protected static Camera open(int cameraId) {
			// Keeps what ShadowCamera.open returns, so show reaches the same camera; show must
			// therefore come after the app has opened it.
			open = ShadowCamera.open(cameraId);
			return open;
		}

		/**
		 * The camera's next preview frame (NV21, at the preview size) shows text as a QR code,
		 * filling the middle of the picture.
		 */
		public static void show(String text) throws Exception {
			Camera.Size size = open.getParameters().getPreviewSize();
			// Example: a 640 x 480 preview gives side 360, a frame of 460800 bytes, left 140 and
			// top 60.
			int side = Math.min(size.width, size.height) * 3 / 4;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			// An NV21 frame is a luma plane of width*height bytes followed by interleaved chroma
			// of half that size. The first fill sets all of the luma, and the second overwrites
			// the chroma part.
			Arrays.fill(frame, (byte) 0xEB);
			Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
			int left = (size.width - side) / 2, top = (size.height - side) / 2;
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (code.get(x, y)) {
						// Each set module lowers only the luma byte at its position, inside the
						// centred side-by-side square.
						frame[(top + y) * size.width + left + x] = 0x10;
					}
				}
			}
			ShadowCamera camera = Shadow.extract(open);
			// ShadowCamera hands the frame to the preview callback the app registered.
			camera.invokePreviewCallback(frame);
		}
	}

	/** The display makes the surfaces of the screen's SurfaceViews, which tells their holders. */
	public static void showSurfaces(Activity a) {
		showSurfaces(a.getWindow().getDecorView());
	}

	private static void showSurfaces(View v) {
		// Only surfaceCreated is called, and a SurfaceView is not searched any further.
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
			// The callbacks are copied to an array first, so a callback that changes the holder's
			// list does not disturb the loop.
			for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				c.surfaceCreated(holder);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				showSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
