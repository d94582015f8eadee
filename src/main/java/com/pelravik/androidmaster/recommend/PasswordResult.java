/*
 * Holds the modify_pw reply's message and success flag, both fixed at construction; only the flag
 * can be read.
 */
package com.pelravik.androidmaster.recommend;

/**
 * The modify_pw reply: its message and whether the change succeeded.
 */
public class PasswordResult {
	private String msg;
	private boolean result;

	public PasswordResult(String msg, boolean result) {
		this.msg = msg;
		this.result = result;
	}

	public boolean isResult() {
		return result;
	}
}
