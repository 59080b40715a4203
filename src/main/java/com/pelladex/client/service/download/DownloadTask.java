/*
 * Runs one node download on the calling thread. It hands the node id, a per-task cancellation
 * signal and the caller's callback to a DocumentDownloadTask, which reports each state change
 * through that callback. cancelTask may be called from another thread while run is in progress.
 */
package com.pelladex.client.service.download;

import android.os.CancellationSignal;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.DocumentDownloadTask;
import com.pelladex.rest.PelladexResponseCode;

/**
 * Downloads a node into files/downloads/<nodeId>. The download, the decryption and the table
 * updates are DocumentDownloadTask's, run here without a target descriptor.
 */
public class DownloadTask implements Runnable {

    private static final String LOG_TAG = DownloadTask.class.getSimpleName();

    private final PelladexApplication mApplication;
    private final Callback mCallback;
    private final long mNodeId;
    /**
     * Created with the task and never reset, so after cancelTask it stays canceled for any later
     * run.
     */
    private final CancellationSignal mCancellationSignal = new CancellationSignal();

    public DownloadTask(PelladexApplication application, Callback callback, long nodeId) {
        mApplication = application;
        mCallback = callback;
        mNodeId = nodeId;
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, String.format("Running download of node '%d'.", mNodeId));
        try {
            // The null argument is the target descriptor. The callback is passed straight through,
            // so the caller hears each state directly.
            new DocumentDownloadTask(mApplication, mNodeId, null, mCancellationSignal, mCallback).run();
        } catch (DocumentDownloadTask.DownloadException e) {
            // The failure has already been passed to the callback
            Log.e(LOG_TAG, String.format("Download of node '%d' failed! (%s)", mNodeId, e.getMessage()));
        }
    }

    /**
     * The download stops after the block being read.
     */
    public void cancelTask() {
        Log.d(LOG_TAG, String.format("Canceling download of node '%d'.", mNodeId));
        mCancellationSignal.cancel();
    }

    // Callback

    public interface Callback {

        /**
         * ImageDownloadTask inserts its table row only in onTaskCreated and updates that row in
         * the other callbacks, so it relies on this call coming first.
         */
        void onTaskCreated(long nodeId);

        void onTaskStarted(long nodeId, long totalBytes);

        void onTaskRunning(long nodeId, long downloadedBytes, long totalBytes);

        void onTaskFinished(long nodeId, long totalBytes);

        void onTaskCanceled(long nodeId);

        void onTaskFailed(long nodeId, PelladexResponseCode errorCode);
    }

}
