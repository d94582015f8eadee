/*
 * Holds a single private string with no accessors or other members.
 */
package com.pelravik.androidmaster.recommend;

public class Sign {

	private String sign;
}
