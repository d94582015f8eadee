/*
 * Declares an empty class with no fields or methods.
 */
package com.pelravik.androidmaster.recommend;

public class DownAd {
}
