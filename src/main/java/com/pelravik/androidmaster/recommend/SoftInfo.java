/*
 * Mutable record for one downloadable app: listing data, download link and package, save path,
 * counters and a display icon. The raw icon is kept in icon, and setIcon(Object) also decodes it
 * into the appShowIcon bitmap, while the String overload stores it without decoding.
 * DownManagerService builds these from the database or receives them from callers, keys them by
 * package name, and stores download progress in click.
 */
package com.pelravik.androidmaster.recommend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class SoftInfo {
	private int seq;
	/**
	 * Holds either a byte[] image or a String, depending on which setIcon overload ran; the
	 * constructor stores it without decoding.
	 */
	private Object icon;
	private Bitmap appShowIcon;
	private String point;
	private String star;
	private String title;
	private String url;
	private String packageName;
	private String ver;
	private int stype;
	private String size;
	private String apkSavePath;
	private int newApp;
	private int dataVer;
	/**
	 * DownManagerService writes the task's progress value here when a download starts.
	 */
	private int click;
	private int pri;
	private int adid;
	private int downlength;
	private int times;
	private int downed = 0;
	private String appInfo;
	private String author;
	private String remark;
	private String msgType;

	public SoftInfo() {

	}

	/**
	 * Parameters do not map by name: infoUrl is stored in apkSavePath and state in stype.
	 */
	public SoftInfo(Object icon, String title, String url,
			String packageName, String ver, String size, String infoUrl,
			int state, String appInfo, String author) {
		this.icon = icon;
		this.title = title;
		this.url = url;
		this.packageName = packageName;
		this.ver = ver;
		this.size = size;
		this.apkSavePath = infoUrl;
		this.stype = state;
		this.appInfo = appInfo;
		this.author = author;
	}

	public Object getIcon() {
		return icon;
	}

	public int getDownlength() {
		return downlength;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public void setDownlength(int downlength) {
		this.downlength = downlength;
	}

	/**
	 * Chosen for any argument whose static type is not String; a non-null value that is not a
	 * byte[] throws ClassCastException in setAppShowIcon.
	 */
	public void setIcon(Object icon) {
		this.icon = icon;
		setAppShowIcon(icon);
	}

	/**
	 * Overload resolution picks this one for String arguments, so no decoding is tried and
	 * appShowIcon is left unchanged.
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getAdid() {
		return adid;
	}

	public void setAdid(int adid) {
		this.adid = adid;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public int getStype() {
		return stype;
	}

	public void setStype(int stype) {
		this.stype = stype;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getApkSavePath() {
		return apkSavePath;
	}

	public void setApkSavePath(String apkSavePath) {
		this.apkSavePath = apkSavePath;
	}

	public int getNewApp() {
		return newApp;
	}

	public void setNewApp(int newApp) {
		this.newApp = newApp;
	}

	public int getDataVer() {
		return dataVer;
	}

	public void setDataVer(int dataVer) {
		this.dataVer = dataVer;
	}

	public int getClick() {
		return click;
	}

	public void setClick(int click) {
		this.click = click;
	}

	public int getPri() {
		return pri;
	}

	public void setPri(int pri) {
		this.pri = pri;
	}

	public Bitmap getAppShowIcon() {
		return appShowIcon;
	}

	public String getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAppShowIcon(Object icon) {

		// A null icon leaves the previous bitmap in place, while bytes BitmapFactory cannot decode
		// yield null, which replaces it.
		if (icon != null) {
			byte[] b = (byte[]) icon;
			this.appShowIcon = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
	}

	public void setAppShowIcon(Bitmap bmap) {
		this.appShowIcon = bmap;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getDowned() {
		return downed;
	}

	public void setDowned(int downed) {
		this.downed = downed;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
