package com.velvonex.core.update;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager, with a cursor that answers isAfterLast as a phone's does: the
 * pause, restart and resume loops of DownLoadManager need it.
 */
@Implements(DownloadManager.class)
public class ShadowLoopingDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public boolean isAfterLast() {
                return getPosition() >= getCount();
            }
        };
    }
}
