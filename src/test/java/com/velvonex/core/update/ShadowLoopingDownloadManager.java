package com.velvonex.core.update;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager, with a cursor that answers as a phone's does where Robolectric's
 * differs: isAfterLast (the pause, restart and resume loops of DownLoadManager) and getInt of the
 * byte counts (queryDownloadProcess).
 */
@Implements(DownloadManager.class)
public class ShadowLoopingDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public boolean isAfterLast() {
                // True once the position has moved past the last row.
                return getPosition() >= getCount();
            }

            @Override
            public int getInt(int columnIndex) {
                // The status stays an int; other columns, such as the byte counts, are read
                // through getLong and cast to int.
                return columnIndex == getColumnIndex(DownloadManager.COLUMN_STATUS)
                        ? super.getInt(columnIndex) : (int) getLong(columnIndex);
            }
        };
    }
}
