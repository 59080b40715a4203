/*
 * Runs document uploads requested by start intents. onStartCommand reads the upload id, parent
 * node id, file name and document id from the extras and hands them to a DocumentUploadTask
 * running on a new thread. The task reports back through the Callback methods in this class. On
 * success, the uploaded file is copied into the local download cache, the download and node rows
 * are marked finished through the content resolver, and file key creation is started; a
 * notification and a broadcast follow. Start and failure are also broadcast, and each broadcast
 * carries the task's path under EXTRA_DOCUMENT_ID so receivers can match events to requests.
 */
package com.pelladex.client.data;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.service.upload.FileKeyCreatorService;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Document provider upload service used for upload files initiated by other apps.
 */

public class DocumentsProviderService extends Service implements DocumentUploadTask.Callback {

    private final static String LOG_TAG = "DocumentsService";

    // Actions
    public static final String ACTION_UPLOAD = "com.roedlcloud.rdox.action.UPLOAD_DOC";

    // Events
    public static final String EVENT_STARTED = "com.roedlcloud.rdox.event.UPLOAD_DOC_STARTED";
    /**
     * Failed broadcasts add EXTRA_ERROR_CODE; started and finished broadcasts carry only
     * EXTRA_DOCUMENT_ID.
     */
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.UPLOAD_DOC_FAILED";
    public static final String EVENT_FINISHED = "com.roedlcloud.rdox.event.UPLOAD_DOC_FINISHED";

