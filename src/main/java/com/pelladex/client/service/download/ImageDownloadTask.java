/*
 * Sits between a DownloadTask and the caller's callback. Every download state first passes through
 * here, is mirrored into the node's image_downloads row and is then forwarded. When a download
 * finishes, the raw file is read back, scaled to the longer display side and written as a JPEG
 * before FINISHED is recorded. A scaling error therefore turns the outcome into FAILED for both
 * the table and the caller. Cancellation is delegated to the inner task.
 */
package com.pelladex.client.service.download;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.ImageUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads an image with a DownloadTask and writes a copy scaled to the longer display side into
 * files/images/<nodeId>. The image_downloads row follows the states; the caller's callback hears
 * of the end only once the scaled image is written.
 */
public class ImageDownloadTask implements Runnable, DownloadTask.Callback {

    private static final String LOG_TAG = ImageDownloadTask.class.getSimpleName();

    private static final int IMAGE_QUALITY = 50;

    private final PelladexApplication mApplication;
    private final DownloadTask.Callback mCallback;
    private final DownloadTask mDownloadTask;

    public ImageDownloadTask(PelladexApplication application, DownloadTask.Callback callback, long nodeId) {
        mApplication = application;
        mCallback = callback;
        // The inner task gets this object as its callback rather than the caller's, which is what
        // routes every state through the methods below.
        mDownloadTask = new DownloadTask(application, this, nodeId);
    }

    @Override
    public void run() {
        mDownloadTask.run();
    }

    public void cancelTask() {
        mDownloadTask.cancelTask();
    }

    // Download states

    @Override
    public void onTaskCreated(long nodeId) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.ImageDownloads._ID, nodeId);
        // created_at is stored in seconds since the epoch, hence the division of the millisecond
        // clock.
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_CREATED_AT, System.currentTimeMillis() / 1000);
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.CREATED);
        // Byte counts and the error code start as null and are filled in by later states. This is
        // the only insert; every other state updates the row by node id.
        values.putNull(PelladexProviderContract.ImageDownloads.COLUMN_BYTES_READ);
        values.putNull(PelladexProviderContract.ImageDownloads.COLUMN_BYTES_TOTAL);
        values.putNull(PelladexProviderContract.ImageDownloads.COLUMN_ERROR_CODE);
        mApplication.getContentResolver().insert(PelladexProviderContract.ImageDownloads.CONTENT_URI, values);

        mCallback.onTaskCreated(nodeId);
    }

    @Override
    public void onTaskStarted(long nodeId, long totalBytes) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.STARTED);
        // Progress starts at 0. onTaskRunning only forwards progress and never writes it, so
        // bytes_read stays 0 until the download finishes.
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_BYTES_READ, 0);
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_BYTES_TOTAL, totalBytes);
        updateImageDownloadsTable(nodeId, values);

        mCallback.onTaskStarted(nodeId, totalBytes);
    }

    @Override
    public void onTaskRunning(long nodeId, long downloadedBytes, long totalBytes) {
        mCallback.onTaskRunning(nodeId, downloadedBytes, totalBytes);
    }

    @Override
    public void onTaskFinished(long nodeId, long totalBytes) {
        // Scaling happens before the row is marked FINISHED, so a reader that sees FINISHED can
        // expect the scaled file to exist.
        PelladexResponseCode code = createScaledImage(nodeId);
        if (code != PelladexResponseCode.SUCCESS) {
            // A scaling failure is reported as a failed download. The row gets FAILED with the
            // file-system code, and the caller's onTaskFailed is called instead of onTaskFinished.
            onTaskFailed(nodeId, code);
            return;
        }

        Log.d(LOG_TAG, String.format("Image '%d' is ready.", nodeId));
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.FINISHED);
        // Both columns get totalBytes, so a finished row reads as fully transferred.
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_BYTES_READ, totalBytes);
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_BYTES_TOTAL, totalBytes);
        updateImageDownloadsTable(nodeId, values);

        mCallback.onTaskFinished(nodeId, totalBytes);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.CANCELED);
        updateImageDownloadsTable(nodeId, values);

        mCallback.onTaskCanceled(nodeId);
    }

    @Override
    public void onTaskFailed(long nodeId, PelladexResponseCode errorCode) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.FAILED);
        // The numeric form of the code is stored, and the byte columns keep their last values.
        values.put(PelladexProviderContract.ImageDownloads.COLUMN_ERROR_CODE, errorCode.getNumber());
        updateImageDownloadsTable(nodeId, values);

        mCallback.onTaskFailed(nodeId, errorCode);
    }

    // Helpers

    private void updateImageDownloadsTable(long nodeId, ContentValues values) {
        mApplication.getContentResolver().update(
                PelladexProviderContract.ImageDownloads.buildUri(nodeId), values, null, null);
    }

    /**
     * Reads files/downloads/<nodeId> and writes the scaled JPEG to files/images/<nodeId>.
     */
    private PelladexResponseCode createScaledImage(long nodeId) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The target is the longer screen side, e.g. 2340 for a 1080 x 2340 display, taken from
        // the system resources.
        int reqImageSize = Math.max(metrics.heightPixels, metrics.widthPixels);

        File file = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS, Long.toString(nodeId));
        // The buffer is sized from the file length and filled completely by readFully, which
        // throws if the file ends early. A missing file makes the FileInputStream constructor
        // throw, which gives FS_FILE_READ_FAILED.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error while reading image '%d'!", nodeId), e);
            return PelladexResponseCode.FS_FILE_READ_FAILED;
        }

        Bitmap bitmap = ImageUtils.getScaledDownBitmap(data, reqImageSize);
        // A null bitmap from ImageUtils is treated as undecodable data.
        if (bitmap == null) {
            Log.e(LOG_TAG, String.format("Image '%d' is corrupt!", nodeId));
            return PelladexResponseCode.FS_FILE_CORRUPT;
        }

        File imageFile = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.IMAGES, Long.toString(nodeId));
        try (OutputStream out = new FileOutputStream(imageFile)) {
            // The file in the downloads folder is left as it is; only the scaled copy is written
            // here.
            bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing image '%d'!", nodeId), e);
            return PelladexResponseCode.FS_FILE_WRITE_FAILED;
        }

        return PelladexResponseCode.SUCCESS;
    }

}
