/*
 * Stores a downloaded file's bytes under the app's downloads folder, named by node id, and then
 * verifies it against the hash stored for that node. writeToCache writes on a new thread;
 * checkFile reads the node's hash and compareMd5 validates the file. A valid file is marked
 * finished in the downloads and nodes tables, then its tags are read with MediaMetadataRetriever
 * and sent to PlayerService as a meta-data intent. A failed write or a failed check deletes the
 * file, and fetchTags reads only files that also have a downloads row.
 */
package com.pelladex.client.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CacheWriter {

    private Context mContext;
    public CacheWriter(Context context) {
        mContext = context;
    }

    /**
     * Returns at once. Null or empty data writes nothing and leaves any existing file as it is.
     */
    public void writeToCache(final long nodeId, final byte[] data) {
        // The path is filesDir/DOWNLOADS/nodeId, for example node 42 → …/DOWNLOADS/42.
        // deleteFileFromCache and fetchTags rebuild the same path, so all three must agree. The
        // directory is not created here; if it is missing, opening the stream throws and the catch
        // below runs.
        final File dir = new File(mContext.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS);
        final File file = new File(dir, Long.toString(nodeId));
        if (data != null && data.length != 0) {
            // Recorded later as both bytes read and bytes total once the file proves valid.
            final long bytesTotal = data.length;
            Log.i("CacheWriter", "write file " + nodeId);
            new Thread(new Runnable() {
                public void run() {
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file.getAbsolutePath());
                        os.write(data);
                        os.close();
                        // Runs on the same background thread and after close, so the hash covers
                        // the complete file.
                        checkFile(nodeId, file, bytesTotal);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed write skipped the close above
                        try {
                            if (os != null) {
                                os.close();
                            }
                        } catch (IOException ignore) {
                            // The write has failed already
                        }
                        // Deleting the file keeps a partial write from staying in the cache; the
                        // log records whether the delete succeeded.
                        Log.e("CacheWriter", "failed to write " + nodeId
                                + " ->" + (deleteFileFromCache(nodeId) ? "" : "not ") + "deleted");
                    }
                }
            }).start();
        }
    }

    private void checkFile(final long nodeId, final File file, long bytesTotal) {
        String dbChecksum = getMd5fromDb(nodeId);
        compareMd5(nodeId, file, dbChecksum, bytesTotal);
    }


    /**
     * Returns false if the file does not exist or cannot be removed.
     */
    public boolean deleteFileFromCache(long nodeId) {
        File dir = new File(mContext.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS);
        File file = new File(dir, Long.toString(nodeId));
        return file.delete();
    }

    /**
     * Returns null unless the node has a downloads row and its file exists and is readable.
     * Otherwise it fills title, artist, album, embedded picture and the audio/video flags; any of
     * the text fields or the picture may be null.
     */
    public MetaTags fetchTags(long nodeId){
        if (isInDB(nodeId)) {
            final File dir = new File(mContext.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS);
            final File file = new File(dir, Long.toString(nodeId));
            if (file.exists()) {
                String filePath = file.getAbsolutePath();
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(filePath);
                } catch (RuntimeException e) {
                    // A file the retriever can't read gives a RuntimeException, a missing one an
                    // IllegalArgumentException
                    e.printStackTrace();
                    try {
                        mmr.release();
                    } catch (IOException ignore) {
                        // Declared since API 29
                    }
                    return null;
                }
                MetaTags tags = new MetaTags();
                tags.title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                tags.artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags.album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags.picture = mmr.getEmbeddedPicture();

                String audio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                // The presence of the key counts as true; its value is not inspected.
                tags.hasAudio = (audio != null);
                String video = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                tags.hasVideo = (video != null);

                Log.d("CacheWriter", "title "+tags.title+" artist "+tags.artist);
                Log.d("CacheWriter", "audio "+audio+" video "+video);

                try {
                    mmr.release();
                } catch (IOException e) {
                    // Declared since API 29
                    e.printStackTrace();
                }

                return tags;
            }
        }
        return null;
    }

    /**
     * Sends nothing when fetchTags returns null; individual tag extras may still be null.
     */
    public void updateTags(long nodeId){
        MetaTags tags = fetchTags(nodeId);
        if (tags != null) {
            Log.d("CacheWriter", "inform service");
            Intent intent = new Intent(mContext, PlayerService.class);
            intent.setAction(PlayerService.EVENT_META_DATA);
            intent.putExtra(PlayerService.EXTRA_NODE_ID, nodeId);
            intent.putExtra(PlayerService.EXTRA_TITLE, tags.title);
            intent.putExtra(PlayerService.EXTRA_ARTIST, tags.artist);
            intent.putExtra(PlayerService.EXTRA_ALBUM, tags.album);
            intent.putExtra(PlayerService.EXTRA_PICTURE, tags.picture);
            mContext.startService(intent);
        }
    }

    /**
     * Only a valid file is recorded as finished before its tags go to the service. An invalid one
     * is deleted and nothing is recorded.
     */
    private void compareMd5(long nodeId, File localFile, String remote, long bytesTotal) {
        boolean valid = MD5.checkMD5(remote, localFile);
        if (valid) {
            Log.v("MD5", "valid file " + nodeId);
            notifyStateCompleted(nodeId, bytesTotal);
            updateTags(nodeId);
        } else {
            Log.i("CacheWriter",nodeId + " " + (deleteFileFromCache(nodeId) ? "" : "not ") + "deleted");
        }
    }

    /**
     * Inserts a downloads row, then updates the row at the node's downloads uri with the same
     * values. created_at is in seconds, for example 12345678 ms → 12345, and the error code is
     * stored as null.
     */
    private void notifyStateCompleted(final long nodeId, final long size) {
        final ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Downloads._ID, nodeId);
        values.put(PelladexProviderContract.Downloads.COLUMN_CREATED_AT, System.currentTimeMillis() / 1000);
        values.put(PelladexProviderContract.Downloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.FINISHED);
        values.put(PelladexProviderContract.Downloads.COLUMN_BYTES_READ, size);
        values.put(PelladexProviderContract.Downloads.COLUMN_BYTES_TOTAL, size);
        values.putNull(PelladexProviderContract.Downloads.COLUMN_ERROR_CODE);

        mContext.getContentResolver().insert(PelladexProviderContract.Downloads.CONTENT_URI, values);

        mContext.getContentResolver().update(PelladexProviderContract.Downloads.buildUri(nodeId), values, "_id", new String[]{String.valueOf(nodeId)});


        final ContentValues nodeValues = new ContentValues();
        // The node row gets the same finished status, so both tables agree.
        nodeValues.put(PelladexProviderContract.Nodes.COLUMN_DOWNLOAD_STATUS, PelladexConstants.DownloadStatus.FINISHED);

        mContext.getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), nodeValues, "_id", new String[]{String.valueOf(nodeId)});

    }

    /**
     * Returns the first row's "hash" column for the node, or null when there is no cursor or no
     * row. The cursor is closed on both paths.
     */
    private String getMd5fromDb(long nodeId) {
        String md5 = null;
        final Cursor c = mContext.getContentResolver().query(
                PelladexProviderContract.Nodes.buildUri(nodeId),
                new String[]{"hash"},
                null,
                null,
                null);
        if (c != null && c.moveToNext()) {
            md5 = c.getString(0);
            c.close();
        } else if (c != null) {
            c.close();
        }
        return md5;
    }

    /**
     * True only when the node's downloads uri returns at least one row; the cursor is closed
     * either way.
     */
    private boolean isInDB(long nodeId) {
        final Cursor c = mContext.getContentResolver().query(
                PelladexProviderContract.Downloads.buildUri(nodeId),
                PelladexProviderContract.Downloads.PROJECTION_ALL,
                null,
                null,
                null);
        if (c != null && c.moveToNext()) {
            c.close();
            return true;
        } else if (c != null){
            c.close();
        }
        return false;
    }
}
