/*
 * Called once when a transfer task's run ends, so its owner can clean up.
 */
package com.pelravik.androidmaster.filemanager.send;

public interface ThreadListener {

    public void onThreadFinish();
}
