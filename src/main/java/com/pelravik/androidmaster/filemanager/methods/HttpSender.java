/*
 * Posts a JSON body to a URL with a 15 s connect and 30 s read timeout and returns the reply as
 * UTF-8 text. Any status other than 200, and any exception, gives "" instead of throwing, so
 * callers cannot tell an empty reply from a failure.
 */
package com.pelravik.androidmaster.filemanager.methods;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts JSON text to the app server and returns the reply text, or "" on any failure.
 */
public class HttpSender {
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	public static String post(String url, Map<String, String> headers, String json) {
		HttpURLConnection conn = null;
		try {
			byte[] body = json.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Caller headers are applied after this line, so a Content-Type in headers replaces
			// it.
			conn.setRequestProperty("Content-Type", "application/json");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// The body length is known in advance, so it is streamed as one fixed-length body.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
			// Only 200 counts as success; any other status, including other 2xx codes, returns "".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream is = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return "";
		} finally {
			// The connection is released on every path, including the early returns and
			// exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
