/*
 * Turns JSON response strings from the server into model objects, one parser per response type.
 * Most parsers count a response as successful only when its result field is the integer 0, and
 * report failure by returning null, an empty value or a failure code instead of throwing, so
 * callers must check the return. Every exception, malformed JSON included, is caught and logged
 * under the parse tag.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.util.Log;

import com.pelravik.androidmaster.recommend.AccuResult;
import com.pelravik.androidmaster.recommend.PaiHang;
import com.pelravik.androidmaster.recommend.PasswordResult;
import com.pelravik.androidmaster.recommend.Result;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaseUtil {
	private static final String PARSE = "parse";
	public static UserInfo ParseRegist(String content){
		UserInfo userinfo = new UserInfo();
		try {
			JSONObject obj = new JSONObject(content);
			// equals(0) compares with Integer 0, so a result sent as the string "0" counts as
			// failure; failure and parse errors both return null.
			if(obj.get("result").equals(0)){
					
					userinfo.setUid(obj.optString("uid"));
					userinfo.setPwd(obj.optString("password"));
			}else{
				userinfo = null;
			}
		} catch (Exception e) {
			userinfo= null;
			Log.e(PARSE, "注册失败。。。。。。。。。。。。。。。");
		}		
		
		return userinfo;
	}
	public static UserInfo ParseUserInfo(String content){
		UserInfo userinfo = new UserInfo();
		
		try {
			JSONObject obj = new JSONObject(content);
			if(obj.get("result").equals(0)){
				userinfo.setDid(obj.optLong("did", 0));
				userinfo.setUid(obj.optString("uid"));
				userinfo.setNickname(obj.optString("nick"));
				userinfo.setAccu(obj.optInt("accu"));
				userinfo.setToken(obj.optString("token"));
				userinfo.setInfop(obj.optString("infop"));
				userinfo.setUpdateStatus(obj.optInt("update"));
				userinfo.setUpDownUrl(obj.optString("url"));
				userinfo.setUpDowndesc(obj.optString("desc"));
			}else{
				userinfo = null;
			}
		} catch (Exception e) {
			userinfo= null;
			Log.e(PARSE, "用户信息解析失败..............");
		}
		
		
		
		return userinfo;
	}
	
	public static Result Parseresult(String content){
		Result r = new Result();
		try {
			JSONObject obj = new JSONObject(content);
			if(obj.get("result").equals(0)){
					r.setInfop(obj.optString("infop"));
					r.setMsg(obj.optString("msg"));
					r.setNick(obj.optString("nick"));
					r.setPassword(obj.optString("password"));
			}else{
				r = null;
			}
		} catch (Exception e) {
			Log.e(PARSE, "用户信息解析失败..............");
			r = null;
		}
		
		
		return r;
	}

	public static ArrayList<ADSInfo> ParseADSInfo(String content){
		
		ArrayList<ADSInfo> list;
		
		try {
			JSONObject obj = new JSONObject(content);
			
			list = new ArrayList<ADSInfo>();
			 
			// A nonzero result returns the empty list built above; a missing valus array makes
			// getJSONArray throw, which returns null.
			if(obj.getInt("result") == 0){
				
				JSONArray valus = obj.getJSONArray("valus");
	 			
				if(valus != null){
					
					for(int i = 0; i < valus.length(); i++){
						
						JSONObject tmp = valus.getJSONObject(i);
						ADSInfo adsinfo = new ADSInfo();
						adsinfo.setPackage(tmp.optString("package"));
						adsinfo.setUrl(tmp.optString("url")); 
						adsinfo.setContent(tmp.optString("content"));
						adsinfo.setTitle(tmp.optString("title"));
						adsinfo.setResult(tmp.optString("result"));
						adsinfo.setIcoURL(tmp.optString("icon"));
						list.add(adsinfo);
					}
					
					return list;
				}
			} 
		} catch (Exception e) {
			Log.e(PARSE, "用户信息解析失败..............");
			list = null;
		}
		
		
		return list;
	}
	
	public static PasswordResult Parpwdseresult(String content){
		PasswordResult result;
		try {
			JSONObject obj = new JSONObject(content);
			// Unlike the other parsers, success here requires result to be the string "0"; any
			// other value still builds a failed PasswordResult carrying the server's msg, and only
			// unparsable input returns null.
			if(obj.get("result").equals("0")){
				result = new PasswordResult(obj.optString("msg"),true);
			}else{
				result = new PasswordResult(obj.optString("msg"),false);
			}
		} catch (Exception e) {
			Log.e(PARSE, "用户信息解析失败..............");
			result = null;
		}
		
		
		return result;
	}
	public static ArrayList<PaiHang> ParsePai(String content){
		// Always returns a list: after a parse error it holds the entries read before the failure,
		// possibly none.
		ArrayList<PaiHang> ps = new ArrayList<PaiHang>();
		try {
			JSONObject obj = new JSONObject(content);
			JSONArray jay = obj.getJSONArray("list");
			for(int i = 0;i < jay.length();i++ ){
				obj = jay.getJSONObject(i);
				PaiHang p  = new PaiHang();
				
				p.setNickname(obj.optString("nick"));
			
				p.setPoints(obj.optString("accu"));
				
				ps.add(p);
			}
		} catch (Exception e) {
			Log.e(PARSE,"解析排行榜失败",e);
		}
		return ps;
		
	}
	public static AccuResult ParseAccuResult(String content){
		AccuResult accuresult = new AccuResult();
		try {
			JSONObject obj = new JSONObject(content);
			if(obj.get("result").equals(0)){
				accuresult.setResult(0);
				accuresult.setMsg(obj.optString("msg"));
				accuresult.setAccu(obj.optString("accu"));
			}else{
				accuresult.setResult(1);
				accuresult.setMsg(obj.optString("msg"));
			}
		} catch (Exception e) {
			Log.e(PARSE,"解析获取积分失败",e);
			// A parse failure reports result 1 with the error text in accu rather than in msg.
			accuresult.setResult(1);
			accuresult.setAccu("解析异常");
		}
		return accuresult;
		
	}
	public static String ParseSign(String content){
		String sign;
		try {
			JSONObject obj = new JSONObject(content);
			if(obj.get("result").equals(0)){
				// getString throws when sign is missing, so that case also ends as an empty
				// string.
				sign = obj.getString("sign");
			}else {
				sign = "";
			}
		} catch (Exception e) {
			Log.e(PARSE,"解析签名失败",e);
			sign = "";
		}
		return sign;
		
	}
}
