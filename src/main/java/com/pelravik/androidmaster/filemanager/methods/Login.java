/*
 * Builds JSON request bodies and posts them with HttpSender, returning its response text
 * unchanged. getFastUuid fills the body entirely from the ClientDeviceInfo singleton for a quick
 * login, while login combines the account and password with that device's unionid and did. A
 * JSONException while filling is only printed, so a partly filled body is still sent.
 */
package com.pelravik.androidmaster.filemanager.methods;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {
	public static final String TYPE_REG="reg";
	
	public static String getFastUuid(){
		JSONObject jb = new JSONObject();
		try {
			jb.put("netmode", ClientDeviceInfo.getInstance().netmode);
			jb.put("pv", ClientDeviceInfo.getInstance().pv);
			jb.put("version", ClientDeviceInfo.getInstance().version);
			jb.put("mac", ClientDeviceInfo.getInstance().mac);
			jb.put("imei", ClientDeviceInfo.getInstance().imei);
			jb.put("imsi", ClientDeviceInfo.getInstance().imsi);
			jb.put("unionid", ClientDeviceInfo.getInstance().unionid);
			jb.put("system", ClientDeviceInfo.getInstance().system);
			// pmodel is filled from the nickname field.
			jb.put("pmodel", ClientDeviceInfo.getInstance().nickname);
			jb.put("did ", ClientDeviceInfo.getInstance().did);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpSender.post("http://api.example:81/quick_login", null, jb.toString());
	}
	
	public static String login(String account, String password, int ver, String pack){
		JSONObject jb = new JSONObject();
		try {
			jb.put("account", account);
			jb.put("password", password);
			jb.put("ver", ver);
			jb.put("unionid", ClientDeviceInfo.getInstance().unionid);
			jb.put("did ", ClientDeviceInfo.getInstance().did);
			jb.put("package", pack);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return HttpSender.post("http://api.example:81/login", null,jb.toString());
	}
}
