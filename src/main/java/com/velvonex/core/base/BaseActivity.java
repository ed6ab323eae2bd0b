/*
 * Template for the SDK's screens: onCreate keeps the activity in mContext, then hands the rest of
 * setup to the subclass hooks. Because initVariable runs before initListener and initView,
 * subclasses look up views there and use them later. The class also runs permission requests:
 * requestPermissions stores the listener and asks only for what is missing, and the system's
 * answer comes back to that stored listener.
 */
package com.velvonex.core.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.velvonex.base.callback.PermissionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 界面基类: 加载布局, 依次调用 initVariable, initListener, initView, 并负责权限申请
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * One request code is shared by every permission request these screens make.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1;

    protected Context mContext;
    /**
     * Holds the listener of the latest request, so a second request made before the first answer
     * replaces it.
     */
    private PermissionListener mPermissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getContentView());
        initVariable();
        initListener();
        initView();
    }

    public abstract int getContentView();

    public abstract void initVariable();

    public abstract void initListener();

    public abstract void initView();

    /**
     * 已有全部权限时直接回调 onGranted, 否则向系统申请, 结果在 onRequestPermissionsResult 回调
     */
    public void requestPermissions(String[] permissions, PermissionListener listener) {
        mPermissionListener = listener;
        List<String> requestList = new ArrayList<>();
        // Example: for two permissions with one already held, only the other is requested; with
        // both held, no system dialog appears and onGranted fires at once.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(permission);
            }
        }
        if (requestList.isEmpty()) {
            listener.onGranted();
        } else {
            ActivityCompat.requestPermissions(this, requestList.toArray(new String[0]), REQUEST_PERMISSIONS_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> deniedList = new ArrayList<>();
        // Only the requested permissions come back here, so an empty denied list means everything
        // asked for is now held. Denied names are collected in the order the system returned them.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permissions[i]);
            }
        }
        if (deniedList.isEmpty()) {
            mPermissionListener.onGranted();
        } else {
            mPermissionListener.onDenied(deniedList);
        }
    }
}
