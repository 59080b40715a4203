package com.pelladex.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.pelladex.client.PelladexConstants;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads the thumbnail of a node from files/thumbnails/<node id> off the main thread and shows it
 * in an image view.
 */
public class ThumbnailFetcher {

    private static final String LOG_TAG = ThumbnailFetcher.class.getSimpleName();

    private final File mThumbnailsDir;

    public ThumbnailFetcher(Context context) {
        mThumbnailsDir = new File(context.getFilesDir(), PelladexConstants.FilePaths.THUMBNAILS);
    }

    public void fetchThumbnail(ImageView imageView, long nodeId) {
        // Rows are recycled: the tag tells which node the view shows when the image arrives
        imageView.setTag(nodeId);
        imageView.setImageDrawable(null);
        new LoadThumbnailTask(imageView, nodeId, new File(mThumbnailsDir, Long.toString(nodeId)))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LoadThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<ImageView> mImageView;
        private final long mNodeId;
        private final File mFile;

        LoadThumbnailTask(ImageView imageView, long nodeId, File file) {
            mImageView = new WeakReference<>(imageView);
            mNodeId = nodeId;
            mFile = file;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.d(LOG_TAG, "Loading thumbnail of node " + mNodeId + ".");
            return BitmapFactory.decodeFile(mFile.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageView.get();
            if (imageView != null && Long.valueOf(mNodeId).equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
