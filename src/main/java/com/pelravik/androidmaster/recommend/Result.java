/*
 * Holds the perfect_info reply: infop, message, nickname and password. Each can be set and read
 * through accessors, except the message, which has only a setter.
 */
package com.pelravik.androidmaster.recommend;

/**
 * The perfect_info reply.
 */
public class Result {
	private String infop;
	private String msg;
	private String nick;
	private String password;

	public String getInfop() {
		return infop;
	}

	public void setInfop(String infop) {
		this.infop = infop;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
