package com.velvonex.base.plugin;

import android.content.Context;

/**
 * 插件基类, 由 Application 在启动时调用 onApplicationOnCreate
 */
public abstract class Plugin {

    /**
     * Does nothing by default; subclasses override only the hooks they need.
     */
    public void onApplicationOnCreate(Context context) {
    }
}
