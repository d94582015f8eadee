package com.pelravik.androidmaster.filemanager;

/**
 * 自动生成的帮助类<br>
 * 它包含特定于编译配置的常量。<br>
 * 不要修改!
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
