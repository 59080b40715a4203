/*
 * Runs on its own thread and uses the node's extension to decide whether the content at the URI is
 * a video or an image. It turns the content into a bitmap bounded by THUMBNAIL_SIZE and writes it
 * as a JPEG to the node's thumbnail file. Undecodable content is recorded as CORRUPTED_IMAGE in
 * the node's thumbnail status. Read and write errors go to the failure callback and leave the
 * status untouched.
 */
package com.pelladex.client.service.download;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.ImageUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the thumbnail of an image or video node from a local content URI.
 */
public class ThumbnailUriTask extends ThumbnailTask {

    private static final String LOG_TAG = ThumbnailUriTask.class.getSimpleName();

    private static final int THUMBNAIL_QUALITY = 80;

    private final long mNodeId;
    private final Uri mUri;

    public ThumbnailUriTask(PelladexApplication application, Callback callback, long nodeId, Uri uri) {
        super(application, callback);
        mNodeId = nodeId;
        mUri = uri;
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, String.format("Creating thumbnail of node '%d' from '%s'.", mNodeId, mUri));

        Bitmap bitmap;
        try {
            // A video yields a frame via MediaMetadataRetriever; anything else is read fully into
            // memory and decoded by ImageUtils.
            bitmap = isVideo() ? readVideoFrame() : ImageUtils.getScaledDownBitmap(readBytes(), THUMBNAIL_SIZE);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at reading '%s'!", mUri), e);
            mCallback.onTaskFailed(mNodeId, PelladexResponseCode.FS_FILE_READ_FAILED);
            return;
        }

        if (bitmap == null) {
            Log.e(LOG_TAG, String.format("No thumbnail could be made of node '%d'!", mNodeId));
            updateThumbnailStatus(mNodeId, PelladexConstants.ThumbnailStatus.CORRUPTED_IMAGE);
            return;
        }

        try (OutputStream out = new FileOutputStream(getThumbnailFile(mNodeId))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing thumbnail of node '%d'!", mNodeId), e);
            mCallback.onTaskFailed(mNodeId, PelladexResponseCode.FS_FILE_WRITE_FAILED);
            return;
        }

        updateThumbnailStatus(mNodeId, PelladexConstants.ThumbnailStatus.HAS_THUMBNAIL);
    }

    private boolean isVideo() {
        String extension = null;
        // Column 3 of PROJECTION_BASIC is read as the extension; with no row the extension stays
        // null.
        Cursor cursor = mApplication.getContentResolver().query(PelladexProviderContract.Nodes.buildUri(mNodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            extension = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        return FileUtils.getFileTypeFromExtension(extension) == PelladexConstants.FileType.VIDEO;
    }

    private byte[] readBytes() throws IOException {
        InputStream in = mApplication.getContentResolver().openInputStream(mUri);
        // openInputStream can return null. That case is turned into an IOException so run reports
        // it as a read failure.
        if (in == null) {
            throw new IOException("No stream for " + mUri);
        }
        // The stream is copied in 8 KiB chunks until end of stream, so the whole content sits in
        // memory before decoding.
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8 * 1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            return out.toByteArray();
        }
    }

    private Bitmap readVideoFrame() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mApplication, mUri);
            // getFrameAtTime without a time returns a frame chosen by the retriever.
            // ThumbnailUtils.extractThumbnail then centre-crops and scales that frame to a
            // THUMBNAIL_SIZE square.
            Bitmap frame = retriever.getFrameAtTime();
            return frame != null ? ThumbnailUtils.extractThumbnail(frame, THUMBNAIL_SIZE, THUMBNAIL_SIZE) : null;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, String.format("Reading a frame of '%s' failed!", mUri), e);
            return null;
        } finally {
            try {
                // release is always attempted, and an exception from it is ignored so it cannot
                // replace the frame already obtained.
                retriever.release();
            } catch (Exception ignore) {
                // Nothing left to release
            }
        }
    }

}
