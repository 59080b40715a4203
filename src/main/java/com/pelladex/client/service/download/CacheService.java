/*
 * Frees local storage under the app's files directory and keeps the content provider in step with
 * what was removed. As an IntentService, it handles one intent at a time on a worker thread and
 * dispatches three actions. The cache action walks the downloads and images folders, whose entries
 * are named by node id. It skips any node whose provider download row shows a transfer in
 * progress, deletes the rest, resets their provider rows and then broadcasts EVENT_CACHE_DELETED.
 * The thumbnail action deletes every thumbnail, clears each node's thumbnail flag and broadcasts,
 * while the delete-all action empties four folders.
 */
package com.pelladex.client.service.download;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;

import java.io.File;

public class CacheService extends IntentService {

    private static final String LOG_TAG = CacheService.class.getSimpleName();


    public static final String ACTION_DELETE_CACHE = "com.roedlcloud.rdox.action.DELETE_CACHE";
    public static final String ACTION_DELETE_THUMBNAILS = "com.roedlcloud.rdox.action.DELETE_THUMBNAILS";
    public static final String ACTION_DELETE_ALL = "com.roedlcloud.rdox.action.DELETE_ALL";

    public static final String EVENT_CACHE_DELETED = "com.roedlcloud.rdox.event.CACHE_DELETED";
    public static final String EVENT_THUMBNAILS_DELETED = "com.roedlcloud.rdox.event.THUMBNAILS_DELETED";


    /**
     * IntentService needs a name for its worker thread, and the class name supplies it.
     */
    public CacheService() {
        super(CacheService.class.getName());
    }


    /* PROTECTED METHODS */

    @Override
    protected void onHandleIntent(Intent intent) {

        /* Action */

        String action = intent.getAction();

        // Actions not listed here fall to the default case and are ignored.
        switch (action) {
            case ACTION_DELETE_CACHE:
                handleDeleteCache();
                break;
            case ACTION_DELETE_THUMBNAILS:
                handleDeleteThumbnails();
                break;
            case ACTION_DELETE_ALL:
                handleDeleteAll();
                break;
            default:
                break;
        }
    }


    /* PRIVATE METHODS */

    private void handleDeleteCache() {
        // Files are cleared before images. The broadcast follows both passes no matter how many
        // single deletions failed.
        deleteFileCache();
        deleteImageCache();

        Intent intent = new Intent(EVENT_CACHE_DELETED);
        sendBroadcast(intent);
    }

    private void deleteFileCache() {
        // The folder is the files directory plus the DOWNLOADS path. list() returns null when the
        // folder is missing or is not a directory, and an empty array when it holds nothing.
        File cacheDir = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS);

        String[] fileNames = cacheDir.list();
        if (fileNames == null) {
            // Directory does not exist
            return;
        }

