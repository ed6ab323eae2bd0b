/*
 * Stand-in for the MSA device-identifier SDK, which no package registry serves. It is not the
 * vendor's library: it does only what MsaPlugin calls.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    /**
     * The real SDK loads its native part here; the stand-in has nothing to load.
     */
    public static void InitEntry(Context context) {
    }
}
