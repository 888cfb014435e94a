package com.cynero.natshare;

/**
 * 自动生成的常量类
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cynero.natshare";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "1.0.8";
    public static final String UTSVersion = "39443231423633";
    public static final String OAK = "YOUR_OAK_HERE";
}
