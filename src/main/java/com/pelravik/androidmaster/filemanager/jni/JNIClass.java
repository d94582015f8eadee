/*
 * Loads the native scan_file library when the class initialises, ignoring load failures, and hands
 * out one lazily created shared instance for calling its native method.
 */
package com.pelravik.androidmaster.filemanager.jni;

import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;

public class JNIClass {
    private static JNIClass jniThis;

    public static JNIClass getInstance() {
        if (jniThis == null) {
            jniThis = new JNIClass();
        }
        return jniThis;
    }

    static {
        try {
            System.loadLibrary("scan_file");
        } catch (Exception | UnsatisfiedLinkError e) {
        }
    }


    public native FileItemMethod[] categoryFromJNI(String startPath, String[] extensions, String pathFlag);
}
