/*
 * Null-safe check: null and zero-length strings both count as empty.
 */
package com.velvonex.base.utils;

public class StrUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
