/*
 * Shows the optional update prompt with the package size and handles three choices. Update asks
 * for WRITE_EXTERNAL_STORAGE, then enqueues the APK download in the background and tells the
 * update listener the flow is finished so the game can continue; the tip text says installation
 * happens on the next launch. "No notice" saves SOFT_UPDATE_NOTIFY as true and "next time" saves
 * nothing, and both report updateFinish and close the screen. A denied permission shows the same
 * dialog as the forced prompt, whose negative button exits the process.
 */
package com.velvonex.core.update;

import android.Manifest;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvonex.base.callback.PermissionListener;
import com.velvonex.base.utils.CommonDialog;
import com.velvonex.base.utils.DeviceInfo;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.core.base.BaseActivity;

import java.util.List;

/**
 * 选择性更新
 */

public class SoftUpdateTipActivity extends BaseActivity {

    private TextView mTvUpdateTips;
    private Button mConfirm;
    private Button mNextTime;
    private String mPackageUrl;
    private TextView mTvNoNotice;

    /**
     * These keys are the same strings as ForceUpdateTipActivity's, so one extras bundle can launch
     * either screen.
     */
    public static final String PACKAGE_URL = "PACKAGE_URL";
    public static final String PACKAGE_SIZE = "PACKAGE_SIZE";

    @Override
    public void initVariable() {
        mTvUpdateTips = findViewById(ResourceUtils.getId(this,"tv_update_tips"));
        mConfirm = findViewById(ResourceUtils.getId(this,"btn_update"));
        mNextTime = findViewById(ResourceUtils.getId(this,"btn_next_time"));
        mTvNoNotice = findViewById(ResourceUtils.getId(this,"tv_no_notice"));
        mPackageUrl = getIntent().getExtras().getString(PACKAGE_URL);
    }

    @Override
    public void initListener() {
        mTvUpdateTips.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        mNextTime.setOnClickListener(this);
        mTvNoNotice.setOnClickListener(this);
    }

    @Override
    public void initView() {
        // %s is filled with the size text exactly as the caller passed it, so any units must
        // already be included.
        mTvUpdateTips.setText(String.format("检测到游戏有更新，本次包大小约%s，\n是否开启后台更新？\n下载完成后下次进入游戏安装."
                ,getIntent().getExtras().getString(PACKAGE_SIZE)));
        // Underlines the "no notice" text so it reads as a tappable link.
        mTvNoNotice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public int getContentView() {
        return ResourceUtils.getLayoutId(this,"jh_activity_soft_update_tip");
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by view id against the three buttons handled below.
        if(v.getId() == mConfirm.getId()) {
            // 先判断有无权限,没有权限则先申请
            // 开始下载
            // 先检查权限
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
                @Override
                public void onGranted() {
                    DownLoadManager.getInstance(mContext)
                            .startDownload(mContext,DeviceInfo.getApkPackageName(mContext), mPackageUrl);
                    // 后台下载已开始，通知SDK更新流程结束
                    UpdateAction.getInstance().getUpdateListener().updateFinish();
                    finish();
                }
                @Override
                public void onDenied(List<String> deniedList) {
                    CommonDialog dialog = CommonDialog.getInstance(SoftUpdateTipActivity.this);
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
                                            System.exit(0);
                                        }
                                    }).show();
                }
            });
        } else if(v.getId() ==  mTvNoNotice.getId()) {
            // 记录用户选择不再提示选择性更新
            SharedPreferencesHelper.save(mContext,"SOFT_UPDATE_NOTIFY",true);
            // 取消更新,那SDK也不需要做什么了.
            UpdateAction.getInstance().getUpdateListener().updateFinish();
            finish();
        } else if(v.getId() == mNextTime.getId()) {
            // 取消更新,那SDK也不需要做什么了.
            UpdateAction.getInstance().getUpdateListener().updateFinish();
            finish();
        }
    }
}