        for (String fileName : fileNames) {
            // Each entry name must be a decimal node id such as "42". Any other name makes
            // Long.parseLong throw NumberFormatException, which leaves the remaining entries and
            // the image pass unprocessed.
            long nodeId = Long.parseLong(fileName);

            // A node whose row shows CREATED, STARTED or RUNNING keeps its file on this run. It is
            // removed on a later run once its row shows another status.
            if (isFileDownloading(nodeId) || isFileInUse(nodeId)) {
                // File is used, don't delete
                continue;
            }

            Log.d(LOG_TAG, String.format("Deleting cached file '%s'.", fileName));

            File file = new File(cacheDir, fileName);

            boolean success = file.delete();

            // Provider rows are reset only after the file is really gone. A failed delete leaves
            // both the file and its rows as they were, so the node still counts as cached.
            if (!success) {
                Log.e(LOG_TAG, String.format("Cached file '%s' could not be deleted!", fileName));
            } else {
                updateFileTables(nodeId);
            }
        }
    }

    private boolean isFileDownloading(long nodeId) {
        // Looks up this node's row in the Downloads table. With no row, the status stays NONE and
        // the method returns false.
        Cursor cursor = getContentResolver().query(
                PelladexProviderContract.Downloads.buildUri(nodeId),
                PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);

        // 0: no download entry
        int downloadStatus = PelladexConstants.DownloadStatus.NONE;

        // Only the first row is read. The cursor is closed on every path where the query returned
        // one.
        if (cursor != null && cursor.moveToNext()) {
            // Column 2 holds the download status
            downloadStatus = cursor.getInt(2);
        }

        if (cursor != null) {
            cursor.close();
        }

        boolean isFileDownloading;

        // Statuses 1 to 3 mean the download is still in progress
        if (downloadStatus == PelladexConstants.DownloadStatus.CREATED
                || downloadStatus == PelladexConstants.DownloadStatus.STARTED
                || downloadStatus == PelladexConstants.DownloadStatus.RUNNING) {
            isFileDownloading = true;
        } else {
            isFileDownloading = false;
        }

        return isFileDownloading;
    }

    private boolean isFileInUse(long nodeId) {
        // Not checked yet; a file is always reported as unused
        return false;
    }

    /**
     * Removes the node's Downloads and Files rows and sets the node's download status to NONE.
     * With the Downloads row gone, DownloadService reads NONE for this node and starts a new
     * download on the next request instead of reporting the file as cached.
     */
    private void updateFileTables(long nodeId) {
        getContentResolver().delete(PelladexProviderContract.Downloads.buildUri(nodeId), null, null);
        getContentResolver().delete(PelladexProviderContract.Files.buildUri(nodeId), null, null);

        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Nodes.COLUMN_DOWNLOAD_STATUS, PelladexConstants.DownloadStatus.NONE);

        getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    private void deleteImageCache() {
        // Runs the same pass as the file cache, over the IMAGES folder and checked against the
        // ImageDownloads table.
        File cacheDir = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.IMAGES);

        String[] fileNames = cacheDir.list();
        if (fileNames == null) {
            // Directory does not exist
            return;
        }

        for (String fileName : fileNames) {
            long nodeId = Long.parseLong(fileName);

            if (isImageDownloading(nodeId) || isImageInUse(nodeId)) {
                // File is used, don't delete
                continue;
            }

            Log.d(LOG_TAG, String.format("Deleting cached image '%s'.", fileName));

            File file = new File(cacheDir, fileName);

            boolean success = file.delete();

            if (!success) {
                Log.e(LOG_TAG, String.format("Cached image '%s' could not be deleted!", fileName));
            } else {
                updateImageTables(nodeId);
            }
        }
    }

    private boolean isImageDownloading(long nodeId) {
        // Mirrors isFileDownloading but reads the ImageDownloads row. An image download is
        // therefore judged separately from a file download of the same node.
        Cursor cursor = getContentResolver().query(
                PelladexProviderContract.ImageDownloads.buildUri(nodeId),
                PelladexProviderContract.ImageDownloads.PROJECTION_ALL, null, null, null);

        // 0: no download entry
        int downloadStatus = PelladexConstants.DownloadStatus.NONE;

        if (cursor != null && cursor.moveToNext()) {
            // Column 2 holds the download status
            downloadStatus = cursor.getInt(2);
        }

        if (cursor != null) {
            cursor.close();
        }

        boolean isImageDownloading;

        // Statuses 1 to 3 mean the download is still in progress
        if (downloadStatus == PelladexConstants.DownloadStatus.CREATED
                || downloadStatus == PelladexConstants.DownloadStatus.STARTED
                || downloadStatus == PelladexConstants.DownloadStatus.RUNNING) {
            isImageDownloading = true;
        } else {
            isImageDownloading = false;
        }

        return isImageDownloading;
    }

    private boolean isImageInUse(long nodeId) {
        // Not checked yet; an image is always reported as unused
        return false;
    }

    /**
     * Unlike updateFileTables, leaves the Files table alone: only the ImageDownloads row is
     * removed and the node status reset.
     */
    private void updateImageTables(long nodeId) {
        getContentResolver().delete(PelladexProviderContract.ImageDownloads.buildUri(nodeId), null, null);

        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Nodes.COLUMN_DOWNLOAD_STATUS, PelladexConstants.DownloadStatus.NONE);

        getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    private void handleDeleteThumbnails() {
        File cacheDir = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.THUMBNAILS);

        String[] fileNames = cacheDir.list();
        // Unlike the cache passes, a missing folder still leads to the EVENT_THUMBNAILS_DELETED
        // broadcast, through an empty list.
        if (fileNames == null) {
            // Directory does not exist
            fileNames = new String[0];
        }

        for (String fileName : fileNames) {
            Log.d(LOG_TAG, String.format("Deleting thumbnail '%s'.", fileName));

            File file = new File(cacheDir, fileName);

            boolean success = file.delete();

            if (!success) {
                Log.d(LOG_TAG, String.format("Thumbnail '%s' could not be deleted!", fileName));
            } else {
                // The name is parsed only after a successful delete, so an entry that cannot be
                // deleted is only logged, whatever its name.
                long nodeId = Long.parseLong(fileName);

                ContentValues values = new ContentValues();
                // Marks the node as having no thumbnail, matching the file just removed.
                values.put(PelladexProviderContract.Nodes.COLUMN_HAS_THUMBNAIL, PelladexConstants.ThumbnailStatus.HAS_NO_THUMBNAIL);

                getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), values, null, null);
            }
        }

        Intent intent = new Intent(EVENT_THUMBNAILS_DELETED);
        sendBroadcast(intent);
    }

    /**
     * Only removes files: it runs no download-status check, makes no provider update and sends no
     * broadcast.
     */
    private void handleDeleteAll() {
        // Delete files
        File downloadsDir = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS);
        clearDirectory(downloadsDir);

        // Delete uploads
        File uploadsDir = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.UPLOADS);
        clearDirectory(uploadsDir);

        // Delete images
        File imagesDir = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.IMAGES);
        clearDirectory(imagesDir);

        // Delete thumbnails
        File thumbnailsDir = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.THUMBNAILS);
        clearDirectory(thumbnailsDir);
    }

    /**
     * Deletes each direct entry without recursing. File.delete fails on a non-empty subfolder, and
     * that failure is logged and the entry skipped.
     */
    private void clearDirectory(File cacheDir) {
        String[] fileNames = cacheDir.list();
        if (fileNames == null) {
            // Directory does not exist
            return;
        }

        for (String fileName : fileNames) {
            Log.d(LOG_TAG, String.format("Deleting file '%s/%s'.", cacheDir.getPath(), fileName));

            File file = new File(cacheDir, fileName);

            boolean success = file.delete();

            if (!success) {
                Log.e(LOG_TAG, String.format("File '%s/%s' could not be deleted!", cacheDir.getPath(), fileName));
            }
        }
    }
}
