/*
 * Uploads new photos and, depending on settings, videos from external media storage one at a time,
 * in ascending media-store id order, into a configured folder. onStartCommand routes each intent
 * action to start, cancel or restart logic. startUpload checks the settings, the connection type
 * and the read permission, and records a starting id on the first run so that only media added
 * later is uploaded; it then starts a single WorkerThread. The worker waits 30 seconds, then
 * loops: it queries the next item above the stored id, runs an UploadTask on its own thread, joins
 * it, and advances the stored id after each success. Progress and results go out as broadcasts,
 * and each finished upload hands its node id to the thumbnail and file-key services.
 */
package com.pelladex.client.service.upload;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.util.DbUtils;
import com.pelladex.client.util.FileUtils;
import com.pelladex.rest.PelladexResponseCode;

public class CameraUploadService extends Service {

    private static final String LOG_TAG = CameraUploadService.class.getSimpleName();

    public static final String ACTION_START = "com.roedlcloud.rdox.action.START";
    public static final String ACTION_CANCEL = "com.roedlcloud.rdox.action.CANCEL";
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_MOBILE =
            "com.roedlcloud.rdox.action.CONFIG_CHANGE_UPLOAD_MOBILE";
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_FOLDER =
            "com.roedlcloud.rdox.action.CONFIG_CHANGE_UPLOAD_FOLDER";
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_ID =
            "com.roedlcloud.rdox.action.CONFIG_CHANGE_UPLOAD_ID";

    public static final String EXTRA_CONFIG_NEW_VALUE = "CONFIG_NEW_VALUE";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * The event is send just before the camera upload starts.
     */
    public static final String EVENT_STARTED = "com.roedlcloud.rdox.event.CAMERA_UPLOAD_STARTED";

    /**
     * The event is send while the camera upload is running.
     * <p>
     * Intent-Extras:
     * {@link CameraUploadService#EXTRA_FILE_NAME}
     * {@link CameraUploadService#EXTRA_BYTES_SEND}
     * {@link CameraUploadService#EXTRA_BYTES_TOTAL}
     */
    public static final String EVENT_PROGRESS = "com.roedlcloud.rdox.event.CAMERA_UPLOAD_PROGRESS";

    /**
     * The event is send after the camera upload has finished successfully.
     */
    public static final String EVENT_FINISHED = "com.roedlcloud.rdox.event.CAMERA_UPLOAD_FINISHED";

    /**
     * The event is sent after the camera upload has been canceled.
     */
    public static final String EVENT_CANCELED = "com.roedlcloud.rdox.event.CAMERA_UPLOAD_CANCELED";

    /**
     * The event is send after the camera upload failed.
     * <p>
     * Intent-Extras:
     * {@link CameraUploadService#EXTRA_FILE_NAME}
     * {@link CameraUploadService#EXTRA_ERROR_CODE}
     */
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.CAMERA_UPLOAD_FAILED";

    // wait 30s before starting to upload
    private static final long START_DELAY = 30 * 1000;

    private PelladexApplication mApplication;
    /**
     * Only touched from onStartCommand paths; null or a dead thread means no upload is running,
     * which is the condition startUpload checks before creating a new worker.
     */
    private WorkerThread mWorkerThread;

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
        // A missing action is treated as a programming error and throws instead of being ignored.
        String action = intent.getAction();

        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        switch (action) {
            case ACTION_START:
                startUpload();
                break;
            case ACTION_CANCEL:
                stopUpload();
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_MOBILE:
                // The extra defaults to false when absent. A false value does nothing here; a
                // running worker checks the mobile setting itself after each finished item and
                // stops there.
                onConfigChangeUploadMobile(intent.getBooleanExtra(EXTRA_CONFIG_NEW_VALUE, false));
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_FOLDER:
                onConfigChangeUploadFolder();
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_ID:
                onConfigChangeUploadId();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it, so getAction above is only called on intents sent by callers.
        return START_NOT_STICKY;
    }

