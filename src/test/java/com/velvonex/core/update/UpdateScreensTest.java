/*
 * End-to-end Robolectric tests of the update screens. Each test calls UpdateAction.update from a
 * plain activity acting as the game, opens the screen it started from the recorded intent, and
 * drives views found by resource name. Download setup comes from DownLoadManagerTest's helpers.
 * finished counts updateFinish calls, so each test also checks how many times the flow ended.
 * Permission answers are fed back by calling onRequestPermissionsResult with the last recorded
 * request.
 */
package com.velvonex.core.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvonex.base.callback.UpdateListener;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {

    /**
     * Sent on every update call, then checked on the intent extras and on the screens.
     */
    private static final String URL = "https://example.com/game-2.0.apk";
    private static final String SIZE = "56.3MB";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Incremented on each updateFinish; the tests assert this running total.
     */
    private int finished;
    private final UpdateListener listener = new UpdateListener() {
        @Override
        public void updateFinish() {
            finished++;
        }
    };

    @Test
    public void forcePromptDownloadsOnceStorageIsGranted() {
        // A forced update with no earlier download opens the tip screen, which shows the size
        // extra.
        ForceUpdateTipActivity tip = open(ForceUpdateTipActivity.class, update(true));
        assertEquals(SIZE, text(tip, "jh_package_size"));

        // Denying storage shows the authorisation dialog. Its positive button closes it, and no
        // download is started.
        view(tip, "jh_confirm").performClick();
        answerPermission(tip, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("授权提示", text(dialog, "tv_title"));
        assertEquals("更新功能需要获取存储权限，请开启权限后重试", text(dialog, "tv_message"));
        assertEquals("退出游戏", text(dialog, "btn_negative"));
        view(dialog, "btn_positive").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, DownLoadManagerTest.downloads(app).getRequestCount());

        // With storage granted, the same button downloads URL with the package name as title into
        // Download/<package name>.apk, opens the progress screen with the size, and finishes the
        // tip.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(tip, "jh_confirm").performClick();
        long id = SharedPreferencesHelper.getLong(app, "UPDATE_DOWNLOAD_ID");
        ShadowDownloadManager.ShadowRequest request = shadowOf(DownLoadManagerTest.downloads(app).getRequest(id));
        assertEquals(URL, request.getUri().toString());
        assertEquals("com.velvonex.sdk.mkt", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/com.velvonex.sdk.mkt.apk"));
        Intent progress = shadowOf(tip).getNextStartedActivity();
        assertEquals(ForceUpdateProcessActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals(SIZE, progress.getStringExtra(ForceUpdateTipActivity.PACKAGE_SIZE));
        assertTrue(tip.isFinishing());
    }

    @Test
    public void progressScreenFollowsTheDownloadThenInstalls() {
        // A running download at 50 of 200 bytes opens the screen at 25, with install disabled.
        long id = DownLoadManagerTest.download(app, DownloadManager.STATUS_RUNNING, 50, 200);
        ForceUpdateProcessActivity screen = open(ForceUpdateProcessActivity.class, update(true));
        ProgressBar bar = (ProgressBar) view(screen, "jh_download_process");
        assertEquals(SIZE, text(screen, "jh_package_size"));
        assertEquals(25, bar.getProgress());
        assertFalse(view(screen, "jh_confirm").isEnabled());

        ShadowDownloadManager.ShadowRequest request = shadowOf(DownLoadManagerTest.downloads(app).getRequest(id));
        request.setBytesSoFar(200);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Advancing the main looper by one poll period runs the poll again, which now reads 200 of
        // 200 and stops at 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, bar.getProgress());
        assertTrue(view(screen, "jh_confirm").isEnabled());
        // Called only to point external storage and FileProvider at the download folder; the
        // returned file is not used.
        DownLoadManagerTest.apkFile(app, id);
        view(screen, "jh_confirm").performClick();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void softPromptEndsTheFlowWhateverTheChoice() {
        // No download and no opt-out flag, so the soft tip opens; next time ends the flow once and
        // closes the tip.
        Intent soft = update(false);
        SoftUpdateTipActivity tip = open(SoftUpdateTipActivity.class, soft);
        assertTrue(text(tip, "tv_update_tips").contains(SIZE));
        view(tip, "btn_next_time").performClick();
        assertEquals(1, finished);
        assertTrue(tip.isFinishing());

        tip = open(SoftUpdateTipActivity.class, soft);
        // No notice ends the flow and stores SOFT_UPDATE_NOTIFY. After that, update(false) opens
        // nothing and ends at once, and no download has been started.
        view(tip, "tv_no_notice").performClick();
        assertEquals(2, finished);
        assertTrue(SharedPreferencesHelper.getBoolean(app, "SOFT_UPDATE_NOTIFY"));
        assertNull(update(false));
        assertEquals(3, finished);
        assertEquals(0, DownLoadManagerTest.downloads(app).getRequestCount());

        // With storage granted, update starts the download of URL, still ends the flow (the count
        // reaches 4), and closes the tip.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tip = open(SoftUpdateTipActivity.class, soft);
        view(tip, "btn_update").performClick();
        assertEquals(URL, shadowOf(DownLoadManagerTest.downloads(app).getRequest(
                SharedPreferencesHelper.getLong(app, "UPDATE_DOWNLOAD_ID"))).getUri().toString());
        assertEquals(4, finished);
        assertTrue(tip.isFinishing());
    }

    @Test
    public void updateActionFollowsAnEarlierDownload() throws Exception {
        // With a running download, a forced update goes straight to progress, while a soft one
        // opens nothing and ends the flow.
        DownLoadManagerTest.download(app, DownloadManager.STATUS_RUNNING, 1, 2);
        assertEquals(ForceUpdateProcessActivity.class.getName(), update(true).getComponent().getClassName());
        assertNull(update(false));
        assertEquals(1, finished);

        // After a completed download, the soft path starts the install intent from the game
        // activity, then ends the flow. The forced calls add nothing to the count.
        DownLoadManagerTest.completedDownload(app, new byte[]{1});
        assertEquals(ForceUpdateProcessActivity.class.getName(), update(true).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, update(false).getAction());
        assertEquals(2, finished);
    }

    /**
     * The game's call; gives the screen that it opened, if any.
     */
    private Intent update(boolean isForce) {
        // getNextStartedActivity also removes the intent it returns, so each call sees only what
        // this update started.
        UpdateAction.getInstance().update(game, isForce, URL, SIZE, listener);
        return shadowOf(game).getNextStartedActivity();
    }

    /**
     * Checks that the intent targets the expected screen and carries URL, then builds it through
     * setup so onCreate and its init steps have run.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(URL, intent.getStringExtra(ForceUpdateTipActivity.PACKAGE_URL));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Answers with one result, so it fits only a request for a single permission.
     */
    private static void answerPermission(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /**
     * Looks up views by resource name, the same way the SDK finds its own views.
     */
    private static View view(Activity activity, String name) {
        return activity.findViewById(ResourceUtils.getId(activity, name));
    }

    private static View view(Dialog dialog, String name) {
        return dialog.findViewById(ResourceUtils.getId(dialog.getContext(), name));
    }

    private static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) view(dialog, name)).getText().toString();
    }
}