    // Service data
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    /**
     * onStartCommand reads this with a default of -1, and upload() rejects the request when the
     * value is missing. The parent node id below is handled the same way.
     */
    public static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
    /**
     * Not checked on input, so a null value passes into the task. Outgoing broadcasts reuse this
     * key, but fill it with the task's path.
     */
    public static final String EXTRA_DOCUMENT_ID = "DOCUMENT_ID";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    /**
     * Set only on failed broadcasts and holds the number of the PelladexResponseCode.
     */
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by start
        // intents.
        return null;
    }

    /**
     * Set in onCreate. Used for the upload batch id, the files directory and the content resolver.
     */
    private PelladexApplication mApplication;
    private DocumentsProviderNotifier mNotifier;

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast assumes the application object is of this type; any other class throws
        // ClassCastException here.
        mApplication = ((PelladexApplication)this.getApplication());

        // Create notifier
        mNotifier = new DocumentsProviderNotifier(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may recreate the service after it is killed and deliver a
        // null intent, so a null intent is skipped rather than treated as an error.
        if (intent != null) {
            String action = intent.getAction();
            // A non-null intent without an action crashes the service instead of being ignored.
            if (action == null)
                throw new IllegalStateException("Action missing!");

            // Intent data
            String documentId = intent.getStringExtra(EXTRA_DOCUMENT_ID);
            // -1 is the sentinel that upload() checks for. Document id and file name default to
            // null.
            int uploadId = intent.getIntExtra(EXTRA_UPLOAD_ID, -1);
            long parentNodeID = intent.getLongExtra(EXTRA_PARENT_NODE_ID, -1);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

            // Only ACTION_UPLOAD is handled. Any other action throws, so a new action needs its
            // own case here.
            switch (intent.getAction()) {
                case ACTION_UPLOAD:
                    upload(uploadId, documentId, parentNodeID, fileName);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        }

         // Returned for every start, including the restart case where the intent is null.
         return START_STICKY;
    }

    /**
     * Validates the request, takes the current batch id from the application's shared states and
     * starts one task per call on its own thread. The method returns before the upload finishes.
     */
    private void upload(int uploadId, String documentId, long parentNodeId, String fileName) {
        // Check data
        if (uploadId == -1 || parentNodeId == -1 || fileName == null) {
            // Invalid requests are only logged. No failure broadcast or notification is sent, so a
            // caller waiting for an event gets none.
            Log.e(LOG_TAG, "Invalid upload!");
            return;
        }

        // Create upload task
        Log.d(LOG_TAG, "Creating document upload.");
        // Read when the task is created, so uploads started while the same batch id is current
        // share it.
        int uploadBatchId = mApplication.getStates().getUploadBatchId();

        // The service passes itself as the Callback, so the task's events arrive in the methods
        // below. Every upload started here is tagged with the PUBLIC classification.
        DocumentUploadTask uploadTask = new DocumentUploadTask(
                this, mApplication, uploadId, uploadBatchId, documentId,
                parentNodeId, fileName, PelladexConstants.NodeClassification.PUBLIC);

        // Run upload task
        Log.d(LOG_TAG, "Starting document upload.");
        // Each upload gets its own plain thread, so several start intents run their uploads at the
        // same time.
        new Thread(uploadTask).start();
    }

    /**
     * The created and running events need no action here, and progress is never broadcast.
     */
    @Override
    public void onTaskCreated(int uploadId, int uploadBatchId, String path, String fileName) { }

    @Override
    public void onTaskStarted(int uploadId, int uploadBatchId, String path, String fileName, long bytesTotal) {
        Log.d(LOG_TAG, String.format("Document upload '%s' started.", fileName));

        // Receivers get the task's path under EXTRA_DOCUMENT_ID, not the document id from the
        // start intent.
        Intent intent = new Intent(EVENT_STARTED);
        intent.putExtra(EXTRA_DOCUMENT_ID, path);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskRunning(int uploadId, int uploadBatchId, String path, String fileName, long bytesSend, long bytesTotal) { }

    /**
     * The cache copy and the database updates run before the broadcast. A receiver reacting to
     * EVENT_FINISHED therefore already sees the node marked as downloaded, unless the copy
     * returned early. File key creation only starts another service and may finish later.
     */
    @Override
    public void onTaskFinished(int uploadId, int uploadBatchId, String path, String fileName, long nodeId, long fileSize) {
        Log.d(LOG_TAG, String.format("Document upload '%s' finished.", fileName));

        // Insert into file cache
        insertIntoFileCache(uploadId, nodeId);

        // Create file keys
        createFileKeys(nodeId);

        // Notify
        mNotifier.showUploadSuccess(fileName);

        // Broadcast event
        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_DOCUMENT_ID, path);
        sendBroadcast(intent);
    }

    /**
     * A canceled upload sends no broadcast and shows no notification, so receivers see neither a
     * finished nor a failed event.
     */
    @Override
    public void onTaskCanceled(int uploadId, int uploadBatchId, String path, String fileName) {
        Log.d(LOG_TAG, String.format("Document upload '%s' canceled.", fileName));
    }

    /**
     * On failure the user is notified, and EVENT_FAILED carries the path together with the
     * response code.
     */
    @Override
    public void onTaskFailed(int uploadId, int uploadBatchId, String path, String fileName, PelladexResponseCode pelladexResponseCode) {
        Log.d(LOG_TAG, String.format("Document upload '%s' failed.", fileName));

        // Notify
        mNotifier.showUploadError(fileName, pelladexResponseCode);

        // Broadcast event
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_DOCUMENT_ID, path);
        // Only the number of the response code travels in the intent, as the EXTRA_ERROR_CODE
        // contract describes.
        intent.putExtra(EXTRA_ERROR_CODE, pelladexResponseCode.getNumber());
        sendBroadcast(intent);
    }

    /**
     * Copies uploads/<uploadId> to downloads/<nodeId> under the app files dir and then records
     * the node as cached. For example, upload 7 for node 1001 produces downloads/1001. A missing
     * source or an IO error returns before any database write.
     */
    private void insertIntoFileCache(int uploadId, long nodeId) {

        // Open upload and create download file
        File uploadDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.UPLOADS);
        // Both directories are built from the same files directory. FileOutputStream does not
        // create missing parent directories, so a missing downloads directory makes the open below
        // throw FileNotFoundException, which the IOException handler catches.
        File downloadDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS);
        File uploadFile = new File(uploadDir, Integer.toString(uploadId));
        File downloadFile = new File(downloadDir, Long.toString(nodeId));
        if(!uploadFile.exists()) {
            Log.e(LOG_TAG, String.format("File IO error at opening file '%d'!", uploadId));
            return;
        }

        // Taken before the copy and used for both byte counts below, so the row records the size
        // of the source file.
        long bytes_total = uploadFile.length();

        InputStream inputFileStream = null;
        OutputStream outputFileStream = null;
        try {
            inputFileStream = new FileInputStream(uploadFile.getAbsolutePath());
            // Opening the output truncates an existing downloads file for this node, so a second
            // upload of the same node overwrites the cached copy.
            outputFileStream = new FileOutputStream(downloadFile.getAbsolutePath());

            final int buffer_size = 8192;
            byte[] bytes_in = new byte[buffer_size];
            int read;
            // read returns -1 only at end of stream. Each pass writes exactly the bytes read,
            // which may be fewer than 8192 on the last pass.
            while ((read = inputFileStream.read(bytes_in)) != -1)
                outputFileStream.write(bytes_in, 0, read);

        } catch (IOException e) {
            // Returning here leaves the download and node rows untouched. The finally block still
            // closes whichever streams were opened.
            Log.e(LOG_TAG, String.format("File IO error at reading image from uri '%d'! (Exception message: %s)", uploadId, e.getMessage()));
            return;
        }
        finally {
            try {
                // The output is closed first. Errors while closing are ignored, because the copy
                // has already succeeded or failed by this point.
                if(outputFileStream != null)
                    outputFileStream.close();
                if(inputFileStream != null)
                    inputFileStream.close();
            } catch (IOException e) {
                /* do nothing */
            }
        }

        // Now create download entry with status 5 (file cache) in download table
        // Create download entry object
        ContentValues downloadValues = new ContentValues();

        // Put values
        downloadValues.put(PelladexProviderContract.Downloads._ID, nodeId);
        // The download row uses the node id as its _id, which matches the downloads/<nodeId> file
        // name.
        downloadValues.put(PelladexProviderContract.Downloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.FINISHED);
        // Stored in whole seconds; integer division drops the remainder, so 5500 ms becomes 5.
        downloadValues.put(PelladexProviderContract.Downloads.COLUMN_CREATED_AT, System.currentTimeMillis() / 1000);
        // Bytes read equals bytes total, so the row describes a complete download.
        downloadValues.put(PelladexProviderContract.Downloads.COLUMN_BYTES_READ, bytes_total);
        downloadValues.put(PelladexProviderContract.Downloads.COLUMN_BYTES_TOTAL, bytes_total);
        // The error code is stored explicitly as NULL. The insert below goes through the
        // provider's replace, so an earlier download row with this node id is replaced, not
        // duplicated.
        downloadValues.putNull(PelladexProviderContract.Downloads.COLUMN_ERROR_CODE);

        // Insert into downloads
        mApplication.getContentResolver().insert(PelladexProviderContract.Downloads.CONTENT_URI, downloadValues);

        // Update node status
        ContentValues nodeValues = new ContentValues();
        nodeValues.put(PelladexProviderContract.Nodes.COLUMN_DOWNLOAD_STATUS, PelladexConstants.DownloadStatus.FINISHED);
        // Nodes.buildUri(nodeId) matches the provider's single-node pattern, which forces the
        // where clause to that _id. The null selection and null arguments passed here play no
        // part.
        mApplication.getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), nodeValues, null, null);
    }

    /**
     * Hands key creation to FileKeyCreatorService and returns without waiting for that service to
     * run.
     */
    private void createFileKeys(long id) {
        // Create file key of node
        Intent fileKeyIntent = new Intent(this, FileKeyCreatorService.class);
        fileKeyIntent.setAction(FileKeyCreatorService.ACTION_CREATE);
        fileKeyIntent.putExtra(FileKeyCreatorService.EXTRA_NODE_ID, id);
        startService(fileKeyIntent);
    }
}
