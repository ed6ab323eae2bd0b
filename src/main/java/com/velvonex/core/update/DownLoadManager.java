/*
 * Wraps the system DownloadManager to fetch an update APK into the public Downloads folder and
 * later install it. startDownload enqueues a request and saves the returned id in shared
 * preferences under "UPDATE_DOWNLOAD_ID". checkStatus and installApk read that id back, so
 * startDownload must have run earlier, possibly in an earlier session, for them to find anything.
 * checkStatus turns the system status into one of three outcomes: it removes records whose file is
 * gone and tries to resume unfinished ones. Pause, resume and restart write columns of the
 * download provider's table directly through a ContentResolver, using the names kept in the nested
 * Downloads class.
 */
package com.velvonex.core.update;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.velvonex.base.utils.DeviceInfo;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.SharedPreferencesHelper;

import java.io.File;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class DownLoadManager {

    /**
     * Lazily created singleton; the static DownloadManager service is taken from the context of
     * the first getInstance call only, and later contexts are ignored.
     */
    private static DownLoadManager instance = null;
    private static DownloadManager mDownloadManager;

    /**
     * Outcome codes of checkStatus: SUCCESS means the finished APK is on disk, PROCESS means a
     * download is still under way, and NEVER means nothing usable exists and a new download is
     * needed.
     */
    static final int DOWNLOAD_SUCCESS       = 1;
    static final int DOWNLOAD_PROCESS       = 2;
    static final int DOWNLOAD_NEVER         = 3;

    private DownLoadManager() {
    }

    public static DownLoadManager getInstance(Context context) {
        if (instance == null) {
            mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            instance = new DownLoadManager();
        }
        return instance;
    }

    /**
     * 判断本地是否存在这个文件
     *
     * @param localPath
     * @return
     */
    private static boolean hasFile(final String localPath) {
        return new File(localPath).exists();
    }

    /**
     * 根据id去查询状态,并且做下载.
     */
    int checkStatus(Context context) {
        long downloadId = SharedPreferencesHelper.getLong(context,"UPDATE_DOWNLOAD_ID");
        Log.e("checkStatusToDownload, the downloadId is " + downloadId);
        // queryDownloadStatus returns -1 when no record matches the id, and it has already removed
        // a failed record before returning.
        int status = queryDownloadStatus(downloadId);
        int result = DOWNLOAD_NEVER;
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                if (hasFile(getFileUri(downloadId).replace("file://", ""))) {
                    result = DOWNLOAD_SUCCESS;
                } else {
                    mDownloadManager.remove(downloadId);
                    result = DOWNLOAD_NEVER;
                }
                break;
            // A failed download, whose record queryDownloadStatus has already removed, and an
            // unknown id both mean starting over.
            case DownloadManager.STATUS_FAILED:
            case -1:
                result = DOWNLOAD_NEVER;
                break;
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
            // Pending and running downloads also reach resumeDownload, which returns without
            // writing unless every matching row is paused, so only paused ones are actually
            // resumed; every status here is reported as PROCESS.
            default:
                // 未完成则尝试恢复下载
                resumeDownload(context,downloadId);
                result = DOWNLOAD_PROCESS;
                break;
        }
        return result;
    }

    /**
     * start download
     */
    void startDownload(Context context,String name, String url) {
        Log.d("startDownload");
        // The name is used both as the notification title and as the APK file name.
        long downloadId = downloadApk(url,name);
        Log.d("downloadId is " + downloadId);
        // Persisting the id is what ties later checkStatus and installApk calls to this download,
        // even after the app restarts.
        SharedPreferencesHelper.save(context,"UPDATE_DOWNLOAD_ID", downloadId);
    }

    /**
     * 使用系统下载
     */
    private long downloadApk(String url, String name) {
        Log.e("downloadApk");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(name);
        request.setVisibleInDownloadsUi(true);
        // 设置下载能使用的网络类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI); // 设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setAllowedOverRoaming(false);   // 漫游网络用不了
        request.setDescription("正在为您更新游戏，请稍候...");
        // 设置下载文件存放的路径
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name + ".apk");

        // enqueue returns the id the system uses for this download in all later queries, removals
        // and provider updates.
        return mDownloadManager.enqueue(request);
    }

    /**
     * 获取当前的状态
     *
     * @param ids
     * @return
     */
    private int queryDownloadStatus(long... ids) {
        // -1 is the result when the cursor is null or empty, and checkStatus treats it like a
        // failure.
        int status = -1;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(ids);
        Cursor c = mDownloadManager.query(query);
        // Only the first row is read, so when several ids are given, the statuses of the others
        // are ignored.
        if (c != null && c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // 返回下载的状态，是整形的，需要查看DownloadManager各个字段的意义
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Log.d("强更下载状态：STATUS_PAUSED");
                    break;
                case DownloadManager.STATUS_PENDING:
                    Log.d("强更下载状态：STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    //正在下载，不做任何事情
                    Log.d("强更下载状态：STATUS_RUNNING");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //完成
                    Log.d("强更下载状态：下载完成");
                    break;
                case DownloadManager.STATUS_FAILED:
                    //清除已下载的内容，重新下载
                    Log.d("强更下载状态：STATUS_FAILED");
                    // Removing the failed download means the next checkStatus finds no record and
                    // returns DOWNLOAD_NEVER, prompting a fresh start.
                    mDownloadManager.remove(ids);
                    break;
                default:
                    break;
            }
        } else {
            Log.d("查询不到id");
        }
        if (c != null) {
            c.close();
        }
        return status;
    }

    /**
     * 用于显示进度
     *
     * @param id
     * @return
     */
    int queryDownloadProcess(long id) {
        // -100 signals that no record was found, and it cannot be confused with a real percentage
        // from 0 to 100.
        int progress = -100;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = mDownloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int downloadSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            cursor.close();
            Formatter formatter = new Formatter(Locale.US);
            // The ratio is rounded to two decimals as text; Locale.US keeps the decimal separator
            // a dot so Float.parseFloat can read it back. Example: 512 of 2048 bytes gives "0.25",
            // which becomes 25, and 1 of 3 bytes gives "0.33", which becomes 33.
            formatter.format("%.2f", (float) downloadSize / size);
            progress = (int) (100*Float.parseFloat(formatter.toString()));
            formatter.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        return progress;
    }

    /**
     * suspend to resume
     */

    private void resumeDownload(Context context, long... ids) {
        Log.e("resumeDownload");
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(ids));
        try {
            // Every matched row must be paused; the first one that is not ends the method before
            // anything is written.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(Downloads.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_PAUSED) {
                    Log.e("Cann only resume a paused download: " + cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                    return;
                }
            }
        } finally {
            cursor.close();
        }
        // Setting the status back to pending with control RUN asks the download service to pick
        // the job up again.
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
        values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
        // The rows are selected by _id through the where clause and arguments built from the same
        // ids.
        context.getContentResolver().update(Downloads.CONTENT_URI,
                values, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
    }

    /**
     * restart download
     */
    @SuppressWarnings("unused")
    public void restartDownload(Context context, long... ids) {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(ids));
        try {
            // A restart is allowed only when every matched download has finished, whether
            // successfully or not; any other status aborts without writing.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(Downloads.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                    Log.e("Cannot restart incomplete download: " + cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                    return;
                }
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        // Zeroing the byte count, marking the total as unknown with -1 and clearing the stored
        // file path makes the service fetch the file from scratch.
        values.put(Downloads.COLUMN_CURRENT_BYTES, 0);
        values.put(Downloads.COLUMN_TOTAL_BYTES, -1);
        values.putNull(Downloads.DATA);
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
        context.getContentResolver().update(Downloads.CONTENT_URI,
                values, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
    }

    /**
     * suspend download, supporting break point resume download
     */
    @SuppressWarnings("unused")
    public void pauseDownload(Context context, long... ids) {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(ids));
        try {
            // Only running or pending downloads can be paused; any other status aborts without
            // writing.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(Downloads.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_RUNNING && status != DownloadManager.STATUS_PENDING) {
                    Log.e("Can only pause a running download: " + cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                    return;
                }
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        // Control PAUSED tells the service to stop the download at its first opportunity, so the
        // bytes already fetched can be resumed later.
        values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_PAUSED);
        values.put(Downloads.COLUMN_NO_INTEGRITY, 1);
        context.getContentResolver().update(Downloads.CONTENT_URI,
                values, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
    }

    /**
     * Builds one "_id = ?" term per id, joined by OR. Example: ids {5, 9} give "(_id = ? OR _id =
     * ? )", and getWhereArgsForIds gives {"5", "9"}, so both must receive the same array. An empty
     * array gives "()".
     */
    private String getWhereClauseForIds(long[] ids) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                whereClause.append("OR ");
            }
            whereClause.append(DownloadManager.COLUMN_ID);
            whereClause.append(" = ? ");
        }
        whereClause.append(")");
        return whereClause.toString();
    }

    /**
     * Selection arguments are strings, so each id is converted in order, matching the placeholders
     * one to one.
     */
    private String[] getWhereArgsForIds(long[] ids) {
        String[] whereArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            whereArgs[i] = Long.toString(ids[i]);
        }
        return whereArgs;
    }

    /**
     * 界面点击安装时调用
     */
    void installApk(Context context) {
        // Gets the local URI of the saved download; an empty string (no record) or null (no local
        // file recorded) ends the method without launching anything.
        String uri = getFileUri(SharedPreferencesHelper.getLong(context,"UPDATE_DOWNLOAD_ID"));
        if (uri == null || uri.equals("")) {
            return;
        }

        Intent install = new Intent();
        install.setAction(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        File apkFile = new File(uri.replace("file://", ""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must equal the one a provider is registered under, otherwise
            // getUriForFile throws IllegalArgumentException.
            final String authority = DeviceInfo.getApkPackageName(context)+".velvonex.fileprovider";
            Uri apkUri = FileProvider.getUriForFile(context, authority, apkFile);
            install.setDataAndType(apkUri,
                    "application/vnd.android.package-archive");
            // 给所有能处理安装 intent 的应用授予该 Uri 的读写权限
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
            // Each activity able to handle the install intent is granted access to the content
            // URI, because the installer runs in another app.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, apkUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        // NEW_TASK lets startActivity work even when the given context is not an Activity.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }

    /**
     * Returns "" when no record matches; a matching record without a local file can still yield
     * null from COLUMN_LOCAL_URI.
     */
    private String getFileUri(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = mDownloadManager.query(query);
        String fileUri = "";
        if (c != null && c.moveToFirst()) {
            fileUri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
        }
        if (c != null) {
            c.close();
        }
        Log.e("getFileUri, the fileUri is " + fileUri);
        return fileUri;
    }

    /**
     * Column names and values of the download provider's table. DownloadManager offers no public
     * pause, resume or restart call, so those methods write these columns directly.
     */
    private static class Downloads {

        static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

        static final String DATA = "_data";

        /**
         * The column containing the status of the download. Applications can only query on the status
         * column, and only with selections including the clause "status != '200'".
         */
        static final String COLUMN_STATUS = "status";

        static final String COLUMN_CURRENT_BYTES = "current_bytes";
        /**
         * The column containing the total size of the file being downloaded.
         */
        static final String COLUMN_TOTAL_BYTES = "total_bytes";

        /**
         * The column used for the downloader to control the status of a download. Applications can only
         * write to this column, and only to stop and resume downloads.
         */
        static final String COLUMN_CONTROL = "control";

        /**
         * The column used for the downloader to indicate an integrity error had occured on the file
         * downloaded.
         */
        static final String COLUMN_NO_INTEGRITY = "no_integrity";

        /**
         * Status written when resumeDownload or restartDownload queues a download again.
         */
        static final int STATUS_PENDING = 190;

        /**
         * This download is allowed to run.
         */
        static final int CONTROL_RUN = 0;
        /**
         * This download must pause at the first opportunity.
         */
        static final int CONTROL_PAUSED = 1;
    }

}
