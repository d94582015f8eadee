/*
 * Each call makes a new DefaultHttpClient with its own connection manager, limits on connect and
 * read time, and https registered on port 443. Network state is "connected" only when there is an
 * active network that reports being connected.
 */
package com.pelravik.androidmaster.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the http clients of the net drives and reports network state.
 */
public class HttpManager {

	/**
	 * Both timeouts are in milliseconds: 20 seconds to connect, and 60 seconds of silence allowed
	 * while reading.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int SO_TIMEOUT = 60 * 1000;

	public static HttpClient getNewHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		// https in the 4.0 form (a Scheme with a SocketFactory), which the platform's client and
		// httpclient 4.5 both take. Where the platform's SSLSocketFactory is the class loaded (it has
		// only the 4.0 interfaces), 4.5's default https registration fails on connect.
		client.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The caller owns this client; nothing here keeps or shares it.
		return client;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The system service can be missing, and then the answer is no network.
		if (cm == null) {
			return false;
		}
		// This returns null when there is no default network, which counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
