/*
 * Holds one entry of the get_ads reply: package name, link, content text, title, result and icon
 * link. Each field has its own setter.
 */
package com.pelravik.androidmaster.filemanager.methods;

/**
 * One entry of the get_ads reply.
 */
public class ADSInfo {
	/**
	 * Read and written through getPackage and setPackage, not through a method named after the
	 * field.
	 */
	private String packageName;
	private String url;
	private String content;
	private String title;
	private String result;
	private String icoURL;

	public String getPackage() {
		return packageName;
	}

	public void setPackage(String packageName) {
		this.packageName = packageName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getIcoURL() {
		return icoURL;
	}

	public void setIcoURL(String icoURL) {
		this.icoURL = icoURL;
	}
}
