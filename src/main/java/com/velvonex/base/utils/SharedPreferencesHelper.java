/*
 * Static wrappers over one private preferences file. Each save opens the file, writes one key and
 * calls apply, which returns before the disk write finishes. Reads fall back to fixed defaults
 * instead of null.
 */
package com.velvonex.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储, 所有数据存于同一个 SharedPreferences 文件
 */
public class SharedPreferencesHelper {

    private static final String FILE_NAME = "velvonex_sdk";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * @return 保存的值, 没有时为 -1
     */
    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, -1);
    }

    public static boolean getBoolean(Context context, String key) {
        // A key that was never saved reads as false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static String getString(Context context, String key) {
        // A key that was never saved reads as a zero-length string, never null, so callers can
        // test it with isEmpty.
        return getPreferences(context).getString(key, "");
    }
}
