/*
 * Reports a permission request: all granted, or the denied ones listed.
 */
package com.velvonex.base.callback;

import java.util.List;

/**
 * 权限申请的结果
 */
public interface PermissionListener {

    void onGranted();

    void onDenied(List<String> deniedList);
}
