/*
 * Checks that the application start caches three device ids in preferences. The test application
 * is BaseApplication, so MsaPlugin has already run before the test body. The tests then confirm
 * that later runs keep the stored ids, that a null supplier result stores nothing, and that
 * Android P and lower store nothing.
 */
package com.velvonex.plugin.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.core.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MsaPluginTest {

    /**
     * Preference keys that hold the ids, read and cleared through SharedPreferencesHelper.
     */
    private static final String[] KEYS = {"android_oaid", "android_vaid", "android_aaid"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationStartCachesTheDeviceIdsOnce() {
        assertTrue(app instanceof BaseApplication);
        String[] ids = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            ids[i] = SharedPreferencesHelper.getString(app, KEYS[i]);
            assertFalse(KEYS[i], ids[i].isEmpty());
        }
        // a later start hands other ids: the cached ones stay
        new MsaPlugin().onApplicationOnCreate(app);
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(ids[i], SharedPreferencesHelper.getString(app, KEYS[i]));
        }
        // a null supplier stores nothing
        MsaPlugin plugin = new MsaPlugin();
        // The plugin is started first and the ids cleared afterwards, so the direct OnSupport call
        // with a null supplier is the only thing that could write them.
        plugin.onApplicationOnCreate(app);
        clearIds();
        plugin.OnSupport(false, null);
        assertIdsEmpty();
    }

    @Test
    public void androidPieAndBelowStoreNothing() {
        clearIds();
        // SDK_INT is set to P through reflection before the plugin runs. The ids were cleared
        // first, so any write would show.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        new MsaPlugin().onApplicationOnCreate(app);
        assertIdsEmpty();
    }

    private void clearIds() {
        for (String key : KEYS) {
            SharedPreferencesHelper.save(app, key, "");
        }
    }

    private void assertIdsEmpty() {
        for (String key : KEYS) {
            assertEquals(key, "", SharedPreferencesHelper.getString(app, key));
        }
    }
}
