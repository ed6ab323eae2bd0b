/*
 * Stand-in for the MSA device-identifier SDK, which no package registry serves. It is not the
 * vendor's library: it does only what MsaPlugin calls.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {

    /**
     * Plays the phone's identifier service: hands the listener, at once, a supplier of three fresh
     * random identifiers and returns 0 (the call succeeded).
     */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        // Every call makes new values, unlike the real SDK, whose OAID persists per device.
        final String oaid = UUID.randomUUID().toString();
        final String vaid = UUID.randomUUID().toString();
        final String aaid = UUID.randomUUID().toString();
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }

            @Override
            public String getVAID() {
                return vaid;
            }

            @Override
            public String getAAID() {
                return aaid;
            }
        });
        return 0;
    }
}
