/*
 * Name/value pair that is never changed after construction. OAuth.getPostParams_v2 reads the pairs
 * in list order to build the request text.
 */
package com.pelravik.androidmaster.filemanager.netdrive;

/**
 * A name/value pair of a net drive request.
 */
public class Parameter {
	private String name;
	private String value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
