/*
 * A playback bar that drives any MediaPlayerControl set through setMediaPlayer; until one is set,
 * taps and seeks do nothing. show() makes the bar visible, refreshes the play/pause icon, restarts
 * a progress loop and arms a delayed hide. The progress loop reposts itself every 500 ms only
 * while the bar is visible and the player is playing. Touching the seek bar holds off the hide and
 * stops progress updates from moving the thumb. Releasing the bar calls show again with the last
 * timeout.
 */
package com.pelladex.client.media;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelladex.client.R;

import java.util.Locale;

/**
 * Playback controls as a plain view: play/pause, seek bar with times and, for audio, previous,
 * next and stop. The caller adds it to its layout. It drives a MediaPlayerControl (the
 * PlayerService's control or a VideoView).
 */
public class MediaController extends FrameLayout {

    private static final String LOG_TAG = MediaController.class.getSimpleName();

    public enum ControllerType {
        AudioControl, VideoControl
    }

    private static final int PROGRESS_UPDATE_INTERVAL = 500; // milliseconds
    /**
     * The seek bar works in thousandths of the track, whatever its length.
     */
    private static final int SEEK_BAR_MAX = 1000;

    private MediaPlayerControl mPlayer;
    // Timeout of the last show(); 0 keeps the controller shown
    private int mTimeout = 3000;
    /**
     * While this is true, updateProgress leaves the thumb alone so it doesn't jump back under the
     * user's finger.
     */
    private boolean mDragging = false;

    private final ImageButton mPlayPauseButton;
    private final ImageButton mPreviousButton;
    private final ImageButton mNextButton;
    private final ImageButton mStopButton;
    private final SeekBar mSeekBar;
    private final TextView mCurrentTimeView;
    private final TextView mEndTimeView;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The loop ends once the bar is hidden, no player is set or playback is paused. Only a
            // later show() starts it again.
            if (getVisibility() == VISIBLE && mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(this, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

    public MediaController(Context context, ControllerType type) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_media_controller, this, true);

        mPlayPauseButton = (ImageButton) findViewById(R.id.button_play_pause);
        mPreviousButton = (ImageButton) findViewById(R.id.button_previous);
        mNextButton = (ImageButton) findViewById(R.id.button_next);
        mStopButton = (ImageButton) findViewById(R.id.button_stop);
        mSeekBar = (SeekBar) findViewById(R.id.view_seek_bar);
        mCurrentTimeView = (TextView) findViewById(R.id.view_time_current);
        mEndTimeView = (TextView) findViewById(R.id.view_time_end);

        // Video has no playlist to move through
        if (type == ControllerType.VideoControl) {
            mPreviousButton.setVisibility(GONE);
            mNextButton.setVisibility(GONE);
        }

        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        mSeekBar.setMax(SEEK_BAR_MAX);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // The long cast keeps the product from overflowing int: 3,000,000 ms × 1000
                    // already exceeds Integer.MAX_VALUE. Example: a 200,000 ms track at progress
                    // 250 seeks to 50,000 ms.
                    int position = (int) ((long) mPlayer.getDuration() * progress / SEEK_BAR_MAX);
                    mPlayer.seekTo(position);
                    mCurrentTimeView.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                // Removing the pending hide keeps the bar from vanishing mid-drag.
                // onStopTrackingTouch re-arms it through show.
                removeCallbacks(mHideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                show(mTimeout);
            }
        });

        // The bar stays hidden until the first show().
        setVisibility(GONE);
    }

    /**
     * A tap on the anchor shows the controller again.
     */
    public void setAnchorView(View view) {
        if (view != null) {
            // This replaces any click listener the anchor already had.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(mTimeout);
                }
            });
        }
    }

    /**
     * The next listener comes first in the argument order and prev comes second.
     */
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
        mNextButton.setOnClickListener(next);
        mPreviousButton.setOnClickListener(prev);
    }

    public void useStopButton(OnClickListener listener) {
        mStopButton.setVisibility(VISIBLE);
        mStopButton.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPlayPauseButton.setEnabled(enabled);
        mPreviousButton.setEnabled(enabled);
        mNextButton.setEnabled(enabled);
        mStopButton.setEnabled(enabled);
        // Without a player the seek bar stays disabled even when the bar is enabled.
        mSeekBar.setEnabled(enabled && mPlayer != null);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        Log.d(LOG_TAG, "setMediaPlayer");
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * Shows the controller and hides it again after timeout milliseconds (0: stays).
     */
    public void show(int timeout) {
        mTimeout = timeout;
        setVisibility(VISIBLE);
        updatePausePlay();
        // Removing the pending run first keeps a single progress loop; otherwise each show() would
        // add another loop running every 500 ms.
        removeCallbacks(mProgressRunnable);
        post(mProgressRunnable);

        removeCallbacks(mHideRunnable);
        // With a timeout of 0 no hide is queued. Because mTimeout keeps that 0, later re-shows
        // from taps and drags also keep the bar visible.
        if (timeout != 0) {
            postDelayed(mHideRunnable, timeout);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending runnables are dropped so they don't touch the player or the views after the bar
        // leaves the window.
        removeCallbacks(mProgressRunnable);
        removeCallbacks(mHideRunnable);
        super.onDetachedFromWindow();
    }

    private void togglePlayPause() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        // show() updates the icon, restarts the progress loop that ended when playback paused, and
        // re-arms the hide.
        show(mTimeout);
    }

    private void updatePausePlay() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPlayPauseButton.setImageResource(playing
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        if (mPlayer == null || mDragging) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // Example: position 30,000 of a 120,000 ms track gives 250. A duration of 0, as an
        // unprepared service player reports, gives 0 instead of dividing by zero.
        mSeekBar.setProgress(duration > 0 ? (int) ((long) SEEK_BAR_MAX * position / duration) : 0);
        mCurrentTimeView.setText(formatTime(position));
        mEndTimeView.setText(formatTime(duration));
    }

    private static String formatTime(int millis) {
        // Example: 75,000 ms gives "1:15", and 3,725,000 ms gives "1:02:05". Locale.US keeps the
        // digits ASCII.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
