/*
 * Keeps the latest title, artist/album line, cover, progress and error in fields, so an update is
 * never lost. Every setter ends in updateViews, which writes those fields into the views only
 * while mCoverView is set, that is between onCreateView and onDestroyView. A recreated view is
 * therefore filled from the stored state.
 */
package com.pelladex.client.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelladex.client.R;

/**
 * Cover, title and artist/album of the current track, the download progress and errors. Every
 * update is kept, so it may come before the view exists.
 */
public class PlayImageFragment extends Fragment {

    private String mTitle;
    private String mArtistAlbum;
    private Bitmap mBitmap;
    // -1: no download shown
    private int mProgress = -1;
    private String mError;

    private ImageView mCoverView;
    private TextView mTitleView;
    private TextView mArtistAlbumView;
    private ProgressBar mProgressBar;
    private TextView mErrorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_image, container, false);
        mCoverView = (ImageView) view.findViewById(R.id.image_cover);
        mTitleView = (TextView) view.findViewById(R.id.view_title);
        mArtistAlbumView = (TextView) view.findViewById(R.id.view_artist_album);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_download);
        mErrorView = (TextView) view.findViewById(R.id.view_error);
        updateViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the cover reference is cleared, because updateViews uses that one field to tell
        // whether views exist.
        mCoverView = null;
    }

    public void showError(String error) {
        mError = error;
        // An error hides any progress bar.
        mProgress = -1;
        updateViews();
    }

    public void updateText(String title, String artistAlbum) {
        mTitle = title;
        mArtistAlbum = artistAlbum;
        // New track text clears an error shown earlier.
        mError = null;
        updateViews();
    }

    public void updateBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        updateViews();
    }

    /**
     * 100 ends the download display.
     */
    public void updateProgress(int progress) {
        // Example: 42 shows the bar at 42, while 100 or more stores -1 and hides it.
        mProgress = (progress < 100) ? progress : -1;
        mError = null;
        updateViews();
    }

    public void cancelDownload() {
        mProgress = -1;
        updateViews();
    }

    private void updateViews() {
        if (mCoverView == null) {
            return;
        }
        if (mBitmap != null) {
            mCoverView.setImageBitmap(mBitmap);
        } else {
            // Without a cover bitmap a generic audio icon is shown.
            mCoverView.setImageResource(R.drawable.ic_audiotrack_white_24dp);
        }
        mTitleView.setText(mTitle);
        mArtistAlbumView.setText(mArtistAlbum);
        mProgressBar.setVisibility(mProgress >= 0 ? View.VISIBLE : View.GONE);
        // The clamp keeps a hidden bar from being set to -1.
        mProgressBar.setProgress(Math.max(mProgress, 0));
        mErrorView.setText(mError);
        mErrorView.setVisibility(mError != null ? View.VISIBLE : View.GONE);
    }
}
