/*
 * Plays one node's video from local storage, and first has the download service fetch it when the
 * local copy is not complete. onStart registers the broadcast receiver before it checks the cache
 * and requests a download, so a FINISHED or FAILED event sent soon after the request is not
 * missed. onStop stops playback and unregisters the receiver. mPosition is shared by the prepared,
 * completion and pause handlers and by the saved instance state, so playback resumes where it left
 * off after the activity is stopped or recreated. Download and player errors both end in the same
 * error view.
 */
package com.pelladex.client.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.util.UiUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;

/**
 * Plays the video node of extra VideoNode from files/downloads/<id>. An uncached file is first
 * downloaded (and decrypted) by DownloadService; its FINISHED event starts the playback.
 */
public class VideoPlayerActivity extends AppLockSecuredActivity {

    private static final String LOG_TAG = VideoPlayerActivity.class.getSimpleName();

    /**
     * Intent extra key for the node id, read as a long with -1 when it is absent.
     */
    public static final String EXTRA_VIDEO_NODE = "VideoNode";

    private static final String STATE_POSITION = "position";
    /**
     * Display time in milliseconds passed to the controller's show() once playback starts.
     */
    private static final int CONTROLLER_TIMEOUT = 3000;
    /**
     * Compared with both the what and the extra value of a player error; a match in either selects
     * the not-supported message.
     */
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    /**
     * Used to filter download broadcasts, to query the downloads row and to name the file under
     * the downloads directory.
     */
    private long mNodeId;
    /**
     * Playback position in milliseconds; it is the seek target in onPrepared and is reset to 0
     * when the video completes.
     */
    private int mPosition = 0;

    private VideoView mVideoView;
    private ProgressBar mSpinner;
    private TextView mErrorView;
    private MediaController mMediaController;

    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean mIsReceiverRegistered = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events for other nodes are ignored; an intent without the id extra yields -1, which
            // matches only if this activity also got no node id.
            if (intent.getLongExtra(DownloadService.EXTRA_NODE_ID, -1) != mNodeId) {
                return;
            }
            switch (intent.getAction()) {
                case DownloadService.EVENT_FINISHED:
                    // Also sent for a download that is still running: play only a complete file
                    if (isCached()) {
                        playVideo();
                    }
                    break;
                case DownloadService.EVENT_FAILED:
                    // A missing error code extra defaults to 0 before it is mapped by
                    // getErrorCode.
                    showError(PelladexResponseCode.getErrorCode(
                            intent.getIntExtra(DownloadService.EXTRA_ERROR_CODE, 0)));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setStatusBarBgColor(this, Color.BLACK);
        setContentView(R.layout.activity_video_player);

        mNodeId = getIntent().getLongExtra(EXTRA_VIDEO_NODE, -1);
        if (savedInstanceState != null) {
            // A position restored after recreation replaces the initial 0, so the seek in
            // onPrepared resumes there.
            mPosition = savedInstanceState.getInt(STATE_POSITION, 0);
        }
        Log.d(LOG_TAG, "video node " + mNodeId);

        mVideoView = (VideoView) findViewById(R.id.view_video);
        mSpinner = (ProgressBar) findViewById(R.id.spinner_video);
        mErrorView = (TextView) findViewById(R.id.view_error);

        // Setup controller
        FrameLayout root = (FrameLayout) findViewById(R.id.container_video);
        mMediaController = new MediaController(this, MediaController.ControllerType.VideoControl);
        mMediaController.setAnchorView(root);
        root.addView(mMediaController);
        // The controller sits inside the root frame and drives the VideoView as its player.
        mMediaController.setMediaPlayer(mVideoView);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(LOG_TAG, "prepared");
                mSpinner.setVisibility(View.GONE);
                // Seeking before start resumes at the saved position; with 0 the video starts from
                // the beginning.
                mVideoView.seekTo(mPosition);
                mVideoView.start();
                mMediaController.show(CONTROLLER_TIMEOUT);
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A later prepare, such as the one after onStop and onStart, starts from the
                // beginning again.
                mPosition = 0;
                mMediaController.show(0);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(LOG_TAG, "MediaPlayer error " + what + "/" + extra);
                boolean unsupported = (what == MEDIA_ERROR_UNSUPPORTED || extra == MEDIA_ERROR_UNSUPPORTED);
                showError(unsupported ? PelladexResponseCode.MEDIA_NOT_SUPPORTED
                        : PelladexResponseCode.MEDIA_PLAYBACK_ERROR);
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.EVENT_FINISHED);
        filter.addAction(DownloadService.EVENT_FAILED);
        // Only senders that hold this permission can deliver the events to this receiver.
        registerReceiver(mReceiver, filter, PelladexConstants.PERMISSION_EVENT, null);
        mIsReceiverRegistered = true;

        // Runs after registration, so a FINISHED event for a download that is already running is
        // still received.
        if (isCached()) {
            playVideo();
        } else {
            Log.d(LOG_TAG, "download " + mNodeId);
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction(DownloadService.ACTION_DOWNLOAD);
            intent.putExtra(DownloadService.EXTRA_NODE_ID, mNodeId);
            startService(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A position of 0, for example while the file is still downloading and nothing is
        // prepared, must not overwrite a position that was restored from state.
        if (mVideoView.getCurrentPosition() > 0) {
            mPosition = mVideoView.getCurrentPosition();
        }
        mVideoView.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the value last captured in onPause, not a fresh reading from the player.
        outState.putInt(STATE_POSITION, mPosition);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the player; the next onStart calls setVideoPath again, which prepares the video
        // anew and seeks to mPosition.
        mVideoView.stopPlayback();
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
    }

    private void playVideo() {
        // Builds the same path that isCached checks, so both must change together.
        File file = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS, Long.toString(mNodeId));
        Log.d(LOG_TAG, "play " + file);
        mErrorView.setVisibility(View.GONE);
        // Preparation runs asynchronously; the spinner stays visible until onPrepared hides it.
        mVideoView.setVideoPath(file.getAbsolutePath());
    }

    private void showError(PelladexResponseCode code) {
        // Only the spinner is hidden; the video view keeps whatever it last showed.
        mSpinner.setVisibility(View.GONE);
        mErrorView.setText(code.getTextResId());
        mErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Cached means a completed downloads row (status 5) and the file.
     */
    private boolean isCached() {
        // Stays 0 when the cursor is null or has no row, so a node without a downloads row counts
        // as not cached.
        int status = 0;
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Downloads.buildUri(mNodeId),
                new String[]{PelladexProviderContract.Downloads.COLUMN_STATUS}, null, null, null);
        if (cursor != null) {
            // Only the first row is read.
            if (cursor.moveToNext()) {
                status = cursor.getInt(0);
            }
            cursor.close();
        }
        File file = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS, Long.toString(mNodeId));
        // Both checks are needed: a finished row whose file was deleted leads to a new download,
        // and a file whose row is not yet finished is not played while it is still being written.
        return status == PelladexConstants.DownloadStatus.FINISHED && file.exists();
    }
}
