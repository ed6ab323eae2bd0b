/*
 * Initializes the MSA identifier library on devices newer than Android 9 when the application is
 * created, then stores the OAID, VAID and AAID that the library reports through OnSupport into
 * shared preferences. onApplicationOnCreate saves the context that OnSupport and isEmpty later
 * read, so it must run before the callback arrives. Initialization failures are logged, not
 * thrown.
 */
package com.velvonex.plugin.msa;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.velvonex.base.plugin.Plugin;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.utils.StrUtil;

public class MsaPlugin extends Plugin implements IIdentifierListener {

    private Context mContext;

    @Override
    public void onApplicationOnCreate(Context context) {
        mContext = context;
        // On Android 9 and below this returns before super and SDK setup, but mContext is already
        // set.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return;
        }
        super.onApplicationOnCreate(context);
        Log.d("MsaPlugin onApplicationOnCreate");
        try {
            // JLibrary.InitEntry runs before InitSdk inside the same try, so an exception from
            // either is only logged.
            JLibrary.InitEntry(context);
            Log.d("MsaPlugin JLibrary.InitEntry");
            getDeviceIds(context);
            Log.d("MsaPlugin MdidSdkHelper.InitSdk");
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    private void getDeviceIds(Context cxt) {
        // The result code only picks a log message; codes other than the five listed are logged
        // just by value.
        int nres = initSdk(cxt);
        if (nres == 1008612) {
            Log.d("不支持的设备");
        } else if (nres == 1008613) {
            Log.d("加载配置文件出错");
        } else if (nres == 1008611) {
            Log.d("不支持的设备厂商");
        } else if (nres == 1008614) {
            Log.d("获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
        } else if (nres == 1008615) {
            Log.d("反射调用出错");
        }
        Log.d("getDeviceIds return value: " + nres);
    }

    private int initSdk(Context cxt) {
        // Passing this as the listener routes results to OnSupport, which ignores isSupport.
        return MdidSdkHelper.InitSdk(cxt, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        Log.d("MsaPlugin OnSupport");
        if (idSupplier == null) {
            Log.d("MsaPlugin idSupplier == null");
            return;
        }
        // Each key is written only while its stored value is empty, so once a non-empty value is
        // saved, later callbacks keep it.
        if (isEmpty("android_oaid")) {
            Log.d("MsaPlugin getOAID() = " + idSupplier.getOAID());
            SharedPreferencesHelper.save(mContext, "android_oaid", idSupplier.getOAID());
        }
        if (isEmpty("android_vaid")) {
            Log.d("MsaPlugin getVAID() = " + idSupplier.getVAID());
            SharedPreferencesHelper.save(mContext, "android_vaid", idSupplier.getVAID());
        }
        if (isEmpty("android_aaid")) {
            Log.d("MsaPlugin getAAID() = " + idSupplier.getAAID());
            SharedPreferencesHelper.save(mContext, "android_aaid", idSupplier.getAAID());
        }
    }

    private boolean isEmpty(String key) {
        return StrUtil.isEmpty(SharedPreferencesHelper.getString(mContext, key));
    }

}
