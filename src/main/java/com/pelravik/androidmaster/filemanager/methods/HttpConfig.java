/*
 * Holds the server endpoint strings that GetResult posts to. Most of them are ServerAdd81 followed
 * by a path.
 */
package com.pelravik.androidmaster.filemanager.methods;

public class HttpConfig {
	// 软件更新服务器地址
	public static final String ServerAdd = "http://gg.appserver.example";
	/**
	 * This base ends with a slash, so the names appended to it carry no leading slash. ServerAdd
	 * has no trailing slash, so Down_Url adds its own.
	 */
	public static final String ServerAdd81 = "http://gg.appserver.example:81/";
	public static final String UpDateUrl = ServerAdd81 + "check_update";
	/**
	 * soft.xml is read from the same port-81 base as the update check.
	 */
	public static final String GET_SOFT_XML = ServerAdd81 + "soft.xml";
	// 广告接口
	public static final String ADS = ServerAdd81 + "get_ads";
	// 完善资料
	public static final String PERFEXT_INFO = ServerAdd81 + "perfect_info";
	//修改密码
	public static final String CHANGE_PASSWORD = ServerAdd81 + "modify_pw";
	// 快速登陆、注册:quick_login 普通登陆:login
	public static final String QUICK_LOGIN = "quick_login";
	/**
	 * The two login names, unlike the other endpoints, are bare names with no base prepended.
	 */
	public static final String NORMAL_LOGIN = "login";
	// 获取积分：add_accu:uid:token:pid
	public static final String GET_POINTS = ServerAdd81 + "add_accu";
	// 客服反馈接口
	public static final String FEEDBACK_URL = ServerAdd81 + "feedback";
	// 获取排行榜
	public static final String GET_PAI = ServerAdd81 + "get_ranks";
	// 获取签到信息
	public static final String GET_SIGN = ServerAdd81 + "get_sign";
	
	//下载地址
	public static final String Down_Url = ServerAdd + "/view/app-3.html";
}
