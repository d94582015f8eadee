/*
 * Joins request parameters into one URL-encoded string, which the Baidu client appends to its
 * URLs.
 */
package com.pelravik.androidmaster.filemanager.netdrive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds the query or form text of the net drive OAuth requests.
 */
public class OAuth {

	/**
	 * "n1=v1&n2=v2" in list order, names and values URL-encoded as UTF-8.
	 */
	public static String getPostParams_v2(List<Parameter> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Parameter p : params) {
			// The separator goes before every pair but the first; an empty list gives "".
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder turns spaces into + and commas into %2C, so scope basic,netdisk is sent
			// as scope=basic%2Cnetdisk.
			sb.append(URLEncoder.encode(p.getName(), "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
