/*
 * Shows and controls audio playback run by PlayerService. onCreate may ask the service to play the
 * parent and node ids from the launch intent, onStart binds to the service, and onStop unregisters
 * and unbinds. Once connected, the activity registers itself as the service's listener, and the
 * service's callbacks update either an image fragment or a playlist fragment, which take turns in
 * one container. A MediaController sends next, previous and stop to the service as intents, and a
 * seek bar sets the music stream volume. Which fragment is shown, the shuffle state and the last
 * error text survive recreation through the saved instance state.
 */
package com.pelladex.client.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.util.UiUtils;
import com.pelladex.rest.PelladexResponseCode;

public class AudioPlayerActivity extends AppLockSecuredActivity implements AudioPlayerListener {
    public static final String EXTRA_PARENT_ID = "parent_id";
    public static final String EXTRA_NODE_ID = "node_id";
    /**
     * These key strings name values in the saved Bundle, so renaming one loses the value saved
     * before a recreation.
     */
    private static final String STATE_ACTIVE_FRAGMENT = "fragment_to_be_shown";
    private static final String STATE_ERROR_OCCURRED = "error_occurred";
    private static final String STATE_RANDOM_ENABLED = "random_enabled";
    private static final String LOG_TAG = AudioPlayerActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private PlayerService playerService;
    private MediaController mediaController;
    private PlayImageFragment mImageFragment;
    private PlayListFragment mListFragment;

    /**
     * True while the playlist fragment is in the container; saved and restored so that onResume
     * puts back the same fragment.
     */
    private boolean listShown = false;
    /**
     * Local copy of the shuffle state: read from the service on connect, restored from saved
     * state, and flipped by the shuffle button before being sent to the service.
     */
    private boolean randomized = false;
    /**
     * Text of the last playback error, or null. Set only in onError, cleared whenever
     * onMediaChanged runs, and while non-null it is shown instead of title and cover.
     */
    private String error = null;

