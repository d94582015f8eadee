/*
 * getHTML receives a page's HTML from script. When NetDriveOauthActivity.type is 1 and the page
 * contains the success text, it asks the Kuaipan singleton for an access token and closes the
 * activity.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.netdrive.Kuaipan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 通过 addJavascriptInterface()将Java对象映射到JS对象
public class JavaScriptInterface {

	private static final String TAG = "MainActivity";
	private Activity context;

	public JavaScriptInterface(Activity activity) {
		context = activity;
	}

	public void getHTML(String html) { // 获取网页内容
		// the page may contain the authorization code, so only its size is logged
		Log.i(TAG, "html length: " + html.length());
		if (NetDriveOauthActivity.type == 1) {
			if (isKuaiPanOauthSuccess(html)) {// 确定是否授权成功
				Kuaipan.getInstance(context).getAccessTokenFromNet("", "");
				context.finish();
			}
		}

	}

	public boolean isKuaiPanOauthSuccess(String html) {
		return html.contains("授权成功");
	}

	/**
	 * Finds the label followed by six digits and returns only the digits, or an empty string when
	 * there is no match.
	 */
	public String getVerifier(String html) {
		String ret = "";
		// 正则表达式规则
		String regEx = "授权码：[0-9]{6}";
		// 编译正则表达式
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(html);
		boolean result = m.find();
		if (result) {
			// The label is four characters long, so substring(4) leaves the six digits.
			ret = m.group(0).substring(4);
		}
		return ret;
	}
}
