/*
 * Runs image downloads for nodes as started-service commands and reports each task's lifecycle as
 * image-specific broadcasts keyed by node id. Unlike file downloads, no provider status is
 * checked. A request starts an ImageDownloadTask on its own thread unless mImageDownloadTasks
 * already holds a task for that node. Tasks report back through DownloadTask.Callback. Progress is
 * not broadcast, and the three terminal callbacks free the node for a new request.
 */
package com.pelladex.client.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelladex.client.PelladexApplication;
import com.pelladex.rest.PelladexResponseCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloadService extends Service implements DownloadTask.Callback {

    public static final String ACTION_DOWNLOAD = "com.roedlcloud.rdox.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "com.roedlcloud.rdox.action.CANCEL";

    public static final String EVENT_CREATED = "com.roedlcloud.rdox.event.IMAGE_DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "com.roedlcloud.rdox.event.IMAGE_DOWNLOAD_STARTED";
    public static final String EVENT_FINISHED = "com.roedlcloud.rdox.event.IMAGE_DOWNLOAD_FINISHED";
    public static final String EVENT_CANCELED = "com.roedlcloud.rdox.event.IMAGE_DOWNLOAD_CANCELED";
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.IMAGE_DOWNLOAD_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";


    private PelladexApplication mApplication;

    /**
     * Keyed by node id. An entry is removed when its task finishes, is cancelled or fails, so the
     * node can be requested again. The task callbacks remove it on the task's thread.
     */
    private Map<Long, ImageDownloadTask> mImageDownloadTasks;


    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (PelladexApplication) getApplication();

        // Created when the service is created, which is before any start command can reach the
        // map.
        mImageDownloadTasks = new ConcurrentHashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't need to bind this Service to an Activity
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /* Action */

        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        /* Data */

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        // A missing EXTRA_NODE_ID yields node id 0.
        switch (action) {
            case ACTION_DOWNLOAD:
                startDownload(nodeId);
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        return START_NOT_STICKY;
    }


    /* PRIVATE METHODS */

    private void startDownload(long nodeId) {
        // A second request for a node that already has a task in flight is ignored and sends no
        // event; that task's own broadcasts answer it.
        if (!mImageDownloadTasks.containsKey(nodeId)) {
            ImageDownloadTask task = new ImageDownloadTask(mApplication, this, nodeId);

            // Tracked before the thread starts, so the task's end always finds the entry to remove.
            mImageDownloadTasks.put(nodeId, task);

            // ImageDownloadTask is a Runnable and is run in a separate Thread.
            new Thread(task).start();
        }
    }

    private void cancelDownload(long nodeId) {
        // If there is no entry, no task of this instance runs for the node, and nothing happens.
        ImageDownloadTask task = mImageDownloadTasks.get(nodeId);

        if (task != null) {
            task.cancelTask();
        }
    }

    @Override
    public void onTaskCreated(long nodeId) {
        Intent intent = new Intent(EVENT_CREATED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskStarted(long nodeId, long totalBytes) {
        // The total byte count is not forwarded, so receivers learn only that the transfer began.
        Intent intent = new Intent(EVENT_STARTED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    /**
     * Progress is not reported; this service defines no progress event.
     */
    @Override
    public void onTaskRunning(long nodeId, long downloadedBytes, long totalBytes) {
    }

    @Override
    public void onTaskFinished(long nodeId, long totalBytes) {
        mImageDownloadTasks.remove(nodeId);

        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        mImageDownloadTasks.remove(nodeId);

        Intent intent = new Intent(EVENT_CANCELED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskFailed(long nodeId, PelladexResponseCode errorCode) {
        mImageDownloadTasks.remove(nodeId);

        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // Uses the same extras as DownloadService's failure broadcast: the node id plus the
        // response code's number.
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(intent);
    }

}
