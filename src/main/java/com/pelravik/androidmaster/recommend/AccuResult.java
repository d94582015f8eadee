/*
 * Holds the result code, message and accu value of an add_accu reply, written only through
 * setters.
 */
package com.pelravik.androidmaster.recommend;

/**
 * The add_accu reply.
 */
public class AccuResult {
	private int result;
	private String msg;
	private String accu;

	public void setResult(int result) {
		this.result = result;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setAccu(String accu) {
		this.accu = accu;
	}
}
