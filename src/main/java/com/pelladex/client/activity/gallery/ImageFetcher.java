/*
 * Decodes image files kept under the app's files directory, named by node id, on the AsyncTask
 * thread pool and sets them on image views. A weak map from each view to its running task lets a
 * new request, or cancelWork, cancel the earlier load of the same view. This keeps a reused view
 * from showing an older image.
 */
package com.pelladex.client.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.pelladex.client.PelladexConstants;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the scaled images of files/images/<nodeId> into image views off the UI thread.
 */
public class ImageFetcher {

    private static final String LOG_TAG = ImageFetcher.class.getSimpleName();

    private final File mImageDir;

    /**
     * The running load of each view.
     */
    private final Map<ImageView, LoadImageTask> mTasks = new WeakHashMap<>();

    public ImageFetcher(Context context) {
        mImageDir = new File(context.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.IMAGES);
    }

    public void fetchImage(ImageView imageView, Long nodeId) {
        cancelWork(imageView);

        Log.d(LOG_TAG, String.format("Loading image '%d'.", nodeId));
        LoadImageTask task = new LoadImageTask(imageView);
        mTasks.put(imageView, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File(mImageDir, Long.toString(nodeId)));
    }

    public void cancelWork(ImageView imageView) {
        LoadImageTask task = mTasks.remove(imageView);
        if (task != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so its bitmap
            // never reaches the view.
            task.cancel(true);
        }
    }

    private static class LoadImageTask extends AsyncTask<File, Void, Bitmap> {

        private final ImageView mImageView;

        LoadImageTask(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(File... files) {
            // decodeFile returns null for a missing or undecodable file, and setImageBitmap(null)
            // then clears the view.
            return BitmapFactory.decodeFile(files[0].getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mImageView.setImageBitmap(bitmap);
        }
    }

}
