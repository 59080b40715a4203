/*
 * Runs uploads of content URIs one at a time and, after each success, copies the file into the
 * local download cache, records it as downloaded and starts follow-up work. onStartCommand reads
 * the intent extras and either builds a batch of UploadTask objects or cancels one batch or all of
 * them. Batches are registered in mUploadBatchesMap and handed to a single-thread executor. Tasks
 * report back through the Callback methods, which resolve a display name and broadcast events
 * carrying ids, position and byte counts. The batch map is shared between command handling and the
 * callbacks, so both levels use concurrent maps.
 */
package com.pelladex.client.service.upload;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.data.FilesProviderContract;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.ImageUtils;
import com.pelladex.client.util.TypeUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadService extends Service implements UploadTask.Callback {

    private static final String LOG_TAG = UploadService.class.getSimpleName();

    /**
     * JPEG quality on the 0 to 100 scale, used only when createScaledImage re-encodes an uploaded
     * image for the images directory.
     */
    private static final int IMAGE_QUALITY = 50;

    public static final String ACTION_UPLOAD = "com.roedlcloud.rdox.action.UPLOAD";
    public static final String ACTION_CANCEL = "com.roedlcloud.rdox.action.CANCEL";

    public static final String EVENT_CREATED = "com.roedlcloud.rdox.event.UPLOAD_CREATED";
    public static final String EVENT_STARTED = "com.roedlcloud.rdox.event.UPLOAD_STARTED";
    public static final String EVENT_PROGRESS = "com.roedlcloud.rdox.event.UPLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "com.roedlcloud.rdox.event.UPLOAD_FINISHED";
    public static final String EVENT_CANCELED = "com.roedlcloud.rdox.event.UPLOAD_CANCELED";
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.UPLOAD_FAILED";

    /**
     * Keys of the broadcast intents sent by the sendBroadcast overloads; listeners read these to
     * match an event to an upload and its batch.
     */
    public static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
    public static final String EXTRA_UPLOAD_BATCH_ID = "UPLOAD_BATCH_ID";
    public static final String EXTRA_UPLOAD_NUMBER = "UPLOAD_POS";
    public static final String EXTRA_UPLOAD_TOTAL = "UPLOAD_TOTAL";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_NODE_ID = "NODE_ID";

    /**
     * Keys read from the start intent in onStartCommand; the URIs arrive as a string list and are
     * turned into Uri objects there.
     */
    public static final String EXTRA_URIS = "URIS";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_CLASSIFICATION = "FILE_CLASSIFICATION";
    public static final String EXTRA_RESOLUTION_STRATEGY = "RESOLUTION_STRATEGY";
    public static final String EXTRA_IS_TAKE_PHOTO_UPLOAD = "IS_PHOTO_UPLOAD";

    private PelladexApplication mApplication;

    /**
     * Maps batch id to a map of upload id to task. A batch leaves this map when it is canceled,
     * when one of its tasks fails, or when its last task finishes.
     */
    private Map<Integer, Map<Integer, UploadTask>> mUploadBatchesMap;

    /**
     * Kept as a field, besides being the executor's work queue, so that cancellation can pull
     * tasks that have not started yet straight out of it.
     */
    private BlockingDeque<Runnable> mUploadTasksQueue;

    private ThreadPoolExecutor mExecutor;

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (PelladexApplication) getApplication();
        mUploadBatchesMap = new ConcurrentHashMap<>();
        mUploadTasksQueue = new LinkedBlockingDeque<Runnable>();
        // With core and maximum size 1, uploads run strictly one after another in submission
        // order. Because the deque is unbounded, execute queues every task instead of rejecting
        // it.
        mExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, mUploadTasksQueue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uploads already handed over still run; then the worker thread ends.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service returns START_NOT_STICKY, so the system does not restart it with a null
        // intent. A missing action is treated as a caller error and crashes the command.
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // The batch id defaults to 0. For ACTION_CANCEL, 0 means cancel every batch, so an upload
        // that should be cancelable on its own needs a nonzero batch id.
        int uploadBatchId = intent.getIntExtra(EXTRA_UPLOAD_BATCH_ID, 0);
        long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, 0);
        List<Uri> uris = TypeUtils.toUriArrayList(intent.getStringArrayListExtra(EXTRA_URIS));
        // Classification, strategy and photo flag are only passed through to each UploadTask; this
        // class does not interpret them.
        int classification = intent.getIntExtra(EXTRA_CLASSIFICATION, PelladexConstants.NodeClassification.PUBLIC);
        boolean isPhotoUpload = intent.getBooleanExtra(EXTRA_IS_TAKE_PHOTO_UPLOAD, false);
        String resolutionStrategy = intent.getStringExtra(EXTRA_RESOLUTION_STRATEGY);

        switch (action) {
            case ACTION_UPLOAD:
                startUpload(uploadBatchId, parentNodeId, uris, classification, resolutionStrategy, isPhotoUpload);
                break;
            case ACTION_CANCEL:
                if (uploadBatchId != 0) {
                    cancelBatchUpload(uploadBatchId);
                } else {
                    cancelAllUploads();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // If the process is killed, queued uploads are not resumed by the system.
        return START_NOT_STICKY;
    }

    private void startUpload(int uploadBatchId, long parentNodeId, List<Uri> uris, int classification,
                             String resolutionStrategy, boolean isTakePhotoUpload) {
        // Uses two passes: every task is registered in the batch map before any is submitted, so a
        // task that finishes or fails quickly always finds its batch entry. For example, three
        // URIs get numbers 1, 2 and 3, each with total 3, and each gets a fresh upload id from the
        // application states.
        List<UploadTask> uploadTasks = new ArrayList<>();
        Map<Integer, UploadTask> uploadMap = new ConcurrentHashMap<>();

        for (int i = 0; i < uris.size(); i++) {
            int uploadId = mApplication.getStates().getUploadId();
            int uploadNumber = i + 1;
            int uploadTotal = uris.size();
            UploadTask task = new UploadTask(this, mApplication, uploadId, uploadBatchId, uploadNumber,
                    uploadTotal, parentNodeId, uris.get(i), classification, resolutionStrategy, isTakePhotoUpload);
            uploadTasks.add(task);
            uploadMap.put(uploadId, task);
        }

        // If a batch id is reused while an earlier batch is still registered, this replaces the
        // earlier map entry.
        mUploadBatchesMap.put(uploadBatchId, uploadMap);

        for (UploadTask task : uploadTasks) {
            mExecutor.execute(task);
        }
    }

    private void cancelBatchUpload(int uploadBatchId) {
        // The batch is removed before its tasks are canceled, so later callbacks from these tasks
        // find no batch entry to update.
        Map<Integer, UploadTask> uploadTasks = mUploadBatchesMap.remove(uploadBatchId);

        if (uploadTasks != null) {
            for (Map.Entry<Integer, UploadTask> entry : uploadTasks.entrySet()) {
                cancelUpload(entry.getValue());
            }
        }
    }

    private void cancelUpload(UploadTask uploadTask) {
        // execute queues the Runnable itself, so removing the task from the queue works for tasks
        // the worker has not taken yet. Those tasks never run and never call back. Otherwise the
        // task is running or already done, and cancelTask is asked to stop it.
        boolean wasInQueue = mUploadTasksQueue.remove(uploadTask);
        if (!wasInQueue) {
            uploadTask.cancelTask();
        }
    }

    private void cancelAllUploads() {
        // Removing entries while iterating a ConcurrentHashMap key set is allowed. The null check
        // covers a batch that finished or failed in between.
        for (Integer uploadBatchId : mUploadBatchesMap.keySet()) {
            Map<Integer, UploadTask> uploadTasks = mUploadBatchesMap.remove(uploadBatchId);

            if (uploadTasks != null) {
                for (Map.Entry<Integer, UploadTask> entry : uploadTasks.entrySet()) {
                    cancelUpload(entry.getValue());
                }
            }
        }
    }

    // __________________________________________________________
    // Upload callback methods

    @Override
    public void onTaskCreated(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri) {
        // The file name is looked up again on every callback rather than cached, so each event
        // costs a provider query.
        String fileName = queryFileName(uri);

        Log.d(LOG_TAG, String.format("Created upload %d/%d (%d of %d) (Filename: %s).",
                uploadBatchId, uploadId, uploadNumber, uploadTotal, fileName));

        sendBroadcast(EVENT_CREATED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, 0, 0);
    }

    @Override
    public void onTaskStarted(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri, long bytesTotal) {
        String fileName = queryFileName(uri);

        Log.d(LOG_TAG, String.format("Started upload %d/%d (%d of %d) (Filename: %s).",
                uploadBatchId, uploadId, uploadNumber, uploadTotal, fileName));

        sendBroadcast(EVENT_STARTED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, 0, bytesTotal);
    }

    @Override
    public void onTaskRunning(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri, long bytesSend,
                              long bytesTotal) {
        String fileName = queryFileName(uri);

        // Progress events are not logged, as they arrive many times per upload.
        sendBroadcast(EVENT_PROGRESS, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, bytesSend, bytesTotal);
    }

    @Override
    public void onTaskFinished(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri, long nodeId,
                               long bytesTotal, boolean isPhotoUpload) {
        String fileName = queryFileName(uri);
        String fileExt = FileUtils.getExtensionFromName(fileName);

        Log.d(LOG_TAG, String.format("Finished upload %d/%d (%d of %d) (Filename: %s).",
                uploadBatchId, uploadId, uploadNumber, uploadTotal, fileName));

        // Listeners see 100 percent progress first. The finished event is only sent after the
        // cache copy, image scaling and follow-up services below have run.
        sendBroadcast(EVENT_PROGRESS, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, bytesTotal, bytesTotal);


        // Drops the finished task from its batch; the batch goes away with its last task. In a
        // batch of two, the first finish leaves one entry and the second leaves an empty map,
        // which is then removed.
        Map<Integer, UploadTask> uploadMap = mUploadBatchesMap.get(uploadBatchId);
        if (uploadMap != null) {
            uploadMap.remove(uploadId);
        }

        if (uploadMap != null && uploadMap.isEmpty()) {
            mUploadBatchesMap.remove(uploadBatchId);
        }

        // The cache copy has to come first. createScaledImage reads the cached file, and the
        // thumbnail is built from a URI that points to it.
        insertIntoFileCache(nodeId, uri);
        // The file type is derived from the extension of the display name. Images get a scaled
        // copy and a thumbnail, videos only a thumbnail, and any other type neither.
        if (FileUtils.getFileTypeFromExtension(fileExt) == PelladexConstants.FileType.IMAGE) {
            createScaledImage(nodeId);
            createThumbnail(nodeId);
        }
        else if (FileUtils.getFileTypeFromExtension(fileExt) == PelladexConstants.FileType.VIDEO){
            createThumbnail(nodeId);
        }

        // The temporary photo file is deleted only after insertIntoFileCache has read it through
        // the same URI.
        if (isPhotoUpload) {
            deleteTakePhotoFile(uri);
        }

        // File keys are requested for every successful upload, whatever its type.
        createFileKeys(nodeId);

        sendBroadcast(EVENT_FINISHED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, bytesTotal, bytesTotal);
    }

    @Override
    public void onTaskCanceled(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri) {
        String fileName = queryFileName(uri);

        Log.d(LOG_TAG, String.format("Canceled upload %d/%d (%d of %d) (Filename: %s).",
                uploadBatchId, uploadId, uploadNumber, uploadTotal, fileName));

        sendBroadcast(EVENT_CANCELED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName);
    }

    @Override
    public void onTaskFailed(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri, PelladexResponseCode code) {
        String fileName = queryFileName(uri);

        Log.d(LOG_TAG, String.format("Failed upload %d/%d (%d of %d) (Filename: %s).",
                uploadBatchId, uploadId, uploadNumber, uploadTotal, fileName));

        // One failure ends the whole batch. Siblings still queued are taken out and never run, and
        // they send no canceled events, so only the failing upload is reported.
        Map<Integer, UploadTask> uploadMap = mUploadBatchesMap.remove(uploadBatchId);

        if (uploadMap != null) {
            for (Map.Entry<Integer, UploadTask> uploadEntry : uploadMap.entrySet()) {
                mUploadTasksQueue.remove(uploadEntry.getValue());
            }
        }

        sendBroadcast(EVENT_FAILED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, code);
    }

    /**
     * Asks the content provider for the display name. A SecurityException, a null cursor or an
     * empty cursor falls back to the last path segment of the URI.
     */
    private String queryFileName(Uri uri){
        String fileName = null;

        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToNext()) {
                fileName = cursor.getString(0);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (fileName == null) {
            fileName = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
        }

        return fileName;
    }

    // __________________________________________________________
    // Send broadcasts to notify activities

    private void sendBroadcast(String event, int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                               String fileName) {
        // The first overload is used for canceled events and carries no byte counts.
        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, uploadNumber);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, uploadTotal);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Used for created, started, progress and finished events. Created sends 0 of 0 bytes, and
     * started sends 0 of the task's total.
     */
    private void sendBroadcast(String event, int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                               String fileName, long bytesSend, long bytesTotal) {
        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, uploadNumber);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, uploadTotal);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(intent);
    }

    private void sendBroadcast(String event, int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                               String fileName, PelladexResponseCode code) {
        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, uploadNumber);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, uploadTotal);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // The response code travels as its number, so receivers get a plain int.
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);
    }

    // __________________________________________________________
    // Relevant tasks after successful upload

    private void insertIntoFileCache(long nodeId, Uri uri) {
        // The cached copy is stored as filesDir/DOWNLOADS/nodeId with no extension;
        // createScaledImage reads the same path.
        File cacheDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS);
        File cacheFile = new File(cacheDir, Long.toString(nodeId));

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            int bytesRead;
            byte[] buffer = new byte[8 * 1024];
            long bytesTotal;

            // If no descriptor is returned, nothing is cached and no rows are written.
            // createScaledImage will then fail to open the file and log the error.
            ParcelFileDescriptor parcelFileDescriptor = mApplication.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor == null) {
                Log.e(LOG_TAG, String.format("File IO error at opening file from uri '%s'!", uri));
                return;
            }

            // Open both streams
            bytesTotal = parcelFileDescriptor.getStatSize();
            // Closing this stream closes the descriptor as well
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            outputStream = new FileOutputStream(cacheFile.getAbsolutePath());

            // Read from input stream and write to output stream
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // Both streams are closed before the rows are written, so the file is complete on disk
            // once it is marked finished. The finally block covers the paths where an exception
            // skips this.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // ignore closing exception, do nothing
            }

            // Insert into downloads table
            ContentValues downloadsValues = new ContentValues();
            downloadsValues.put(PelladexProviderContract.Downloads._ID, nodeId);
            downloadsValues.put(PelladexProviderContract.Downloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.FINISHED);
            // Creation time is stored in seconds since the epoch, not milliseconds.
            downloadsValues.put(PelladexProviderContract.Downloads.COLUMN_CREATED_AT, System.currentTimeMillis() / 1000);
            downloadsValues.put(PelladexProviderContract.Downloads.COLUMN_BYTES_READ, bytesTotal);
            downloadsValues.put(PelladexProviderContract.Downloads.COLUMN_BYTES_TOTAL, bytesTotal);
            // The error column is set to null explicitly, so the row records a successful
            // download.
            downloadsValues.putNull(PelladexProviderContract.Downloads.COLUMN_ERROR_CODE);
            mApplication.getContentResolver()
                    .insert(PelladexProviderContract.Downloads.CONTENT_URI, downloadsValues);

            // Update node row
            ContentValues nodeValues = new ContentValues();
            // The node row is marked as downloaded, matching the new downloads row.
            nodeValues.put(PelladexProviderContract.Nodes.COLUMN_DOWNLOAD_STATUS, PelladexConstants.DownloadStatus.FINISHED);
            mApplication.getContentResolver()
                    .update(PelladexProviderContract.Nodes.buildUri(nodeId), nodeValues, null, null);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at reading image from uri '%s'! (Exception message: %s)",
                    uri, e.getMessage()));
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // ignore closing exception, do nothing
            }
        }
    }

    private void createScaledImage(long nodeId) {
        // Get display width or height (the longer one)
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        int reqImageSize = height > width ? height : width;

        // Gather image data from cache
        Bitmap bitmap = null;
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        File cacheDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS);
        File cacheFile = new File(cacheDir, Long.toString(nodeId));
        try {
            int bytesRead;
            byte[] buffer = new byte[8 * 1024];
            byte[] bitmapData;


            fileInputStream = new FileInputStream(cacheFile.getAbsolutePath());
            byteArrayOutputStream = new ByteArrayOutputStream();

            // Read from input stream
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            // Decode bitmap
            bitmapData = byteArrayOutputStream.toByteArray();
            // A null bitmap means the bytes could not be decoded. The method then returns without
            // writing to the images directory.
            bitmap = ImageUtils.getScaledDownBitmap(bitmapData, reqImageSize);

            if (bitmap == null) {
                Log.e(LOG_TAG, String.format("Image '%d' is corrupt! ", nodeId));
                return;
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error while reading image '%d'!", nodeId), e);
            return;
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                // ignore resource closing exception, do nothing
            }
        }

        OutputStream outputStream = null;

        // Writing file to separate images directory
        File imageDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.IMAGES);
        File imageFile = new File(imageDir, Long.toString(nodeId));
        try {
            outputStream = new FileOutputStream(imageFile.getAbsolutePath());

            // Copy bitmap to output stream
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, outputStream)) {
                Log.e(LOG_TAG, String.format("Error while compressing image '%d'!", nodeId));
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing image '%d'!", nodeId), e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // ignore output stream closing exception, do nothing
            }
        }
    }

    private void createThumbnail(long nodeId){
        // Thumbnail work runs in ThumbnailService. startService returns at once, so the thumbnail
        // may still be pending when the finished event goes out.
        Intent thumbIntent = new Intent(this , ThumbnailService.class);
        thumbIntent.setAction(ThumbnailService.ACTION_CREATE_FROM_URI);
        thumbIntent.putExtra(ThumbnailService.EXTRA_NODE_ID, nodeId);
        // Build uri to file in cache so we can get an InputStream
        thumbIntent.setData(FilesProviderContract.Downloads.buildUri(nodeId));
        startService(thumbIntent);
    }


    private void createFileKeys(long nodeId) {
        // Key creation runs in FileKeyCreatorService and is identified only by the node id.
        Intent fileKeyIntent = new Intent(this, FileKeyCreatorService.class);
        fileKeyIntent.setAction(FileKeyCreatorService.ACTION_CREATE);
        fileKeyIntent.putExtra(FileKeyCreatorService.EXTRA_NODE_ID, nodeId);
        startService(fileKeyIntent);
    }

    private void deleteTakePhotoFile(Uri uri) {
        // The photo file is expected in the UPLOADS directory under the URI's last path segment.
        // If the delete fails, nothing is logged.
        String fileName = uri.getLastPathSegment();
        File uploadDir = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.UPLOADS);
        File uploadFile = new File(uploadDir, fileName);
        if (uploadFile.delete()) {
            Log.d(LOG_TAG, String.format("Successfully deleted temporary '%s'", uri));
        }
    }

}
