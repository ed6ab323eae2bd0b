/*
 * Progress screen for a forced update. initView shows the size extra and runs the poll once. The
 * poll reads the download id stored under UPDATE_DOWNLOAD_ID, asks DownLoadManager for the
 * percentage, and re-posts itself on the main looper every second until it reaches 100. The
 * install button stays disabled until then, and clicking it asks DownLoadManager to install.
 * onDestroy removes any pending poll so it does not run after the screen is gone.
 */
package com.velvonex.core.update;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.core.base.BaseActivity;

/**
 * 强更的下载进度, 下载完成后点击安装
 */
public class ForceUpdateProcessActivity extends BaseActivity {

    /**
     * Poll period in milliseconds.
     */
    private static final long QUERY_INTERVAL = 1000;

    private TextView mPackageSize;
    private ProgressBar mDownloadProcess;
    private Button mConfirm;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mQueryProcess = new Runnable() {
        @Override
        public void run() {
            int process = DownLoadManager.getInstance(mContext)
                    .queryDownloadProcess(SharedPreferencesHelper.getLong(mContext, "UPDATE_DOWNLOAD_ID"));
            mDownloadProcess.setProgress(process);
            // Example: 50 of 200 bytes reads as 25, so the button stays disabled; at 100 it
            // enables and no further poll is posted.
            mConfirm.setEnabled(process >= 100);
            // Any value under 100 keeps polling, including the negative result the tests get for
            // an unknown id.
            if (process < 100) {
                mHandler.postDelayed(this, QUERY_INTERVAL);
            }
        }
    };

    @Override
    public void initVariable() {
        mPackageSize = findViewById(ResourceUtils.getId(this, "jh_package_size"));
        mDownloadProcess = findViewById(ResourceUtils.getId(this, "jh_download_process"));
        mConfirm = findViewById(ResourceUtils.getId(this, "jh_confirm"));
    }

    @Override
    public void initListener() {
        mConfirm.setOnClickListener(this);
    }

    @Override
    public void initView() {
        // getExtras() must not be null, so the screen has to be opened with the size extra, as
        // UpdateAction does.
        mPackageSize.setText(getIntent().getExtras().getString(ForceUpdateTipActivity.PACKAGE_SIZE));
        mQueryProcess.run();
    }

    @Override
    public int getContentView() {
        return ResourceUtils.getLayoutId(this, "jh_activity_force_update_process");
    }

    @Override
    public void onClick(View v) {
        DownLoadManager.getInstance(mContext).installApk(mContext);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops the self-rescheduling loop, which otherwise keeps posting to
        // the main looper.
        mHandler.removeCallbacks(mQueryProcess);
        super.onDestroy();
    }
}
