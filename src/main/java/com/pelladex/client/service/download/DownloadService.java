/*
 * Runs file downloads for nodes as started-service commands and turns each task's lifecycle into
 * broadcasts keyed by node id. A download request first reads the node's status from its Downloads
 * row. FINISHED is answered at once with a finished broadcast, a status from CREATED to RUNNING is
 * left to the task already running, and any other status starts a DownloadTask on its own thread.
 * Tasks are tracked in mDownloadTasks so a cancel request can reach them, and each terminal
 * callback removes its entry before broadcasting.
 */
package com.pelladex.client.service.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.rest.PelladexResponseCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service implements DownloadTask.Callback {

    private static final String LOG_TAG = DownloadService.class.getSimpleName();


    public static final String ACTION_DOWNLOAD = "com.roedlcloud.rdox.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "com.roedlcloud.rdox.action.CANCEL";

    public static final String EVENT_CREATED = "com.roedlcloud.rdox.event.DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "com.roedlcloud.rdox.event.DOWNLOAD_STARTED";
    public static final String EVENT_PROGRESS = "com.roedlcloud.rdox.event.DOWNLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "com.roedlcloud.rdox.event.DOWNLOAD_FINISHED";
    public static final String EVENT_CANCELED = "com.roedlcloud.rdox.event.DOWNLOAD_CANCELED";
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.DOWNLOAD_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_BYTES_READ = "BYTES_READ";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";


    private PelladexApplication mApplication;

    /**
     * Keyed by node id, so a cancel reaches the task of its node. An entry is removed when its task
     * finishes, is cancelled or fails.
     */
    private final Map<Long, DownloadTask> mDownloadTasks = new ConcurrentHashMap<>();


    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (PelladexApplication) getApplication();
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
        // Unlike BrandingService, this service treats an intent without an action as an error.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        /* Data */

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        // A missing EXTRA_NODE_ID gives node id 0, which is then looked up and handled like any
        // other id.
        switch (action) {
            case ACTION_DOWNLOAD:
                // Statuses 1 to 3 start no second task: the running task reports the end itself.
                if (checkIsFileInCache(nodeId)) {
                    // File already downloaded
                    Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                    notifyNodeIsInCache(nodeId);
                } else if (checkIsDownloadRunning(nodeId)) {
                    Log.d(LOG_TAG, String.format("Download for node '%d' already running.", nodeId));
                } else {
                    // Start download
                    startDownload(nodeId);
                }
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
        DownloadTask downloadTask = new DownloadTask(mApplication, this, nodeId);
        // Stored before the thread starts, so a terminal callback always finds the entry. An
        // existing entry for the same node is replaced, because the decision to start rests on the
        // provider status, not on this map.
        mDownloadTasks.put(nodeId, downloadTask);

        // DownloadTask is a Runnable and is run in a separate Thread
        new Thread(downloadTask).start();
    }

    /**
     * Cancels the running task of the node, if there is one.
     */
    private void cancelDownload(long nodeId) {
        // Only a task started by this service instance can be cancelled. Its entry stays in the
        // map until the task reports a terminal callback.
        DownloadTask downloadTask = mDownloadTasks.get(nodeId);
        if (downloadTask != null) {
            downloadTask.cancelTask();
        }
    }

    @Override
    public void onTaskCreated(long nodeId) {
        // Each callback builds a fresh broadcast, and receivers tell nodes apart by EXTRA_NODE_ID.
        Intent intent = new Intent(EVENT_CREATED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskStarted(long nodeId, long totalBytes) {
        Intent intent = new Intent(EVENT_STARTED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // Only the total is sent here; EVENT_PROGRESS carries both counts.
        intent.putExtra(EXTRA_BYTES_TOTAL, totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskRunning(long nodeId, long downloadedBytes, long totalBytes) {
        // Both counts are sent so receivers can compute progress. For example, 512 of 2,048 bytes
        // read gives 25 percent.
        Intent intent = new Intent(EVENT_PROGRESS);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_BYTES_READ, downloadedBytes);
        intent.putExtra(EXTRA_BYTES_TOTAL, totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskFinished(long nodeId, long totalBytes) {
        // Removal on finish, cancel and failure keeps the map limited to tasks still running. The
        // finished broadcast carries no byte count.
        mDownloadTasks.remove(nodeId);
        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        mDownloadTasks.remove(nodeId);
        Intent intent = new Intent(EVENT_CANCELED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskFailed(long nodeId, PelladexResponseCode errorCode) {
        mDownloadTasks.remove(nodeId);
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // The error is sent as its getNumber value rather than as the enum.
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(intent);
    }

    private boolean checkIsFileInCache(long nodeId) {
        // Only FINISHED counts as cached; any other value falls through to the running check.
        return getDownloadStatus(nodeId) == PelladexConstants.DownloadStatus.FINISHED;
    }

    private boolean checkIsDownloadRunning(long nodeId) {
        int downloadStatus = getDownloadStatus(nodeId);
        // The range is inclusive, so every value from CREATED up to RUNNING counts as running.
        return downloadStatus >= PelladexConstants.DownloadStatus.CREATED && downloadStatus <= PelladexConstants.DownloadStatus.RUNNING;
    }

    /**
     * Reads column 2 of the first Downloads row for the node. Returns NONE when the query yields
     * no cursor or no row.
     */
    private int getDownloadStatus(long nodeId) {

        /* Check DB Downloads */

        Cursor cursor = getContentResolver().query(
                PelladexProviderContract.Downloads.buildUri(nodeId),
                PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);

        // 0: no download entry
        int downloadStatus = PelladexConstants.DownloadStatus.NONE;

        if (cursor != null && cursor.moveToNext()) {
            // Column 2 holds the download status
            downloadStatus = cursor.getInt(2);
        }

        if (cursor != null) {
            cursor.close();
        }

        return downloadStatus;
    }

    /**
     * Sent for a file that is already cached. No task runs, so receivers see EVENT_FINISHED with
     * no earlier created, started or progress event.
     */
    private void notifyNodeIsInCache(long nodeId) {
        // Simulate success
        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);

        // Update cached timestamp
        ContentValues values = new ContentValues();
        // Stored in whole seconds: 1,234,567 ms becomes 1,234 s.
        values.put(PelladexProviderContract.Downloads.COLUMN_CREATED_AT, System.currentTimeMillis() / 1000);

        getContentResolver().update(PelladexProviderContract.Downloads.buildUri(nodeId), values, "_id",
                new String[]{String.valueOf(nodeId)});
    }

}
