/*
 * Application that runs the MsaPlugin start hook once, after the platform's own onCreate.
 */
package com.velvonex.core.base;

import android.app.Application;

import com.velvonex.plugin.msa.MsaPlugin;

/**
 * SDK 的 Application, 启动时运行插件
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new MsaPlugin().onApplicationOnCreate(this);
    }
}
