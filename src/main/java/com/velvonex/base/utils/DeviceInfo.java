/*
 * Static helper that gives the package name of the app running the SDK.
 */
package com.velvonex.base.utils;

import android.content.Context;

public class DeviceInfo {

    /**
     * 当前应用的包名
     */
    public static String getApkPackageName(Context context) {
        return context.getPackageName();
    }
}
