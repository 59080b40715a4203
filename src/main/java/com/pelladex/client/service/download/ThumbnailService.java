package com.pelladex.client.service.download;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.rest.PelladexResponseCode;

/**
 * Service that downloads thumbnails in a separated thread (see {@link ThumbnailTask}).
 */
public class ThumbnailService extends Service implements ThumbnailTask.Callback {

    private static final String LOG_TAG = ThumbnailService.class.getSimpleName();

    // Actions
    public static final String ACTION_CREATE_FROM_DOWNLOAD = "com.roedlcloud.rdox.action.CREATE_FROM_DOWNLOAD";
    public static final String ACTION_CREATE_FROM_URI = "com.roedlcloud.rdox.action.CREATE_FROM_URI";
    public static final String ACTION_CANCEL = "com.roedlcloud.rdox.action.CANCEL";

    // Extras
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    // IDs
    public static final String EVENT_CREATION_FAILED = "com.roedlcloud.rdox.event.THUMBNAIL_CREATION_FAILED";

    // Members
    private PelladexApplication mApplication;
    private ThumbnailDownloadTask mDownloadTask;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (PelladexApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing action throws instead of being ignored, so every sender must set one.
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Defaults to 0 when the extra is absent; for ACTION_CANCEL a 0 stops the whole running
        // task instead of removing one node.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        Uri uri = intent.getData();

        switch (action) {
            case ACTION_CREATE_FROM_DOWNLOAD:
                startDownload(nodeId);
                break;
            case ACTION_CREATE_FROM_URI:
                createFromLocalFile(nodeId, uri);
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // the process is killed, so pending thumbnail requests are lost.
        return START_NOT_STICKY;
    }

    // TASK HANDLING

    private synchronized void startDownload(long nodeId) {
        // When the connection type is TYPE_MOBILE and the mobile thumbnail setting is off, the
        // request is dropped without any callback or broadcast.
        int connectionType = mApplication.getConnectionType();
        if (connectionType == ConnectivityManager.TYPE_MOBILE && !mApplication.getSettings().isThumbnailDownloadMobile()) {
            return;
        }

        Log.d(LOG_TAG, String.format("Starting thumbnails download for node '%d'.", nodeId));

        // If a task is currently running, extend the queue with the next node id, otherwise initialize a new task.
        if (mDownloadTask == null || mDownloadTask.isFinished()) {
            // A finished task is never reused; a new one is built and the node id is queued before
            // start.
            mDownloadTask = new ThumbnailDownloadTask(mApplication, this);
            mDownloadTask.enqueueNodeId(nodeId);
            mDownloadTask.start();
        } else {
            mDownloadTask.enqueueNodeId(nodeId);
        }
    }

    private void cancelDownload(long nodeId) {
        Log.d(LOG_TAG, String.format("Stopping thumbnails download for node '%d'.", nodeId));

        // A running task is only stopped fully when no node id is given. All other cancel calls remove the node id
        // from the queue
        if (mDownloadTask != null && !mDownloadTask.isFinished()) {
            if (nodeId != 0) {
                mDownloadTask.dequeueNodeId(nodeId);
            } else {
                mDownloadTask.interrupt();
                // Cleared so the next startDownload builds a new task instead of queueing onto the
                // interrupted one.
                mDownloadTask = null;
            }
        }
    }

    private void createFromLocalFile(long nodeId, Uri uri) {
        // URI tasks are not kept in a field, so ACTION_CANCEL cannot reach them.
        new ThumbnailUriTask(mApplication, this, nodeId, uri).start();
    }

    // CALLBACK HANDLING

    @Override
    public void onTaskFailed(long nodeId, PelladexResponseCode code) {
        // Failures are reported only by this broadcast, with the response code sent in its numeric
        // form.
        Intent errorEvent = new Intent(EVENT_CREATION_FAILED);
        errorEvent.putExtra(EXTRA_NODE_ID, nodeId);
        errorEvent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(errorEvent);
    }
}
