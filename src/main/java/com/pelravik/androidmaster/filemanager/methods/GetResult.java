/*
 * Builds JSON request bodies for the app's server calls and posts them through HttpSender.post.
 * Each method returns the response string unchanged. Every method follows the same steps: fill a
 * JSONObject with its arguments under fixed keys, post the object's text to the matching
 * HttpConfig endpoint with null as the second argument, and hand the result back for the caller to
 * parse. Nothing here checks the response.
 */
package com.pelravik.androidmaster.filemanager.methods;

import org.json.JSONException;
import org.json.JSONObject;

public class GetResult {
	/**
	 * 广告
	 *
	 * <pre>
	 * {"uid": String}
	 *
	 * <pre>
	 * @param uid
	 * @return
	 */
	public static String getADS(String uid){
		// The body is just {"uid": uid}. Unlike the other calls, no token is sent.
		JSONObject jb = new JSONObject();
		try {
			jb.put("uid", uid);
		} catch (JSONException e) {
			// If a put fails, the stack trace is printed and the method carries on. It then posts
			// whatever keys were already added.
			e.printStackTrace();
		}
		String ret = HttpSender.post(HttpConfig.ADS, null, jb.toString());
		return ret;
	}
	
	/**
	 * 完善资料
	 * 
	 * <pre>
	 * {"uid":String,"token":String,"account":String,"nick":String,"sex":String"password":String,"phone":String,"question":String,"answer":String}
	 * 
	 * <pre>
	 * @param uid
	 * @param token
	 * @param account
	 * @param nick
	 * @param sex
	 * @param password
	 * @param phone
	 * @param question
	 * @param answer
	 * @return
	 */
	public static String perfect(String uid,String token,String account,String nick,String sex,String password,String phone,String question,String answer){
		// All nine values go in as strings, including sex. The keys match the parameter names, so
		// adding a field needs both a new parameter and a put here.
		JSONObject jb = new JSONObject();
		try {
			jb.put("uid", uid);
			jb.put("token", token);
			jb.put("account", account);
			jb.put("nick", nick);
			jb.put("sex", sex);
			jb.put("password", password);
			jb.put("phone", phone);
			jb.put("question", question);
			jb.put("answer",answer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String ret = HttpSender.post(HttpConfig.PERFEXT_INFO, null, jb.toString());
		return ret;
	}
	
	/**
	 * 修改密码
	 * @param uid
	 * @param token
	 * @param oldpw
	 * @param newpw
	 * @return
	 */
	public static String ChangePassword(String uid,String token,String oldpw,String newpw){
		JSONObject jb = new JSONObject();
		try {
			jb.put("uid", uid);
			jb.put("token", token);
			// The old and new passwords are sent as given, under the keys oldpw and newpw.
			jb.put("oldpw", oldpw);
			jb.put("newpw", newpw);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String ret = HttpSender.post(HttpConfig.CHANGE_PASSWORD, null, jb.toString());
		return ret;
	}
	
	/**
	 * 获取积分
	 * 
	 * <pre>
	 * {"uid":String,"token":String,"pid":String}
	 * <pre>
	 * @param uid
	 * @param token
	 * @param pid
	 * @return
	 */
	public static String getPoiont(String uid,String token,String pid){
		JSONObject jb = new JSONObject();
		try {
			// pid is forwarded unchanged alongside the session pair uid and token.
			jb.put("uid", uid);
			jb.put("token", token);
			jb.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String ret = HttpSender.post(HttpConfig.GET_POINTS, null, jb.toString());
		return ret;
	}
	
	/**
	 * 发送反馈信息
	 * 
	 * <pre>{"uid":String,"package":String,"msg":String,"ver":int,"token":String}<pre>
	 * @param uid
	 * @param token
	 * @param msg
	 * @param pack
	 * @param ver
	 * @return
	 */
	public static String Feedback(String uid,String token,String msg,String pack,int ver){
		JSONObject jb = new JSONObject ();
		try {
			jb.put("uid", uid);
			// The pack argument goes out under the key "package", not "pack".
			jb.put("package", pack);
			jb.put("token", token);
			jb.put("msg", msg);
			// ver is put as an int, so it appears in the JSON as a number, for example 12 rather
			// than "12".
			jb.put("ver", ver);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String ret = HttpSender.post(HttpConfig.FEEDBACK_URL, null, jb.toString());
		return ret;
	}
	
	/**
	 * Description:向服务器查询更新信息
	 * @param uid 用户ID
	 * @param token 对应uid的session（会话名字）
	 * @param pack 包名字(应用在什么环境下)
	 * @param ver 当前软件版本号
	 * @return
	 */
	public static String CheckUpdate(String uid,String token,String pack,int ver){
		JSONObject jb = new JSONObject();
		try {
			// Same keys as Feedback minus msg, posted to UpDateUrl instead.
			jb.put("uid", uid);
			jb.put("package", pack);
			jb.put("token", token);
			jb.put("ver", ver);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String ret = HttpSender.post(HttpConfig.UpDateUrl, null, jb.toString());
		return ret;
	}
	
	/**
	 * 获取排行榜
	 * @param uid
	 * @param token
	 * @return
	 */
	public static String getRanks(String uid,String token){
		JSONObject jb = new JSONObject();
		try {
			// getRanks and getSign send the same two keys and differ only in the endpoint.
			jb.put("uid", uid);
			jb.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String ret = HttpSender.post(HttpConfig.GET_PAI, null, jb.toString());
		return ret;
	}
	
	/**
	 * 获取签到信息
	 * @param uid
	 * @param token
	 * @return
	 */
	public static String getSign(String uid,String token){
		JSONObject jb = new JSONObject();
		try {
			jb.put("uid", uid);
			jb.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String ret = HttpSender.post(HttpConfig.GET_SIGN, null, jb.toString());
		return ret;
	}
}
