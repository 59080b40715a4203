/*
 * Shared base of the thumbnail threads. It holds the application and a failure-only callback, and
 * gives subclasses a node's thumbnail file path and a way to update its thumbnail status. Success
 * is never reported through the callback; it shows only as a status written with
 * updateThumbnailStatus.
 */
package com.pelladex.client.service.download;

import android.content.ContentValues;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;

/**
 * Base of the threads that write thumbnails into files/thumbnails/<nodeId> and keep the node's
 * has_thumbnail flag (see PelladexConstants.ThumbnailStatus).
 */
public abstract class ThumbnailTask extends Thread {

    /**
     * Longer side of a thumbnail in pixels.
     */
    protected static final int THUMBNAIL_SIZE = 256;

    protected final PelladexApplication mApplication;
    protected final Callback mCallback;

    protected ThumbnailTask(PelladexApplication application, Callback callback) {
        mApplication = application;
        mCallback = callback;
    }

    protected File getThumbnailFile(long nodeId) {
        // For node 42 this is <filesDir>/<THUMBNAILS>/42; the folder itself is not created here.
        return new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.THUMBNAILS, Long.toString(nodeId));
    }

    protected void updateThumbnailStatus(long nodeId, int thumbnailStatus) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Nodes.COLUMN_HAS_THUMBNAIL, thumbnailStatus);
        mApplication.getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    // Callback

    public interface Callback {

        void onTaskFailed(long nodeId, PelladexResponseCode code);
    }

}
