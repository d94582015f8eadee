package com.pelravik.androidmaster.softwaremamager.methods;

/**
 * App row of the two move lists; same data and row as the uninstall list.
 */
public class SoftWareMoveContentListElement extends SoftWareContentListElement {
}
