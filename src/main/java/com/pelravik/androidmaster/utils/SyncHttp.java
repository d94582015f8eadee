/*
 * Static helpers that send HTTP requests for the net-drive code and turn each reply into a String:
 * the response body on status 200, otherwise Constants.NET_DRIVE_ERROR followed by the status
 * code, or by the error body for httpGet_baidu. GETs and most POSTs use a fresh client from
 * HttpManager.getNewHttpClient(), while one upload builds its multipart body by hand on an
 * HttpURLConnection. The streaming upload and both downloads copy data in 10240-byte chunks. When
 * a Handler is given, they post progress messages with what=3 and a "copy_msg" percentage string,
 * and downloads post what=4 with the saved path at the end. No state is shared between calls.
 */
package com.pelravik.androidmaster.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.netdrive.Parameter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class SyncHttp {
	/**
	 * Appends params as a query string only when it is non-empty, so url "u" with params "a=1"
	 * requests "u?a=1", while null or "" leaves the URL as it is. params are joined as given, so
	 * they must already be URL-encoded.
	 */
	public static String httpGet(String url, String params) throws Exception {
		if (params != null && !params.equals("")) {
			url += "?" + params;
		}

		HttpClient hc = HttpManager.getNewHttpClient();
		Log.i("TAG", url);
		HttpGet hg = new HttpGet(url);
		try {
			HttpResponse hr = hc.execute(hg);

			int red = hr.getStatusLine().getStatusCode();
			String response = null;
			// Only exactly 200 counts as success. Any other code, including 201 or 204, gives the
			// error prefix plus the number, e.g. 404 returns NET_DRIVE_ERROR + "404".
			if (red == 200) {
				response = EntityUtils.toString(hr.getEntity());
			} else {
				// The non-200 body is read here only for printing. It is consumed and does not
				// appear in the returned string.
				System.out.println("Entit=="
						+ EntityUtils.toString(hr.getEntity()));
				response = Constants.NET_DRIVE_ERROR + red;
			}
			return response;

		} catch (Exception e) {
			// Any failure from execute or from reading the body is rethrown as a plain Exception
			// whose cause is the original one.
			throw new Exception(e);
		}

	}

	/**
	 * Works like httpGet, except that on a non-200 status the returned string is the error prefix
	 * followed by the response body instead of the status code, so callers get the server's error
	 * text.
	 */
	public static String httpGet_baidu(String url, String params)
			throws Exception {
		if (params != null && !params.equals("")) {
			url += "?" + params;
		}

		HttpClient hc = HttpManager.getNewHttpClient();
		Log.i("TAG", url);
		HttpGet hg = new HttpGet(url);
		try {
			HttpResponse hr = hc.execute(hg);

			String response = null;
			int red = hr.getStatusLine().getStatusCode();
			if (red == 200) {
				response = EntityUtils.toString(hr.getEntity());
			} else {
				String et = EntityUtils.toString(hr.getEntity());
				System.out.println("Entit==" + et);
				response = Constants.NET_DRIVE_ERROR + et;
			}
			return response;

		} catch (Exception e) {
			throw new Exception(e);
		}

	}

	/**
	 * 直接提交表单形式的参数
	 * 
	 * @param url
	 * @param list
	 *            封装成{@code Parameter}形式的表单数据
	 * @return
	 * @throws Exception
	 */
	public static String httpPost(String url, List<Parameter> list)
			throws Exception {
		// Sends the parameters as a UTF-8 url-encoded form body built by buildNameValuePair. An
		// empty list still sets an empty form entity, and list must not be null because size() is
		// called on it.
		HttpClient hc = HttpManager.getNewHttpClient();
		HttpPost hp = new HttpPost(url);
		if (list.size() >= 0) {
			hp.setEntity(new UrlEncodedFormEntity(buildNameValuePair(list),
					"UTF-8"));
		}

		// Unlike httpGet, exceptions from execute propagate without wrapping, and a non-200 body
		// is left unread.
		HttpResponse hr = hc.execute(hp);

		int red = hr.getStatusLine().getStatusCode();
		String response = null;
		if (red == 200) {
			response = EntityUtils.toString(hr.getEntity());
		} else {
			response = Constants.NET_DRIVE_ERROR + red;
		}
		return response;
	}

	/**
	 * 
	 * @param context
	 * @param url_str
	 * @param filePath
	 * @param handler
	 * @param mAccessToken
	 * @return
	 * @throws Exception
	 * @category 上传文件
	 */
	public static String httpPostFile(Context context, String url_str,
			String filePath, Handler handler, String mAccessToken)
			throws Exception {
		// Builds a multipart/form-data body by hand: one part named "img" carries the file's
		// bytes, framed by a random boundary. Returns the server text on 200 and the error prefix
		// plus the code otherwise. It returns null if any exception occurs, because the outer
		// catch only prints it.
		String result = null;
		// A new random boundary is made for each request. The same value must appear in the
		// Content-Type header, the part opener and the closing delimiter.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		try {
			URL url = new URL(url_str);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);
			// The bearer header is added only when TextUtil.isEmpty reports the token as
			// non-empty.
			if (!TextUtil.isEmpty(mAccessToken)) {
				conn.setRequestProperty("Authorization", "Bearer "
						+ mAccessToken);
			}

			File file = new File(filePath);
			if (file != null) {
				/** * 当文件不为空，把文件包装并且上传 */
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());
				// The part header is "--boundary", Content-Disposition with the file name,
				// Content-Type, and then an empty CRLF line. That empty line separates the part
				// headers from the raw file bytes.
				StringBuffer sb = new StringBuffer();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"img\"; filename=\""
						+ file.getName() + "\"" + LINE_END);
				sb.append("Content-Type: application/octet-stream; charset="
						+ "UTF-8" + LINE_END);
				sb.append(LINE_END);
				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(file);
				long fileSize = file.length();
				int size = 10240;
				byte[] bytes = new byte[size];
				int len = 0;
				long out_len = 0;
				long sendMessageNextPos = 0;
				NumberFormat nf = NumberFormat.getPercentInstance();

				// Example with fileSize 30000 and full 10240-byte reads: out_len goes 10240,
				// 20480, 30000, and each one passes sendMessageNextPos (0, 10240, 20480). So three
				// messages are sent, formatted by the percent NumberFormat as "34%", "68%" and
				// "100%".
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
					out_len += len;
					if (out_len > sendMessageNextPos) {
						sendMessageNextPos += size;
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 3;
							Bundle bdl = new Bundle();
							bdl.putString(
									"copy_msg",
									context.getString(R.string.FileManager_NetDrive_Uploading)
											+ nf.format((float) out_len
													/ (float) fileSize));

							msg.setData(bdl);
							handler.sendMessage(msg);
						}

					}

				}

				is.close();
				// A CRLF ends the file part, and "--boundary--" (the boundary with a trailing
				// "--") is the final delimiter that closes the multipart body.
				dos.write(LINE_END.getBytes());
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
						.getBytes();
				dos.write(end_data);
				dos.flush();
				/**
				 * 获取响应码 200=成功 当响应成功，获取响应的流
				 */
				int res = 401;
				// A failure in getResponseCode is only printed and leaves res at 401, so it comes
				// back as the error prefix plus 401 instead of as an exception.
				try {
					res = conn.getResponseCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.e("TAG", "response code:" + res);
				if (res == 200) {
					Log.e("TAG", "request success");
					InputStreamReader input = new InputStreamReader(conn.getInputStream(), "UTF-8");
					StringBuffer sb1 = new StringBuffer();
					int ss;

					// Reads the reply one char at a time through a UTF-8 reader until end of
					// stream.
					while ((ss = input.read()) != -1) {
						sb1.append((char) ss);
					}
					result = sb1.toString();
					Log.e("TAG", "result : " + result);
					return result;

				} else {
					result = Constants.NET_DRIVE_ERROR + res;
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 
	 * @param url
	 * @param fileName
	 * @param token_str
	 * @return
	 * @throws Exception
	 * @category 上传文件
	 */
	public static String httpPostFile(String url, String fileName,
			String token_str) throws Exception {
		// Posts the raw file bytes as the whole request body (not multipart), labelled
		// application/x-www-form-urlencoded. The token header is skipped only when token_str is
		// null, so an empty token still sends "Bearer ".
		HttpPost hp = new HttpPost(url);
		hp.setHeader("Content-Type", "application/x-www-form-urlencoded");
		if (token_str != null) {
			hp.setHeader("Authorization", "Bearer " + token_str);
		}

		InputStream is = new FileInputStream(fileName);
		// The entity length is the value of is.available() on the newly opened FileInputStream.
		hp.setEntity(new InputStreamEntity(is, is.available()));
		HttpClient httpClient = HttpManager.getNewHttpClient();

		HttpResponse hr = httpClient.execute(hp);

		// The body is read before the status check so that it can be logged for every status. On
		// non-200 it is still left out of the returned value.
		int red = hr.getStatusLine().getStatusCode();
		// the entity can only be read once
		String body = EntityUtils.toString(hr.getEntity());
		Log.i("MainActivity",
				"asdf" + red + " " + body);
		String response = null;
		if (red == 200) {
			response = body;
		} else {
			response = Constants.NET_DRIVE_ERROR + red;
		}
		return response;
	}

	/**
	 * 百度使用的上传图片
	 * 
	 * @param url
	 * @param uri
	 * @param bb
	 * @return
	 */
	public static String httpPostFileForBidu(String url, String uri, byte[] bb)
			throws Exception {
		// Sends bb as a single multipart part named "uploadedfile" whose filename is the text
		// after the last '/' in uri, e.g. "a/b/c.jpg" gives "c.jpg". A uri with no '/' is used
		// whole, because lastIndexOf returns -1. Returns null if the request throws or the client
		// is null.
		String result = null;

		HttpPost hp = new HttpPost(url);
		MultipartEntity entity = new MultipartEntity();
		int index = uri.lastIndexOf("/");
		String name = uri.substring(index + 1, uri.length());
		// 生成二进制区块的正文
		ContentBody bsData = new ByteArrayBody(bb, name);
		entity.addPart("uploadedfile", bsData);
		hp.setEntity(entity);
		HttpClient httpClient = HttpManager.getNewHttpClient();
		if (httpClient != null) {
			try {
				HttpResponse hr = httpClient.execute(hp);
				int red = hr.getStatusLine().getStatusCode();
				if (red == 200) {
					result = EntityUtils.toString(hr.getEntity());
				} else {
					result = Constants.NET_DRIVE_ERROR + red;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 
	 * @param context
	 * @param httpUrl
	 * @param savePath
	 * @param mAccessToken
	 * @param handler
	 * @return
	 * @throws Exception
	 *             返回下载结果
	 */
	public static String httpDownloadFile(Context context, String httpUrl,
			String savePath, String mAccessToken, Handler handler)
			throws Exception {

		// Streams a 200 response into savePath and returns "". Any other status logs the body and
		// returns the error prefix plus the code. Exceptions from execute or from the file streams
		// reach the caller.
		HttpGet hg = new HttpGet(httpUrl);
		if (mAccessToken != null) {
			hg.setHeader("Authorization", "Bearer " + mAccessToken);
		}

		HttpClient httpClient = HttpManager.getNewHttpClient();
		// Redirects are followed, so a URL that answers with a redirect still reaches the file.
		// Both charset parameters are set to UTF-8 on this per-call client.
		httpClient.getParams().setParameter(
				ClientPNames.HANDLE_REDIRECTS, true);
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");
		
		HttpResponse hr = httpClient.execute(hg);
		String result = "";
		int red = hr.getStatusLine().getStatusCode();
		if (red == 200) {
			HttpEntity he = hr.getEntity();

			// When the server sends no length, getContentLength is -1 and the formatted ratio is
			// negative. The copy loop itself never uses fileSize.
			long fileSize = he.getContentLength();
			int size = 10240;

			InputStream is = he.getContent();
			FileOutputStream fs = new FileOutputStream(savePath);
			byte[] bytes = new byte[size];
			int len = 0;
			long out_len = 0;
			long sendMessageNextPos = 0;
			if (is != null) {
				// Uses the same progress scheme as the streaming upload: about one what=3 message
				// per 10240 bytes written.
				while ((len = is.read(bytes)) != -1) {
					fs.write(bytes, 0, len);
					out_len += len;
					if (out_len > sendMessageNextPos) {
						sendMessageNextPos += size;
						if (handler != null) {
							NumberFormat nf = NumberFormat
									.getPercentInstance();
							Message msg = handler.obtainMessage();
							msg.what = 3;
							Bundle bdl = new Bundle();
							bdl.putString("copy_msg",
									context.getString(R.string.FileManager_NetDrive_Downloading) + nf.format((float) out_len
											/ (float) fileSize));
							msg.setData(bdl);
							handler.sendMessage(msg);
						}
					}

				}
				is.close();
				fs.close();
				// what=4 with savePath in obj is sent only after both streams are closed, and only
				// when the content stream was non-null.
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 4;
					msg.obj = savePath;
					handler.sendMessage(msg);
				}
			}

			// An empty string, not null, signals success to callers.
			result = "";
		} else {
			Log.i("TAG", "RR=" + EntityUtils.toString(hr.getEntity()));
			result = Constants.NET_DRIVE_ERROR + red;
		}
		return result;
	}

	/**
	 * Follows the same download flow as httpDownloadFile but sends no Authorization header.
	 * Non-empty params are appended as a query string instead, and a non-200 body is not logged.
	 */
	public static String httpDownloadFileForBaidu(Context context,
			String httpUrl, String savePath, String params, Handler handler)
			throws Exception {
		String preUrl = null;
		if (params != null && !params.equals("")) {
			preUrl = httpUrl + "?" + params;
		} else {
			preUrl = httpUrl;
		}
		HttpGet hg = new HttpGet(preUrl);

		HttpClient httpClient = HttpManager.getNewHttpClient();
		httpClient.getParams().setParameter(
				ClientPNames.HANDLE_REDIRECTS, true);
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");
		
		HttpResponse hr = httpClient.execute(hg);

		String result = null;

		int red = hr.getStatusLine().getStatusCode();
		if (red == 200) {

			HttpEntity he = hr.getEntity();

			long fileSize = he.getContentLength();
			int size = 10240;

			InputStream is = he.getContent();
			FileOutputStream fs = new FileOutputStream(savePath);
			byte[] bytes = new byte[size];
			int len = 0;
			long out_len = 0;
			long sendMessageNextPos = 0;
			if (is != null) {
				while ((len = is.read(bytes)) != -1) {
					fs.write(bytes, 0, len);
					out_len += len;
					if (out_len > sendMessageNextPos) {
						sendMessageNextPos += size;
						if (handler != null) {
							NumberFormat nf = NumberFormat
									.getPercentInstance();
							Message msg = handler.obtainMessage();
							msg.what = 3;
							Bundle bdl = new Bundle();
							bdl.putString("copy_msg",
									context.getString(R.string.FileManager_NetDrive_Downloading)
											+ nf.format((float) out_len
													/ (float) fileSize));
							msg.setData(bdl);
							handler.sendMessage(msg);
						}
					}

				}
				is.close();
				fs.close();
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 4;
					msg.obj = savePath;
					handler.sendMessage(msg);
				}
			}

			result = "";

		} else {
			result = Constants.NET_DRIVE_ERROR + red;
		}
		return result;
	}

	/**
	 * Maps each Parameter to a BasicNameValuePair in list order. Duplicate names are kept, so the
	 * form body repeats them.
	 */
	private static List<BasicNameValuePair> buildNameValuePair(
			List<Parameter> list) {
		List<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();

		for (Parameter p : list) {
			BasicNameValuePair bmp = new BasicNameValuePair(p.getName(),
					p.getValue());
			result.add(bmp);
		}

		return result;
	}
}
