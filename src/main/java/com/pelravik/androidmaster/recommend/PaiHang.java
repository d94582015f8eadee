/*
 * One entry of the points ranking: a nickname and its points, both held as text.
 */
package com.pelravik.androidmaster.recommend;

/**
 * One row of the points ranking.
 */
public class PaiHang {
	private String nickname;
	private String points;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}
}
