/*
 * Runs on its own thread and works through a queue of folder ids. For each folder it looks up the
 * local image nodes that are not encrypted and still lack a thumbnail, fetches a thumbnail-sized
 * rendering of each from the server and writes it to the node's thumbnail file. The queue and the
 * finished flag share the instance lock, so other threads can add or remove folders while the
 * thread runs. Per-node errors go to the callback, and the loop carries on with the next node.
 */
package com.pelladex.client.service.download;

import android.database.Cursor;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.DownloadToken;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Fetches the thumbnails of the image files in the queued folders from the media server. Folders
 * can be queued while the thread runs; it ends when the queue is empty or it is interrupted.
 */
public class ThumbnailDownloadTask extends ThumbnailTask {

    private static final String LOG_TAG = ThumbnailDownloadTask.class.getSimpleName();

    private final PelladexService mService;

    /**
     * Folder ids in first-in-first-out order; enqueueNodeId keeps each id at most once.
     */
    private final ArrayDeque<Long> mFolderIds = new ArrayDeque<>();
    private boolean mIsFinished = false;

    public ThumbnailDownloadTask(PelladexApplication application, Callback callback) {
        super(application, callback);
        mService = application.getPelladexService();
    }

    public synchronized void enqueueNodeId(long folderId) {
        // A folder already waiting is not added twice, but a folder that has been polled can be
        // added again.
        if (!mFolderIds.contains(folderId)) {
            mFolderIds.add(folderId);
        }
    }

    public synchronized void dequeueNodeId(long folderId) {
        // Removes a folder that has not been polled yet; a folder already being processed runs to
        // its end.
        mFolderIds.remove(folderId);
    }

    public synchronized boolean isFinished() {
        return mIsFinished;
    }

    /**
     * Marks the task finished when the queue is empty, so no folder is queued onto an ended task.
     */
    private synchronized Long pollFolderId() {
        Long folderId = mFolderIds.poll();
        if (folderId == null) {
            mIsFinished = true;
        }
        return folderId;
    }

    @Override
    public void run() {
        try {
            Long folderId;
            // Each poll is a separate locked call, so folders enqueued while a folder is being
            // processed are picked up by a later poll.
            while ((folderId = pollFolderId()) != null) {
                Log.d(LOG_TAG, String.format("Downloading thumbnails of folder '%d'.", folderId));
                for (long nodeId : getImageNodeIds(folderId)) {
                    // Interruption is checked only between nodes, so a thumbnail request in
                    // progress completes first.
                    if (isInterrupted()) {
                        throw new InterruptedException();
                    }
                    downloadThumbnail(nodeId);
                }
            }
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Thumbnail download was canceled.");
            synchronized (this) {
                mIsFinished = true;
            }
        }
    }

    /**
     * Unencrypted image files of the folder that have no thumbnail yet.
     */
    private List<Long> getImageNodeIds(long folderId) {
        String[] extensions = PelladexConstants.SupportedFileExtensions.IMAGE;
        // Builds one placeholder per extension. With three extensions the IN list is "?,?,?", and
        // selectionArgs holds the folder id followed by the three extensions.
        StringBuilder placeholders = new StringBuilder("?");
        String[] selectionArgs = new String[extensions.length + 1];
        selectionArgs[0] = Long.toString(folderId);
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                placeholders.append(",?");
            }
            selectionArgs[i + 1] = extensions[i];
        }

        List<Long> nodeIds = new ArrayList<>();
        // IFNULL treats a missing is_encrypted or has_thumbnail as 0, so rows without these flags
        // are included.
        Cursor cursor = mApplication.getContentResolver().query(PelladexProviderContract.Nodes.CONTENT_URI,
                new String[]{PelladexProviderContract.Nodes._ID},
                "parent_id = ? AND IFNULL(is_encrypted, 0) = 0 AND IFNULL(has_thumbnail, 0) = 0"
                        + " AND extension IN (" + placeholders + ")",
                selectionArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            nodeIds.add(cursor.getLong(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        return nodeIds;
    }

    private void downloadThumbnail(long nodeId) throws InterruptedException {
        byte[] data;
        try {
            // The download token opens the media server's image of the node
            Response<DownloadToken> tokenResponse = HttpUtils.executeHttpRequest(LOG_TAG,
                    mService.getDownloadToken(mApplication.getAuthToken(), nodeId));
            // A failed token request goes to the callback with the code parsed as a file download
            // error, and no status is written.
            if (!tokenResponse.isSuccessful()) {
                mCallback.onTaskFailed(nodeId, PelladexErrorParser.parseFileDownloadError(tokenResponse));
                return;
            }
            // The same token is used for both the check request and the download request below.
            String token = tokenResponse.body().token;

            Response<Void> checkResponse = HttpUtils.executeHttpRequest(LOG_TAG,
                    mService.checkImage(token, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
            // A failed check is not reported to the callback. It is recorded as CORRUPTED_IMAGE in
            // the node's thumbnail status instead.
            if (!checkResponse.isSuccessful()) {
                Log.e(LOG_TAG, String.format("No thumbnail available for node '%d'!", nodeId));
                updateThumbnailStatus(nodeId, PelladexConstants.ThumbnailStatus.CORRUPTED_IMAGE);
                return;
            }

            Response<ResponseBody> imageResponse = HttpUtils.executeHttpRequest(LOG_TAG,
                    mService.downloadImage(token, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
            if (!imageResponse.isSuccessful()) {
                mCallback.onTaskFailed(nodeId, PelladexErrorParser.parseStandardError(imageResponse));
                return;
            }
            // The whole body is read into memory, and the body is closed before anything is
            // written to disk.
            try (ResponseBody body = imageResponse.body()) {
                data = body.bytes();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at thumbnail of node '%d'! (%s)", nodeId, e));
            mCallback.onTaskFailed(nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // The bytes are written as received, without decoding or re-encoding, and any existing
        // file for the node is overwritten.
        try (OutputStream out = new FileOutputStream(getThumbnailFile(nodeId))) {
            out.write(data);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing thumbnail of node '%d'!", nodeId), e);
            mCallback.onTaskFailed(nodeId, PelladexResponseCode.FS_FILE_WRITE_FAILED);
            return;
        }

        Log.d(LOG_TAG, String.format("Thumbnail of node '%d' downloaded.", nodeId));
        updateThumbnailStatus(nodeId, PelladexConstants.ThumbnailStatus.HAS_THUMBNAIL);
    }

}
