/*
 * Starts the upload of one content URI by handing it to DocumentUploadTask together with a file
 * name and a callback adapter. The name is looked up once, while the task is constructed. It is
 * the provider's display name if the query gives one, otherwise a name derived from the URI's last
 * path segment. Every event the superclass raises goes through CallbackAdapter. The adapter
 * replaces the provider id and file name with this upload's batch position and URI, and on finish
 * adds the take-photo flag.
 */
package com.pelladex.client.service.upload;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.DocumentUploadTask;
import com.pelladex.client.util.FileUtils;
import com.pelladex.rest.PelladexResponseCode;

/**
 * Uploads the content of one picked URI. The upload itself is DocumentUploadTask's; this class
 * only adds the URI's file name and reports with the batch position, the URI and the photo flag.
 */
public class UploadTask extends DocumentUploadTask {

    private static final String LOG_TAG = UploadTask.class.getSimpleName();

    public UploadTask(Callback callback, PelladexApplication application, int uploadId, int uploadBatchId,
                      int uploadNumber, int uploadTotal, long parentNodeId, Uri uri, int classification,
                      String resolutionStrategy, boolean isTakePhotoUpload) {
        // queryFileName runs before the superclass constructor, so the name comes from a provider
        // query made on the constructing thread; the adapter is built here so the superclass
        // reports only through it.
        super(new CallbackAdapter(callback, uploadNumber, uploadTotal, uri, isTakePhotoUpload), application,
                uploadId, uploadBatchId, null, uri, parentNodeId, queryFileName(application, uri),
                classification, resolutionStrategy);
    }

    /**
     * Uses the provider's display name, else the URI's last path segment.
     */
    private static String queryFileName(PelladexApplication application, Uri uri) {
        String fileName = null;
        Cursor cursor = null;

        try {
            // Only the display name column is requested, so column 0 below is that name.
            cursor = application.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

            // An empty result leaves fileName null, which falls through to the path-based name.
            if (cursor != null && cursor.moveToNext()) {
                fileName = cursor.getString(0);
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", uri, e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Covers no row, a null display name and a refused query alike; the last path segment is
        // passed through FileUtils.getFileNameFromPath.
        if (fileName == null) {
            fileName = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
        }

        Log.d(LOG_TAG, String.format("File name of '%s' is '%s'.", uri, fileName));
        return fileName;
    }

    // __________________________________________________________
    // Callback

    public interface Callback {

        /**
         * Each event carries the batch position, uploadNumber of uploadTotal, and the source URI
         * in place of a provider id and file name.
         */
        void onTaskCreated(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri);

        void onTaskStarted(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                           long bytesTotal);

        void onTaskRunning(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                           long bytesSend, long bytesTotal);

        /**
         * Only the finished event carries the take-photo flag, together with the node id.
         */
        void onTaskFinished(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                            long nodeId, long bytesTotal, boolean isTakePhotoUpload);

        void onTaskCanceled(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri);

        void onTaskFailed(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                          PelladexResponseCode code);
    }

    /**
     * Passes DocumentUploadTask's callbacks on with the batch position, the URI and the photo flag.
     */
    private static class CallbackAdapter implements DocumentUploadTask.Callback {

        /**
         * All five fields are fixed when the task is built and stay the same for every event of
         * this upload.
         */
        private final Callback mCallback;
        private final int mUploadNumber;
        private final int mUploadTotal;
        private final Uri mUri;
        private final boolean mIsTakePhotoUpload;

        CallbackAdapter(Callback callback, int uploadNumber, int uploadTotal, Uri uri,
                        boolean isTakePhotoUpload) {
            mCallback = callback;
            mUploadNumber = uploadNumber;
            mUploadTotal = uploadTotal;
            mUri = uri;
            mIsTakePhotoUpload = isTakePhotoUpload;
        }

        @Override
        public void onTaskCreated(int uploadId, int uploadBatchId, String providerId, String fileName) {
            // The superclass's providerId and fileName are dropped here and in every other
            // forwarding method; the upload id and batch id pass through unchanged.
            mCallback.onTaskCreated(uploadId, uploadBatchId, mUploadNumber, mUploadTotal, mUri);
        }

        @Override
        public void onTaskStarted(int uploadId, int uploadBatchId, String providerId, String fileName,
                                  long bytesTotal) {
            mCallback.onTaskStarted(uploadId, uploadBatchId, mUploadNumber, mUploadTotal, mUri, bytesTotal);
        }

        @Override
        public void onTaskRunning(int uploadId, int uploadBatchId, String providerId, String fileName,
                                  long bytesSend, long bytesTotal) {
            mCallback.onTaskRunning(uploadId, uploadBatchId, mUploadNumber, mUploadTotal, mUri, bytesSend,
                    bytesTotal);
        }

        @Override
        public void onTaskFinished(int uploadId, int uploadBatchId, String providerId, String fileName,
                                   long nodeId, long bytesTotal) {
            // The photo flag captured at construction is added only on this path.
            mCallback.onTaskFinished(uploadId, uploadBatchId, mUploadNumber, mUploadTotal, mUri, nodeId,
                    bytesTotal, mIsTakePhotoUpload);
        }

        @Override
        public void onTaskCanceled(int uploadId, int uploadBatchId, String providerId, String fileName) {
            mCallback.onTaskCanceled(uploadId, uploadBatchId, mUploadNumber, mUploadTotal, mUri);
        }

        @Override
        public void onTaskFailed(int uploadId, int uploadBatchId, String providerId, String fileName,
                                 PelladexResponseCode code) {
            mCallback.onTaskFailed(uploadId, uploadBatchId, mUploadNumber, mUploadTotal, mUri, code);
        }
    }
}
