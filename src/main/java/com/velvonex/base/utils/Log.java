package com.velvonex.base.utils;

/**
 * SDK 日志, 统一 TAG 输出到 android.util.Log
 */
public class Log {

    /**
     * One tag for all SDK output, so it can be filtered together.
     */
    private static final String TAG = "VelvoNex";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
