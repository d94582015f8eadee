/*
 * Plain holder with one getter and one setter per field and no logic: nothing is checked or
 * converted. Strings start as null, and did, accu and updateStatus start as 0 until set.
 */
package com.pelravik.androidmaster.filemanager.methods;

/**
 * The signed-in user, as parsed from the quick_login and login replies.
 */
public class UserInfo {
	/**
	 * There is no constructor that takes the fields, so an object is only partly filled until
	 * every setter it needs has run.
	 */
	private String uid;
	private String pwd;
	private String nickname;
	private String token;
	private String infop;
	private String upDownUrl;
	private String upDowndesc;
	private long did;
	private int accu;
	private int updateStatus;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getInfop() {
		return infop;
	}

	public void setInfop(String infop) {
		this.infop = infop;
	}

	public String getUpDownUrl() {
		return upDownUrl;
	}

	public void setUpDownUrl(String upDownUrl) {
		this.upDownUrl = upDownUrl;
	}

	public String getUpDowndesc() {
		return upDowndesc;
	}

	public void setUpDowndesc(String upDowndesc) {
		this.upDowndesc = upDowndesc;
	}

	public long getDid() {
		return did;
	}

	public void setDid(long did) {
		this.did = did;
	}

	public int getAccu() {
		return accu;
	}

	public void setAccu(int accu) {
		this.accu = accu;
	}

	public int getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(int updateStatus) {
		this.updateStatus = updateStatus;
	}
}