    /**
     * Repeated starts while a worker is alive are no-ops, so callers can send ACTION_START freely.
     * Each early return leaves any running worker untouched.
     */
    private void startUpload() {
        boolean isCameraUploadEnabled = mApplication.getSettings().isCameraUploadEnabled();

        if (!isCameraUploadEnabled) {
            return;
        }

        int connectionType = mApplication.getConnectionType();

        // Only a mobile connection with mobile upload disabled blocks the start; every other
        // connection type passes this check.
        if (connectionType == ConnectivityManager.TYPE_MOBILE &&
                !mApplication.getSettings().isCameraUploadMobile()) {
            return;
        }

        if (!mApplication.hasReadExternalStoragePermission()) {
            // Reports the missing permission with a null file name, since no item has been picked
            // yet.
            sendBroadcast(EVENT_FAILED, null, PelladexResponseCode.PERMISSION_NO_READ_EXTERNAL);

            return;
        }

        // -1 means no id has been stored yet. Seeding it with the current highest id skips
        // existing media: if the newest image has id 120, 120 is stored and the worker only
        // selects ids above 120. With no media at all, 0 is stored and every later item qualifies.
        if (mApplication.getStates().getLastCameraUploadId() == -1) {
            // find previous max. id
            String cameraUploadItems = mApplication.getSettings().getCameraUploadItems();
            int id = getLastPhotoVideoId(cameraUploadItems);

            mApplication.getStates().setLastCameraUploadId(id);
        }

        // Guarantees at most one worker per service instance.
        if (mWorkerThread == null || !mWorkerThread.isAlive()) {
            Log.d(LOG_TAG, "Starting camera upload.");

            mWorkerThread = new WorkerThread();
            mWorkerThread.start();
        }
    }

    /**
     * The interrupt is handled by the worker in its start delay or while joining the upload
     * thread. The reference is cleared at once, so a following startUpload creates a fresh worker
     * without waiting for the old one to exit.
     */
    private void stopUpload() {
        if (mWorkerThread != null && mWorkerThread.isAlive()) {
            Log.d(LOG_TAG, "Stopping camera upload.");

            mWorkerThread.interrupt();
            mWorkerThread = null;
        }
    }

    private void onConfigChangeUploadMobile(boolean isCameraUploadMobileEnabled) {
        if (isCameraUploadMobileEnabled) {
            startUpload();
        }
    }

    /**
     * The worker reads the folder id only once at the start of run, so a changed folder takes
     * effect only through this stop-and-restart.
     */
    private void onConfigChangeUploadFolder() {
        stopUpload();
        startUpload();
    }

    /**
     * Restarts the worker so the next items are selected from the current stored id; an upload in
     * progress is canceled first.
     */
    private void onConfigChangeUploadId() {
        stopUpload();
        startUpload();
    }

