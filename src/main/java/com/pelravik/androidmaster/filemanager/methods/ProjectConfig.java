/*
 * Holds fixed byte codes for network connection types and a platform identifier, shared as
 * project-wide constants.
 */
package com.pelravik.androidmaster.filemanager.methods;

/**
 * 项目参数的配置类
 */

public class ProjectConfig {
    public static final byte NET_STATE_WIFI = 1;//网络状态: WIFI
    public static final byte NET_STATE_2G = 2;//网络状态: 2G
    public static final byte NET_STATE_3G = 3;//网络状态: 3G
    public static final byte NET_STATE_4G = 4;//网络状态: 4G
    public static final byte PLATFORM_ID = 3;//平台类型
}
