/*
 * Lazily created singleton that chooses what an update request leads to. update remembers the
 * listener so screens can read it back through getUpdateListener, and it checks the state of any
 * earlier download. It then either starts a tip or progress screen, passing the package URL and
 * size as extras, or ends the flow at once through updateFinish. When an earlier download has
 * succeeded, it installs first.
 */
package com.velvonex.core.update;

import android.app.Activity;
import android.content.Intent;

import com.velvonex.base.callback.UpdateListener;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.SharedPreferencesHelper;

/**
 * 更新流程入口: 根据已有下载的状态打开强更或选择性更新的界面
 */
public class UpdateAction {

    private static UpdateAction instance = null;
    /**
     * Overwritten by each update call, so screens always read the latest caller's listener.
     */
    private UpdateListener mUpdateListener;

    private UpdateAction() {
    }

    public static UpdateAction getInstance() {
        if (instance == null) {
            instance = new UpdateAction();
        }
        return instance;
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    /**
     * @param isForce     是否强更
     * @param packageUrl  安装包下载地址
     * @param packageSize 安装包大小, 用于界面显示
     * @param listener    更新流程结束时回调
     */
    public void update(Activity activity, boolean isForce, String packageUrl, String packageSize, UpdateListener listener) {
        mUpdateListener = listener;
        DownLoadManager downLoadManager = DownLoadManager.getInstance(activity);
        int status = downLoadManager.checkStatus(activity);
        Log.d("update, isForce is " + isForce + ", download status is " + status);
        Class<?> screen;
        if (isForce) {
            // 已下载完成或正在下载时直接进入进度界面
            screen = status == DownLoadManager.DOWNLOAD_NEVER ? ForceUpdateTipActivity.class : ForceUpdateProcessActivity.class;
        } else if (status == DownLoadManager.DOWNLOAD_NEVER && !SharedPreferencesHelper.getBoolean(activity, "SOFT_UPDATE_NOTIFY")) {
            screen = SoftUpdateTipActivity.class;
        } else {
            // 选择性更新: 上次后台下载完成则安装, 下载中则继续在后台下载
            if (status == DownLoadManager.DOWNLOAD_SUCCESS) {
                downLoadManager.installApk(activity);
            }
            // No screen is started in this branch, so the flow ends here; on the other branches,
            // ending it is left to the started screen.
            listener.updateFinish();
            return;
        }
        Intent intent = new Intent(activity, screen);
        // Both keys are ForceUpdateTipActivity's constants, so every screen reads the same extras.
        intent.putExtra(ForceUpdateTipActivity.PACKAGE_URL, packageUrl);
        intent.putExtra(ForceUpdateTipActivity.PACKAGE_SIZE, packageSize);
        activity.startActivity(intent);
    }
}