    /**
     * Sorting by id descending makes the first row the highest matching id. Returns 0 when the
     * query yields no row or a null cursor.
     */
    private int getLastPhotoVideoId(String items) {
        int lastId = 0;
        Cursor cursor = null;
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[] { MediaStore.Files.FileColumns._ID };
        String mediaTypes;

        // Any setting other than PHOTOS selects both images and videos.
        if (items.equals(PelladexConstants.CameraUploadItems.PHOTOS)) {
            mediaTypes = DbUtils.toSelectionString(new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE });
        } else {
            mediaTypes = DbUtils.toSelectionString(new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO });
        }

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + mediaTypes + ")";
        String sortOrder = MediaStore.Files.FileColumns._ID + " DESC";

        try {
            cursor = getContentResolver().query(uri, projection, selection, null, sortOrder);

            if (cursor != null && cursor.moveToNext()) {
                // Only the first row is read; the cursor is closed in finally even if the query or
                // read throws.
                lastId = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastId;
    }

    public void sendBroadcast(String event) {
        Intent intent = new Intent(event);

        sendBroadcast(intent);
    }

    public void sendBroadcast(String event, String fileName, long bytesSend, long bytesTotal) {
        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);

        sendBroadcast(intent);
    }

    /**
     * The event argument is not used; the intent is built with EVENT_FAILED and carries the
     * response code's number. errorCode must not be null because getNumber is called on it.
     */
    public void sendBroadcast(String event, String fileName, PelladexResponseCode errorCode) {
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());

        sendBroadcast(intent);
    }

    /**
     * One media-store row selected for upload. The worker uses its uri to build the task, its name
     * in logs and the failure broadcast, and its id to advance the stored position.
     */
    private static class UploadItem {

        public Integer id;
        public Uri uri;
        public String path;
        public String name;
        public String type;
        public int size;

        public UploadItem(Integer id, Uri uri, String path, String name, String type,
                          int size) {
            this.id = id;
            this.uri = uri;
            this.path = path;
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    /**
     * Also acts as the UploadTask callback, so results reported by the task reach the loop through
     * mErrorCode and the log.
     */
    private class WorkerThread extends Thread implements UploadTask.Callback {

        /**
         * Set by onTaskFailed and checked after each join. Any non-null value ends the run, so it
         * is never reset within one thread.
         */
        private PelladexResponseCode mErrorCode;

        @Override
        public void run() {
            // Read once per run; see onConfigChangeUploadFolder.
            long parentId = mApplication.getSettings().getCameraUploadFolderId();
            // Checked before the delay so that EVENT_STARTED is not sent when there is nothing
            // new.
            UploadItem uploadItem = getNextUploadItem();

            // nothing available to upload?
            if (uploadItem == null) {
                Log.d(LOG_TAG, "No photos/videos have been taken. Nothing to upload.");

                return;
            }

            // wait [START_DELAY]
            try {
                sleep(START_DELAY);
            } catch (InterruptedException e) {
                // An interrupt during the delay ends the run silently, without EVENT_CANCELED.
                return;
            }

            // uploadTask-loop
            sendBroadcast(EVENT_STARTED);

            while (uploadItem != null) {
                // Each item gets its own task uploading its content uri into parentId with the
                // AUTO_RENAME resolution strategy; this thread is passed as the callback.
                UploadTask uploadTask = new UploadTask(this, mApplication, 0, 0, 1, 1,
                        parentId, uploadItem.uri, PelladexConstants.NodeClassification.PUBLIC,
                        PelladexConstants.ResolutionStrategy.AUTO_RENAME, false);

                Thread uploadThread = new Thread(uploadTask);
                uploadThread.start();

                // wait for thread (coz' of canceling)
                try {
                    // Joining keeps the worker blocked and interruptible, so stopUpload's
                    // interrupt lands here and cancels the running task.
                    uploadThread.join();
                } catch (InterruptedException e) {
                    Log.d(LOG_TAG, "Upload of '" + uploadItem.name + "' was canceled!");

                    uploadTask.cancelTask();
                    sendBroadcast(EVENT_CANCELED);

                    return;
                }

                // A failure stops the whole run. The stored id is not advanced, so the same item
                // is selected first on the next start.
                if (mErrorCode != null) {
                    sendBroadcast(EVENT_FAILED, uploadItem.name, mErrorCode);

                    return;
                }

                // update last camera upload id
                updateCameraUploadState(uploadItem);

                // stop if only mobile data is available and mobile upload is disabled
                if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE &&
                        !mApplication.getSettings().isCameraUploadMobile()) {
                    // Sent when the connection switched to mobile while mobile upload is off; the
                    // finished item was already recorded, so the next start resumes after it.
                    sendBroadcast(EVENT_CANCELED);

                    return;
                }

                // Queries again with the just-stored id, so media added while the run is active is
                // picked up in the same run.
                uploadItem = getNextUploadItem();
            }

            sendBroadcast(EVENT_FINISHED);
        }

        /**
         * Returns the lowest-id matching item above the stored id, or null. Example: stored id 120
         * and media ids 121 and 125 gives 121; after that succeeds, the stored id is 121 and the
         * next call gives 125.
         */
        private UploadItem getNextUploadItem() {
            UploadItem result = null;
            Cursor cursor = null;

            String items = mApplication.getSettings().getCameraUploadItems();
            int lastUploadId = mApplication.getStates().getLastCameraUploadId();
            String[] projection = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.SIZE
            };
            String mediaTypes;

            // Same media-type rule as getLastPhotoVideoId, read fresh on each call so a changed
            // setting applies to the next item.
            if (items.equals(PelladexConstants.CameraUploadItems.PHOTOS)) {
                mediaTypes = DbUtils.toSelectionString(new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE });
            } else {
                mediaTypes = DbUtils.toSelectionString(new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO });
            }

            String selection = MediaStore.Files.FileColumns._ID + " > " + lastUploadId + " AND " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + mediaTypes + ")";
            String sortOrder = MediaStore.Files.FileColumns._ID + " ASC";
            Uri uri = MediaStore.Files.getContentUri("external");

            try {
                cursor = getContentResolver().query(uri, projection, selection, null, sortOrder);

                if (cursor != null && cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    // The item's uri is the external files uri with the row id appended, which is
                    // what the upload task reads from.
                    Uri itemUri = ContentUris.withAppendedId(uri, id);
                    String path = cursor.getString(1);
                    String name = cursor.getString(2);
                    String type = cursor.getString(3);
                    // Columns are read by their position in projection: id, data path, display
                    // name, mime type, size.
                    int size = cursor.getInt(4);

                    result = new UploadItem(id, itemUri, path, name, type, size);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return result;
        }

        /**
         * Persisting the id after each success is what lets a later run or a restart continue
         * after this item instead of re-uploading it.
         */
        private void updateCameraUploadState(UploadItem cameraUploadItem) {
            mApplication.getStates().setLastCameraUploadId(cameraUploadItem.id);
        }

        @Override
        public void onTaskCreated(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri) {
            // nothing to do
        }

        @Override
        public void onTaskStarted(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                                  long bytesTotal) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' started.");
        }

        @Override
        public void onTaskRunning(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                                  long bytesSend, long bytesTotal) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' running. (" + bytesSend + "/" +
                    bytesTotal + ")");

            // Resolves the display name on every progress callback so that each EVENT_PROGRESS
            // carries the file name.
            String fileName = queryFileName(uri);

            sendBroadcast(EVENT_PROGRESS, fileName, bytesSend, bytesTotal);
        }

        @Override
        public void onTaskFinished(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                                   long nodeId, long bytesTotal, boolean isTakePhotoUpload) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' completed.");

            // Both follow-up jobs run in separate services, so the worker goes on without waiting
            // for them.
            createThumbnailForImage(nodeId, uri);
            createFileKeysForImage(nodeId);
        }

        @Override
        public void onTaskCanceled(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' canceled.");
        }

        @Override
        public void onTaskFailed(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                                 PelladexResponseCode code) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' failed. (" +
                    code.getNumber() + ")");

            // don't automatically cancel worker-thread
            mErrorCode = code;
        }

        /**
         * Asks the content resolver for the display name. If the query throws SecurityException,
         * returns no row or gives a null name, the name is derived from the uri's last path
         * segment instead.
         */
        private String queryFileName(Uri uri) {
            String result = null;
            Cursor cursor = null;

            String[] projection = new String[] { MediaStore.Images.ImageColumns.DISPLAY_NAME };

            try {
                cursor = mApplication.getContentResolver().query(uri, projection, null, null, null);

                if (cursor != null && cursor.moveToNext()) {
                    result = cursor.getString(0);
                }
            } catch (SecurityException e) {
                Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", uri, e));
                result = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (result == null) {
                result = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
            }

            return result;
        }

        /**
         * Passes the uploaded node id and the local image uri so the thumbnail service can build
         * the thumbnail from local content.
         */
        private void createThumbnailForImage(long nodeId, Uri imageUri) {
            Intent intent = new Intent(CameraUploadService.this, ThumbnailService.class);
            intent.setAction(ThumbnailService.ACTION_CREATE_FROM_URI);
            intent.putExtra(ThumbnailService.EXTRA_NODE_ID, nodeId);
            intent.setData(imageUri);

            startService(intent);
        }

        /**
         * Requests file-key creation for the uploaded node; only the node id is passed.
         */
        private void createFileKeysForImage(long nodeId) {
            Intent intent = new Intent(CameraUploadService.this, FileKeyCreatorService.class);
            intent.setAction(FileKeyCreatorService.ACTION_CREATE);
            intent.putExtra(FileKeyCreatorService.EXTRA_NODE_ID, nodeId);

            startService(intent);
        }
    }
}