    /**
     * The binding result arrives asynchronously, usually after onResume, so this callback fills
     * the views that onResume could not fill without a service.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "connected: " + name.getClassName());
            // Only the PlayerService binder is cast; a connection for any other component is just
            // logged.
            if (name.getClassName().equals(PlayerService.class.getCanonicalName())) {
                PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
                playerService = binder.getService();
                // From here until onStop unregisters it, this activity receives the
                // AudioPlayerListener callbacks.
                playerService.registerListener(AudioPlayerActivity.this);
                // The service's shuffle state overrides the restored one, and the button icon is
                // synced to it.
                randomized = playerService.isPlaylistShuffled();
                final ImageButton shuffleButton = (ImageButton) findViewById(R.id.button_randomize);
                if (shuffleButton != null) {
                    if (randomized) {
                        shuffleButton.setImageResource(R.drawable.ic_shuffle_white_24dp);
                    } else {
                        shuffleButton.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                    }
                }

                // There are three cases. A stored error is shown, and the controller is set up
                // without a player. A running download shows zero progress and only the title.
                // Otherwise the title, artist/album and bitmap go through onMediaChanged, which
                // also sets up the controller.
                if (error != null && mImageFragment != null) {
                    mImageFragment.showError(error);
                    setupController(false);
                } else if (playerService.isDownloading() && mImageFragment != null) {
                    mImageFragment.updateProgress(0);
                    onMediaChanged(playerService.getTitle(), null, null);
                } else {
                    onMediaChanged(playerService.getTitle(), playerService.getArtistAlbum(), playerService.getBitmap());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "onServiceDisconnected");
            playerService = null;
        }
    };

    /**
     * Sets up the black toolbar and the views. On a fresh start (no saved state) it asks the
     * service to play the node from the intent; on a recreation it only restores the two flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor();

        setContentView(R.layout.activity_audio_player);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setToolBarColor();

        if (savedInstanceState != null) {
            listShown = savedInstanceState.getBoolean(STATE_ACTIVE_FRAGMENT, false);
            randomized = savedInstanceState.getBoolean(STATE_RANDOM_ENABLED, false);
        } else {
            Intent intent = getIntent();
            // Both ids default to -1, so a missing extra fails the > 0 test and no play intent is
            // sent. For example, parent 12 with no node id starts nothing.
            long parentId = intent.getLongExtra(EXTRA_PARENT_ID, -1);
            long nodeId = intent.getLongExtra(EXTRA_NODE_ID, -1);
            if (parentId > 0 && nodeId > 0) {
                Intent i = new Intent(this, PlayerService.class);
                i.setAction(PlayerService.ACTION_PLAY);
                i.putExtra(PlayerService.EXTRA_PARENT_NODE_ID, parentId);
                i.putExtra(PlayerService.EXTRA_NODE_ID, nodeId);
                i.putExtra(PlayerService.EXTRA_CONTINUE_PLAYBACK, true);
                startService(i);
            }
        }

        // Both calls look views up by id, so they must follow setContentView.
        initViews();
        initMediaController();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later in
        // conn.onServiceConnected, not during this call.
        bindService(new Intent(this, PlayerService.class), conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs between onStart and onResume. It re-applies the saved flags, syncs both button icons
     * and restores the error text, which onCreate does not read.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            listShown = savedInstanceState.getBoolean(STATE_ACTIVE_FRAGMENT, false);
            randomized = savedInstanceState.getBoolean(STATE_RANDOM_ENABLED, false);

            final ImageButton shuffleButton = (ImageButton) findViewById(R.id.button_randomize);
            if (shuffleButton != null) {
                if (randomized) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_white_24dp);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                }
            }

            final ImageButton toggle_list = (ImageButton) findViewById(R.id.button_list_toggle);
            if (toggle_list != null) {
                // The toggle shows the queue icon while the image is shown and the cover icon
                // while the list is shown.
                if (!listShown) {
                    toggle_list.setImageResource(R.drawable.ic_audio_queue_white_24dp);
                } else {
                    toggle_list.setImageResource(R.drawable.ic_audio_cover_white_24dp);
                }
            }
            error = savedInstanceState.getString(STATE_ERROR_OCCURRED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Puts the remembered fragment back without animation. If no service is bound yet, the
        // fragment stays empty until the connection callback or onMediaChanged fills it.
        if (!listShown) {
            setImageFragment(false);
        } else {
            setPlayListFragment(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ACTIVE_FRAGMENT, listShown);
        outState.putBoolean(STATE_RANDOM_ENABLED, randomized);
        // error may be null; the Bundle stores the null and getString returns null for it.
        outState.putString(STATE_ERROR_OCCURRED, error);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering before unbinding stops callbacks into a stopped activity. The null test
        // covers a stop that comes before any connection.
        if (playerService != null) {
            playerService.unregisterListener(this);
        }
        unbindService(conn);
    }

    /**
     * Wires the list toggle and the shuffle button. Each handler keeps the local flag and the icon
     * in step with the action it takes.
     */
    private void initViews() {
        final ImageButton switchList = (ImageButton) findViewById(R.id.button_list_toggle);
        if (switchList != null) {
            switchList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!listShown) {
                        setPlayListFragment(true);
                        switchList.setImageResource(R.drawable.ic_audio_cover_white_24dp);
                    } else {
                        setImageFragment(true);
                        switchList.setImageResource(R.drawable.ic_audio_queue_white_24dp);
                    }
                }
            });
        }

        final ImageButton randomize = (ImageButton) findViewById(R.id.button_randomize);
        if (randomize != null) {
            randomize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click before the service is connected changes neither the flag nor the
                    // icon.
                    if (playerService != null) {
                        if (randomized) {
                            randomized = false;
                            randomize.setImageResource(R.drawable.ic_shuffle_none_white_24dp);
                        } else {
                            randomized = true;
                            randomize.setImageResource(R.drawable.ic_shuffle_white_24dp);
                        }
                        // Sends the flipped state, for example off → randomized true →
                        // shufflePlayList(true).
                        playerService.shufflePlayList(randomized);
                    }
                }
            });
        }
    }

    /**
     * Creates an audio-type controller and adds it to container_player. Its buttons do nothing
     * until setupController installs real listeners.
     */
    private void initMediaController() {
        mediaController =
                new MediaController(this, MediaController.ControllerType.AudioControl);

        FrameLayout root = (FrameLayout) findViewById(R.id.container_player);
        mediaController.setAnchorView(root);
        if (root != null) {
            root.addView(mediaController);
        }

        // Placeholders; setupController installs the real listeners
        mediaController.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mediaController.useStopButton(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                // STOP BUTTON
            }
        });

        initVolumeControl();
    }

    /**
     * Maps the seek bar one to one onto the STREAM_MUSIC index. Max is the stream's maximum and
     * progress its current value, for example max 15 and volume 7 puts the thumb near the middle.
     */
    private void initVolumeControl() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final SeekBar volumeSeekBar = (SeekBar) findViewById(R.id.view_volume_bar);
        final ImageButton volumeButton = (ImageButton) findViewById(R.id.button_volume);

        // If either view is missing, volume control stays unwired.
        if (volumeSeekBar != null && volumeButton != null) {

            // The button and the bar swap visibility: a tap on the button shows the bar, and
            // releasing the bar hides it again.
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                }
            });

            volumeSeekBar.setMax(maxVolume);
            volumeSeekBar.setProgress(volume);
            volumeSeekBar.setSecondaryProgress(maxVolume);

            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Applies every change, whether it comes from the user or not. Flags 0 sets
                    // the volume without extra system behavior such as showing the volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    volumeSeekBar.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Reuses one image fragment, drops the list fragment, fills the image fragment from the
     * service when connected, then swaps it into container_image.
     */
    private void setImageFragment(boolean animated) {
        if (mImageFragment == null) {
            mImageFragment = new PlayImageFragment();
        }
        listShown = false;
        // With the list fragment dropped, onMediaChanged stops updating it, and the next switch to
        // the list builds a new one.
        mListFragment = null;
        if (playerService != null) {
            // A stored error takes the place of title and cover.
            if (error != null) {
                mImageFragment.showError(error);
            } else {
                mImageFragment.updateText(playerService.getTitle(), playerService.getArtistAlbum());
                mImageFragment.updateBitmap(playerService.getBitmap());
            }
        }

        if (animated) {
            // Both fragments use container_image and the same tag, so replace swaps one for the
            // other. Slide-in-left is used when returning to the image.
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.container_image, mImageFragment, "PlayListFragment")
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container_image, mImageFragment, "PlayListFragment")
                    .commit();
        }
    }

    /**
     * Mirrors setImageFragment for the playlist, except that mImageFragment is kept, so media
     * callbacks keep updating it while it is hidden.
     */
    private void setPlayListFragment(boolean animated) {
        if (mListFragment == null) {
            mListFragment = new PlayListFragment();
        }
        listShown = true;
        if (playerService != null) {
            mListFragment.updateList(playerService.getPlaylist(), playerService.getCurrentNodeId());
        }

        if (animated) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.container_image, mListFragment, "PlayListFragment")
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container_image, mListFragment, "PlayListFragment")
                    .commit();
        }
    }

    /**
     * Installs the real skip and stop handlers. true also attaches the service's player control;
     * false (download or error) leaves the controller's earlier media player untouched.
     */
    private void setupController(boolean isPlayerControl) {
        if (mediaController != null && playerService != null) {
            Log.e(LOG_TAG, "setup Controller "+(isPlayerControl ? "as Player" : "as Download"));
            // Disabled while the listeners are swapped, then enabled and shown again at the end.
            mediaController.setEnabled(false);
            if (isPlayerControl) {
                mediaController.setMediaPlayer(playerService.getPlayerControl());
            }

            // Each skip disables the controller at once. It is re-enabled only when
            // setupController runs again, which onMediaChanged does for the next media.
            mediaController.setPrevNextListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaController.setEnabled(false);
                    Log.d(LOG_TAG, "next");
                    sendIntent(PlayerService.ACTION_NEXT);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaController.setEnabled(false);
                    Log.d(LOG_TAG, "previous");
                    sendIntent(PlayerService.ACTION_PREVIOUS);
                }
            });
            // Stop does not disable the controller, unlike the skip buttons.
            mediaController.useStopButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendIntent(PlayerService.ACTION_STOP);
                }
            });

            mediaController.setEnabled(true);
            mediaController.show(0);
        }
    }

    /**
     * Sends a bare action to PlayerService through startService; used for next, previous and stop.
     */
    private void sendIntent(String action) {
        Intent i = new Intent(AudioPlayerActivity.this, PlayerService.class);
        i.setAction(action);
        startService(i);
    }

    @Override
    public void onUpdateController() {
        // Shows the controller again with argument 0 whenever the service asks for a refresh.
        if (mediaController != null) {
            mediaController.show(0);
        }
    }

    /**
     * Touches views, so the work is posted to the UI thread. It clears any error, refreshes
     * whichever fragments exist, and resets the controller: download mode while downloading,
     * player mode otherwise.
     */
    @Override
    public void onMediaChanged(final String title, final String albumArtist, final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so new media hides an old error even when no service is bound.
                error = null;
                if (playerService != null) {
                    if (mImageFragment != null) {
                        mImageFragment.updateText(title, albumArtist);
                        mImageFragment.updateBitmap(bitmap);
                    }
                    if (mListFragment != null) {
                        mListFragment.updateList(playerService.getPlaylist(), playerService.getCurrentNodeId());
                    }
                    // While downloading, the artist/album text passed in is replaced by the
                    // service title alone.
                    if (playerService.isDownloading()) {
                        setupController(false);
                        if (mImageFragment != null) {
                            mImageFragment.updateText(playerService.getTitle(), null);
                        }
                    } else {
                        setupController(true);
                    }
                }
            }
        });

    }

    /**
     * Runs on the caller's thread, unlike onMediaChanged. A null bitmap keeps the current cover
     * instead of clearing it.
     */
    @Override
    public void onReceivedInfo(String title, String artistAndAlbum, Bitmap bitmap) {
        if (playerService != null && mImageFragment != null) {
            mImageFragment.updateText(title, artistAndAlbum);
            if (bitmap != null) {
                mImageFragment.updateBitmap(bitmap);
            }
        }
    }

    @Override
    public void onDownloadProgress(final int progress) {
        // Progress values are posted to the UI thread and dropped if no image fragment exists yet.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImageFragment != null) {
                    mImageFragment.updateProgress(progress);
                }
            }
        });
    }

    @Override
    public void onDownloadCanceled() {
        // Not posted to the UI thread; forwarded only when the image fragment exists.
        if (mImageFragment != null) {
            Log.e(LOG_TAG, "onDownloadCanceled");
            mImageFragment.cancelDownload();
        }
    }

    /**
     * Shows an error only if nothing is playing when the posted runnable runs. The text is kept in
     * error so that it survives recreation and is shown again on connect.
     */
    @Override
    public void onError(final PelladexResponseCode errorCode) {
        if (mImageFragment != null && playerService !=null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                //still playing other media?
                    if (!playerService.isPlaying()) {
                        // The response code supplies a string resource id, and its text is
                        // resolved here.
                        error = getText(errorCode.getTextResId()).toString();
                        mImageFragment.showError(error);
                    }
                }
            });
        }
    }

    private void setStatusBarColor() {
        UiUtils.setStatusBarBgColor(this, Color.BLACK);
    }

    private void setToolBarColor() {
        UiUtils.setToolbarBgColor(mToolbar, Color.BLACK);
        UiUtils.setToolBarIconTextColor(mToolbar, Color.WHITE);
    }
}
