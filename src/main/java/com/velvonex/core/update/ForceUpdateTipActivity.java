/*
 * Shows the forced update prompt: the package size from the launching intent and one confirm
 * button. Tapping the button requests WRITE_EXTERNAL_STORAGE. Once it is granted, the APK download
 * is enqueued through DownLoadManager, ForceUpdateProcessActivity opens with the same size text,
 * and this screen closes. If it is denied, a dialog either dismisses itself so the user can tap
 * confirm again, or exits the whole process, so there is no way past this prompt without granting
 * storage.
 */
package com.velvonex.core.update;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvonex.base.callback.PermissionListener;
import com.velvonex.base.utils.CommonDialog;
import com.velvonex.base.utils.DeviceInfo;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.core.base.BaseActivity;

import java.util.List;

/**
 * 强更的更新提示
 */
public class ForceUpdateTipActivity extends BaseActivity {

    private TextView mPackageSize;
    private Button mConfirm;
    private String mPackageUrl;
    /**
     * Extra keys the launching intent must supply, since getExtras() is dereferenced without a
     * check.
     */
    public static final String PACKAGE_URL = "PACKAGE_URL";
    public static final String PACKAGE_SIZE = "PACKAGE_SIZE";

    @Override
    public void initVariable() {
        mConfirm = findViewById(ResourceUtils.getId(this,"jh_confirm"));
        mPackageSize = findViewById(ResourceUtils.getId(this,"jh_package_size"));
        mPackageUrl = getIntent().getExtras().getString(PACKAGE_URL);
    }

    @Override
    public void initListener() {
        mConfirm.setOnClickListener(this);
    }

    @Override
    public void initView() {
        mPackageSize.setText(getIntent().getExtras().getString(PACKAGE_SIZE));
    }

    @Override
    public int getContentView() {
        return ResourceUtils.getLayoutId(this,"jh_activity_force_update_tip");
    }

    /**
     * Only the confirm button has this listener, so the clicked view is not checked.
     */
    @Override
    public void onClick(View v) {
        // 开始下载
        // 先检查权限
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {
                DownLoadManager.getInstance(mContext)
                        .startDownload(mContext, DeviceInfo.getApkPackageName(mContext),mPackageUrl);
                Intent intent = new Intent();
                // The size text is forwarded so the progress screen can show it.
                intent.putExtra(ForceUpdateTipActivity.PACKAGE_SIZE,getIntent().getExtras().getString(ForceUpdateTipActivity.PACKAGE_SIZE));
                intent.setClass(mContext, ForceUpdateProcessActivity.class);
                ForceUpdateTipActivity.this.startActivity(intent);
                finish();
            }
            @Override
            public void onDenied(List<String> deniedList) {
                CommonDialog dialog = CommonDialog.getInstance(ForceUpdateTipActivity.this);
                dialog.setTitle("授权提示").setMessage("更新功能需要获取存储权限，请开启权限后重试")
                        .setSingle(false).setNegative("退出游戏")
                        .setPositive("进行授权")
                        .setOnClickListener(
                                new CommonDialog.OnClickListener() {
                                    @Override
                                    public void onPositiveClick() {
                                        dialog.dismiss();
                                    }
                                    @Override
                                    public void onNegativeClick() {
                                        // Declining ends the process instead of returning to the
                                        // game.
                                        System.exit(0);
                                    }
                                }).show();
            }
        });
    }
}
