/*
 * Robolectric tests of DownLoadManager against the framework download service shadow and the
 * shadow content resolver. The static helpers start a download through DownLoadManager the way the
 * update screens do, set its status and byte counts on the shadow request, and place the APK file
 * where FileProvider can serve it. UpdateScreensTest reuses these helpers. Pause, resume and
 * restart are checked through the update statements the resolver records against the downloads
 * provider.
 */
package com.velvonex.core.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.velvonex.base.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownLoadManagerTest {

    /**
     * The resolver shadow records each update made through the application's content resolver, and
     * the control assertions read those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownLoadManager manager = DownLoadManager.getInstance(app);
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());

    @Test
    public void installApkHandsTheDownloadedFileToTheInstaller() throws IOException {
        // With no download recorded yet, installApk starts nothing.
        manager.installApk(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Four bytes written to the APK file and read back unchanged through the content URI
        // below.
        completedDownload(app, new byte[]{'P', 'K', 3, 4});
        manager.installApk(app);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.velvonex.sdk.mkt.velvonex.fileprovider", install.getData().getAuthority());
        // NEW_TASK is needed because installApk is called here with the application context, not
        // an activity.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // An 8-byte buffer lets read return the real length, 4, and leaves the tail zero,
            // showing the served file holds exactly the bytes written.
            byte[] read = new byte[8];
            assertEquals(4, in.read(read));
            assertArrayEquals(new byte[]{'P', 'K', 3, 4, 0, 0, 0, 0}, read);
        }
    }

    @Test
    public void downloadControlFollowsTheDownloadState() throws IOException {
        // Before any download the status is DOWNLOAD_NEVER, and an unknown id gives -100 as
        // progress.
        assertEquals(DownLoadManager.DOWNLOAD_NEVER, manager.checkStatus(app));
        assertEquals(-100, manager.queryDownloadProcess(7));

        File apk = completedDownload(app, new byte[]{1});
        long id = SharedPreferencesHelper.getLong(app, "UPDATE_DOWNLOAD_ID");
        assertEquals(DownLoadManager.DOWNLOAD_SUCCESS, manager.checkStatus(app));
        // Pausing a download that already succeeded writes no provider update. Once its file is
        // deleted, the status falls back to DOWNLOAD_NEVER, and by then the request is gone from
        // the download service.
        manager.pauseDownload(app, id);
        assertTrue(apk.delete());
        assertEquals(DownLoadManager.DOWNLOAD_NEVER, manager.checkStatus(app));
        assertNull(downloads(app).getRequest(id));
        assertTrue(resolver.getUpdateStatements().isEmpty());

        // 50 of 200 bytes gives 25 percent.
        id = download(app, DownloadManager.STATUS_RUNNING, 50, 200);
        assertEquals(25, manager.queryDownloadProcess(id));
        Locale locale = Locale.getDefault();
        // The same check under another default locale, so the percentage must not depend on the
        // locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(25, manager.queryDownloadProcess(id));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(DownLoadManager.DOWNLOAD_PROCESS, manager.checkStatus(app));
        // Restarting a running download writes nothing.
        manager.restartDownload(app, id);
        assertTrue(resolver.getUpdateStatements().isEmpty());
        // Pausing a running download writes exactly two columns to that row: control and
        // no_integrity, both set to 1.
        manager.pauseDownload(app, id);
        ContentValues paused = lastUpdate(id);
        assertEquals(2, paused.size());
        assertEquals(Integer.valueOf(1), paused.getAsInteger("control"));
        assertEquals(Integer.valueOf(1), paused.getAsInteger("no_integrity"));

        // A paused download still counts as in progress, and checkStatus itself resumes it,
        // writing status 190 and control 0.
        shadowOf(downloads(app).getRequest(id)).setStatus(DownloadManager.STATUS_PAUSED);
        assertEquals(DownLoadManager.DOWNLOAD_PROCESS, manager.checkStatus(app));
        ContentValues resumed = lastUpdate(id);
        assertEquals(Integer.valueOf(190), resumed.getAsInteger("status"));
        assertEquals(Integer.valueOf(0), resumed.getAsInteger("control"));

        // Restarting a failed download resets its row: current_bytes 0, total_bytes -1, _data
        // present but null, and status 190.
        shadowOf(downloads(app).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        manager.restartDownload(app, id);
        ContentValues restarted = lastUpdate(id);
        assertEquals(Integer.valueOf(0), restarted.getAsInteger("current_bytes"));
        assertEquals(Integer.valueOf(-1), restarted.getAsInteger("total_bytes"));
        assertTrue(restarted.containsKey("_data"));
        assertNull(restarted.get("_data"));
        assertEquals(Integer.valueOf(190), restarted.getAsInteger("status"));
        // A failed download reads as DOWNLOAD_NEVER, and checkStatus writes nothing for it.
        int writes = resolver.getUpdateStatements().size();
        assertEquals(DownLoadManager.DOWNLOAD_NEVER, manager.checkStatus(app));
        assertEquals(writes, resolver.getUpdateStatements().size());
    }

    /**
     * Returns the newest resolver update after asserting that it targets this id's row in the
     * downloads provider through a parameterised where clause.
     */
    private ContentValues lastUpdate(long id) {
        List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
        ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
        assertEquals(Uri.parse("content://downloads/my_downloads"), update.getUri());
        assertEquals("(_id = ? )", update.getWhere());
        assertArrayEquals(new String[]{Long.toString(id)}, update.getSelectionArgs());
        return update.getContentValues();
    }

    /**
     * Shadow of the system download service, where requests made by DownLoadManager can be looked
     * up and edited.
     */
    static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Starts the update download as the prompts do and sets its state as the system would.
     */
    static long download(Context context, int status, long bytesSoFar, long totalSize) {
        DownLoadManager.getInstance(context).startDownload(context, context.getPackageName(), "https://example.com/game.apk");
        // DownLoadManager stores the new request's id under this key, which is how the helper
        // finds the request.
        long id = SharedPreferencesHelper.getLong(context, "UPDATE_DOWNLOAD_ID");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(context).getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(bytesSoFar);
        request.setTotalSize(totalSize);
        return id;
    }

    /**
     * The APK file of a download, where FileProvider finds it: external storage is set to the
     * parent of this test's Download folder, as on a phone, and FileProvider's roots, kept in a
     * static cache from an earlier test's folders, are read again.
     */
    static File apkFile(Context context, long id) {
        File apk = new File(shadowOf(downloads(context).getRequest(id)).getDestination().getPath());
        ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath());
        // sCache is a private static field, so it is reached by reflection. Clearing it after the
        // storage change makes FileProvider rebuild its roots instead of reusing a folder from an
        // earlier test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return apk;
    }

    /**
     * A successful download whose file holds the given bytes.
     */
    static File completedDownload(Context context, byte[] content) throws IOException {
        // Both byte counts equal the content length, so the download reads as complete, for
        // example 1 of 1 byte.
        File apk = apkFile(context, download(context, DownloadManager.STATUS_SUCCESSFUL, content.length, content.length));
        // The Download folder may not exist in a fresh test, so it is created before the file is
        // written.
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content);
        }
        return apk;
    }
}
