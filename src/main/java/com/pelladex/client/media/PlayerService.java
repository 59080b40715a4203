/*
 * Control enters through onStartCommand actions, and bound clients reach it through PlayerBinder
 * and the MediaPlayerControl. Every path ends in playNode, pause, resume or stop on the main
 * thread. playNode always cancels a running download and resets the single MediaPlayer, then
 * either prepares the cached file or starts a download thread. That thread reports back only
 * through mHandler, and each report is checked against mDownloadThread, so only the latest
 * download can change state. mPrepared guards every player query. sLastEvent is static, so screens
 * can read the last broadcast even without listening for it.
 */
package com.pelladex.client.media;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.MediaController.MediaPlayerControl;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Plays the audio files of one folder with a MediaPlayer. A file plays from files/downloads/<id>
 * when cached; otherwise it is downloaded, handed to CacheWriter (which keeps it only when its MD5
 * matches and then posts the tags back as META_DATA) and played from a temporary copy. State
 * changes go to bound listeners (on the main thread) and out as broadcast events.
 */
public class PlayerService extends Service {

    private static final String LOG_TAG = PlayerService.class.getSimpleName();

    /**
     * Actions accepted by onStartCommand. A missing action throws IllegalStateException, and an
     * unknown one throws UnsupportedOperationException.
     */
    public static final String ACTION_PLAY = "com.roedlcloud.rdox.action.PLAY";
    public static final String ACTION_PAUSE = "com.roedlcloud.rdox.action.PAUSE";
    public static final String ACTION_RESUME = "com.roedlcloud.rdox.action.RESUME";
    public static final String ACTION_NEXT = "com.roedlcloud.rdox.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.roedlcloud.rdox.action.PREVIOUS";
    public static final String ACTION_STOP = "com.roedlcloud.rdox.action.STOP";

    /**
     * Broadcast actions. Each one carries EXTRA_TITLE, and FAILED also carries EXTRA_ERROR_CODE.
     */
    public static final String EVENT_START = "com.roedlcloud.rdox.event.START";
    public static final String EVENT_PAUSE = "com.roedlcloud.rdox.event.PAUSE";
    public static final String EVENT_STOP = "com.roedlcloud.rdox.event.STOP";
    public static final String EVENT_DOWNLOAD = "com.roedlcloud.rdox.event.DOWNLOAD";
    // CacheWriter sends this to the service; the service rebroadcasts it under the same name
    public static final String EVENT_META_DATA = "com.roedlcloud.rdox.event.META_DATA";
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.FAILED";

    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_CONTINUE_PLAYBACK = "CONTINUE_PLAYBACK";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_ARTIST = "ARTIST";
    public static final String EXTRA_ALBUM = "ALBUM";
    public static final String EXTRA_PICTURE = "PICTURE";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final int BLOCK_SIZE = 8192;
    /**
     * Both the what and the extra value of an error are compared with this.
     */
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    /**
     * The last START, PAUSE, STOP or DOWNLOAD event, so a screen that was stopped can catch up.
     */
    private static Intent sLastEvent;

    private final IBinder mBinder = new PlayerBinder();
    /**
     * Registration ignores duplicates, so each listener gets one call per event.
     */
    private final List<AudioPlayerListener> mListeners = new ArrayList<>();
    /**
     * Bound to the main looper, so results from the download thread change state only on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private PelladexApplication mApplication;
    private CacheWriter mCacheWriter;
    private PlayerNotifier mNotifier;
    private MediaPlayer mMediaPlayer;
    /**
     * True only between onPrepared and the next reset.
     */
    private boolean mPrepared = false;

    // Folder order and played order (shuffled or not)
    private ArrayList<PlayListItem> mFolderPlaylist = new ArrayList<>();
    private ArrayList<PlayListItem> mPlaylist = new ArrayList<>();
    private boolean mShuffled = false;

    /**
     * -1 means no track has been chosen yet. playNode sets the id even when the node turns out to
     * be gone.
     */
    private long mCurrentNodeId = -1;
    private String mTitle;
    private String mArtistAlbum;
    private Bitmap mBitmap;

    // Running download (null: none) and the temporary copy of a downloaded file being played
    private Thread mDownloadThread;
    private File mTempFile;

    public static Intent getLastEvent() {
        return sLastEvent;
    }

    /**
     * Returns the service object itself, so bound clients call its methods directly in the same
     * process.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    // --- Lifecycle ---

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");

        mApplication = (PelladexApplication) getApplication();
        mCacheWriter = new CacheWriter(this);
        mNotifier = new PlayerNotifier(this);

        // One player serves the whole lifetime of the service. It is reset between tracks and
        // released only in onDestroy.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayerCompleted();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(LOG_TAG, "MediaPlayer error " + what + "/" + extra);
                boolean unsupported = (what == MEDIA_ERROR_UNSUPPORTED || extra == MEDIA_ERROR_UNSUPPORTED);
                resetPlayer();
                notifyFailed(unsupported ? PelladexResponseCode.MEDIA_NOT_SUPPORTED
                        : PelladexResponseCode.MEDIA_PLAYBACK_ERROR);
                // Returning true marks the error as handled, so MediaPlayer doesn't follow it with
                // onCompletion, which would start the next track.
                return true;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "onStartCommand " + action);
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        switch (action) {
            case ACTION_PLAY:
                // -1 stands for an absent id. handlePlay acts only on ids above zero.
                handlePlay(intent.getLongExtra(EXTRA_PARENT_NODE_ID, -1),
                        intent.getLongExtra(EXTRA_NODE_ID, -1),
                        intent.getBooleanExtra(EXTRA_CONTINUE_PLAYBACK, false));
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_RESUME:
                resume();
                break;
            case ACTION_NEXT:
                playNext(1);
                break;
            case ACTION_PREVIOUS:
                playNext(-1);
                break;
            case ACTION_STOP:
                stop();
                break;
            case EVENT_META_DATA:
                handleMetaData(intent);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // The service is not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        // Cancel and reset run before release, because reset needs an unreleased player and also
        // deletes the temporary copy.
        cancelDownload();
        resetPlayer();
        mMediaPlayer.release();
        mNotifier.hideNotification();
        // Cleared so screens don't catch up on a state from a service that no longer runs.
        sLastEvent = null;
        super.onDestroy();
    }

    // --- Listeners and state ---

    public void registerListener(AudioPlayerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(AudioPlayerListener listener) {
        mListeners.remove(listener);
    }

    public boolean isPlaylistShuffled() {
        return mShuffled;
    }

    /**
     * A shuffled list starts with the current item; unshuffling restores the folder order.
     */
    public void shufflePlayList(boolean shuffle) {
        Log.d(LOG_TAG, "shuffle " + shuffle);
        // Example: shuffling while B plays from [A, B, C] gives a list starting with B, such as
        // [B, C, A]. The listeners are then called so they reload the list.
        mShuffled = shuffle;
        applyShuffle();
        for (AudioPlayerListener listener : mListeners) {
            listener.onMediaChanged(mTitle, mArtistAlbum, mBitmap);
        }
    }

    public boolean isDownloading() {
        // mDownloadThread is non-null from startDownload until the download is cancelled, finishes
        // or fails.
        return mDownloadThread != null;
    }

    public boolean isPlaying() {
        // mPrepared is checked first, so the player isn't queried between a reset and the end of
        // preparation.
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtistAlbum() {
        return mArtistAlbum;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public ArrayList<PlayListItem> getPlaylist() {
        // This returns the live field, not a copy. applyShuffle assigns a new list instead of
        // changing this one, so a list already handed out keeps its order, and PlayListFragment
        // sees a different object.
        return mPlaylist;
    }

    public long getCurrentNodeId() {
        return mCurrentNodeId;
    }

    public MediaPlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    /**
     * Lets MediaController drive the service. start maps to resume, so the play button also
     * restarts a failed or stopped track. An unprepared player reports 0 for position and
     * duration.
     */
    private final MediaPlayerControl mPlayerControl = new MediaPlayerControl() {
        @Override
        public void start() {
            resume();
        }

        @Override
        public void pause() {
            PlayerService.this.pause();
        }

        @Override
        public int getDuration() {
            return mPrepared ? mMediaPlayer.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(int pos) {
            if (mPrepared) {
                mMediaPlayer.seekTo(pos);
            }
        }

        @Override
        public boolean isPlaying() {
            return PlayerService.this.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            // Always 100, because tracks play only from local files.
            return 100;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return mMediaPlayer.getAudioSessionId();
        }
    };

    // --- Actions ---

    /**
     * With CONTINUE_PLAYBACK a request for the current node keeps it going instead of restarting.
     */
    private void handlePlay(long parentNodeId, long nodeId, boolean continuePlayback) {
        // A parent id above zero reloads the playlist from the database; otherwise the current
        // list stays.
        if (parentNodeId > 0) {
            loadPlaylist(parentNodeId);
        }
        // Example: a screen reopened for the node being downloaded calls resume, which does
        // nothing while downloading, so the running download carries on instead of starting over.
        if (continuePlayback && nodeId == mCurrentNodeId && (mPrepared || isDownloading())) {
            Log.d(LOG_TAG, "continue playback of " + nodeId);
            resume();
            return;
        }
        // A call with only a parent id loads the playlist without starting playback.
        if (nodeId > 0) {
            playNode(nodeId);
        }
    }

    private void pause() {
        // Harmless when nothing plays
        if (isPlaying()) {
            mMediaPlayer.pause();
            notifyPlayState(EVENT_PAUSE);
        }
    }

    /**
     * A stopped or failed track is started again.
     */
    private void resume() {
        // Prepared and paused starts again. Unprepared with no download replays the node from the
        // start. While downloading, nothing happens.
        if (mPrepared) {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                notifyPlayState(EVENT_START);
            }
        } else if (mCurrentNodeId != -1 && !isDownloading()) {
            playNode(mCurrentNodeId);
        }
    }

    /**
     * Moves by step through the played order, wrapping at both ends.
     */
    private void playNext(int step) {
        int size = mPlaylist.size();
        if (size == 0) {
            return;
        }
        int index = indexOf(mCurrentNodeId);
        // Example: with 5 items, index 0 and step -1 give (0 - 1 + 5) % 5 = 4, and index 4 with
        // step +1 gives 0. A current node missing from the list jumps to the first item.
        index = (index == -1) ? 0 : (index + step + size) % size;
        playNode(mPlaylist.get(index).getNodeId());
    }

    private void stop() {
        cancelDownload();
        resetPlayer();
        mNotifier.hideNotification();
        sendEvent(EVENT_STOP);
        for (AudioPlayerListener listener : mListeners) {
            listener.onUpdateController();
        }
        // stopSelf ends the started state; clients that are still bound keep the service alive
        // until they unbind.
        stopSelf();
    }

    /**
     * CacheWriter posts the tags of a file it has cached and checked.
     */
    private void handleMetaData(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, -1);
        // Tags arriving late for a track that is no longer current are dropped.
        if (nodeId != mCurrentNodeId) {
            return;
        }
        setTags(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_ARTIST),
                intent.getStringExtra(EXTRA_ALBUM), intent.getByteArrayExtra(EXTRA_PICTURE));
        // The playing notification is refreshed only once the player is prepared; during a
        // download the download notification stays.
        if (mPrepared) {
            mNotifier.showNotification(isPlaying(), mTitle);
        }
        for (AudioPlayerListener listener : mListeners) {
            listener.onReceivedInfo(mTitle, mArtistAlbum, mBitmap);
        }
        if (sLastEvent != null) {
            // The kept event is copied with the new title and keeps its action. The META_DATA
            // broadcast below does not replace it.
            sLastEvent = new Intent(sLastEvent).putExtra(EXTRA_TITLE, mTitle);
        }
        sendEvent(EVENT_META_DATA);
    }

    // --- Playback ---

    private void playNode(long nodeId) {
        Log.d(LOG_TAG, "play node " + nodeId);
        // Cancelling clears mDownloadThread, so anything the old download still posts is dropped.
        cancelDownload();
        resetPlayer();

        mCurrentNodeId = nodeId;
        // The title starts as the node name, and tags may replace it later.
        mTitle = getNodeName(nodeId);
        mArtistAlbum = null;
        mBitmap = null;
        if (mTitle == null) {
            // mCurrentNodeId keeps the missing id, so a later resume tries this node again.
            notifyFailed(PelladexResponseCode.MEDIA_FILE_DELETED);
            return;
        }

        File file = new File(getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS, Long.toString(nodeId));
        // Both a finished downloads row and the file on disk are required; if either is missing
        // the track is downloaded again.
        if (isCached(nodeId) && file.exists()) {
            MetaTags tags = mCacheWriter.fetchTags(nodeId);
            if (tags != null) {
                setTags(tags.title, tags.artist, tags.album, tags.picture);
            }
            startPlayer(file);
        } else {
            startDownload(nodeId);
            mNotifier.showDownloadNotification(mTitle);
            sendEvent(EVENT_DOWNLOAD);
            for (AudioPlayerListener listener : mListeners) {
                // Listeners get the name without tags for now. onPlayerPrepared calls them again
                // once playback starts.
                listener.onMediaChanged(mTitle, null, null);
            }
        }
    }

    private void startPlayer(File file) {
        try {
            mMediaPlayer.setDataSource(file.getAbsolutePath());
            // prepareAsync returns at once, and onPlayerPrepared starts playback later. Only
            // failures raised here are caught; later ones reach the error listener.
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(LOG_TAG, "Could not play '" + file + "'!", e);
            resetPlayer();
            notifyFailed(PelladexResponseCode.MEDIA_PLAYBACK_ERROR);
        }
    }

    private void onPlayerPrepared() {
        Log.d(LOG_TAG, "prepared " + mCurrentNodeId);
        mPrepared = true;
        // Playback starts as soon as preparation ends, so a prepared track is never left waiting
        // paused.
        mMediaPlayer.start();
        notifyPlayState(EVENT_START);
        for (AudioPlayerListener listener : mListeners) {
            listener.onMediaChanged(mTitle, mArtistAlbum, mBitmap);
        }
    }

    /**
     * The last track of the played order ends paused.
     */
    private void onPlayerCompleted() {
        int index = indexOf(mCurrentNodeId);
        // Example: in a 3-item list, index 2 ends with a PAUSE event. So does an index of -1,
        // after a reload that dropped the node. mPrepared stays true, so a later resume starts the
        // same track again.
        if (index != -1 && index < mPlaylist.size() - 1) {
            playNode(mPlaylist.get(index + 1).getNodeId());
        } else {
            notifyPlayState(EVENT_PAUSE);
        }
    }

    private void resetPlayer() {
        mPrepared = false;
        mMediaPlayer.reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Only the temporary copy is deleted; the cached file under files/downloads stays.
        if (mTempFile != null) {
            mTempFile.delete();
            mTempFile = null;
        }
    }

    // --- Download ---

    private void startDownload(final long nodeId) {
        // Each download gets its own thread, and its identity tells current results from stale
        // ones.
        mDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile(nodeId);
            }
        });
        mDownloadThread.start();
    }

    private void cancelDownload() {
        if (mDownloadThread != null) {
            Log.d(LOG_TAG, "cancel download");
            // interrupt only sets a flag, which downloadFile checks after each block. Nulling the
            // field makes the main thread drop whatever the old thread still posts.
            mDownloadThread.interrupt();
            mDownloadThread = null;
            for (AudioPlayerListener listener : mListeners) {
                listener.onDownloadCanceled();
            }
        }
    }

    /**
     * Runs on the download thread. Results are posted to the main thread, which drops those of a
     * download thread that is no longer current.
     */
    private void downloadFile(final long nodeId) {
        // Captured so results posted from this thread can be compared with mDownloadThread on the
        // main thread.
        final Thread thread = Thread.currentThread();
        Call<ResponseBody> call = mApplication.getPelladexService()
                .downloadFile(mApplication.getAuthToken(), null, nodeId);
        try {
            Response<ResponseBody> response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            if (!response.isSuccessful()) {
                postFailed(thread, PelladexErrorParser.parseFileDownloadError(response));
                return;
            }

            ResponseBody body = response.body();
            // An unknown length, reported as -1, turns off progress reports, because the check
            // below needs a total above zero.
            long total = body.contentLength();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                InputStream in = body.byteStream();
                byte[] buffer = new byte[BLOCK_SIZE];
                int read;
                int progress = -1;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after every block read, so a cancelled download stops at the next
                    // block and ends in the silent InterruptedException branch.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    data.write(buffer, 0, read);
                    // A percent is posted only when it changes. Example: 500,000 of 1,000,000
                    // bytes gives 50.
                    if (total > 0 && (int) (data.size() * 100 / total) != progress) {
                        progress = (int) (data.size() * 100 / total);
                        postProgress(thread, progress);
                    }
                }
            } finally {
                body.close();
            }

            // The whole file sits in memory. It is written to a temporary file in the cache
            // directory for playback, and the same bytes go to CacheWriter.
            final byte[] bytes = data.toByteArray();
            final File file = File.createTempFile("player_", null, getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            Log.d(LOG_TAG, "downloaded " + nodeId + " (" + bytes.length + " bytes)");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadFinished(thread, nodeId, bytes, file);
                }
            });
        } catch (IOException e) {
            Log.e(LOG_TAG, "Download of " + nodeId + " failed! (" + e + ")");
            // Read and connection errors map to a network error. Cancellation is not reported
            // here, because cancelDownload already told the listeners.
            postFailed(thread, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Download of " + nodeId + " canceled.");
        }
    }

    private void onDownloadFinished(Thread thread, long nodeId, byte[] bytes, File file) {
        // A result from a replaced download only removes its temporary file.
        if (thread != mDownloadThread) {
            file.delete();
            return;
        }
        mDownloadThread = null;
        for (AudioPlayerListener listener : mListeners) {
            // 100 ends the progress display in the listeners.
            listener.onDownloadProgress(100);
        }
        mCacheWriter.writeToCache(nodeId, bytes);
        // Recorded so resetPlayer deletes the copy when the track changes or playback stops.
        mTempFile = file;
        startPlayer(file);
    }

    private void postProgress(final Thread thread, final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (thread == mDownloadThread) {
                    for (AudioPlayerListener listener : mListeners) {
                        listener.onDownloadProgress(progress);
                    }
                }
            }
        });
    }

    private void postFailed(final Thread thread, final PelladexResponseCode code) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (thread == mDownloadThread) {
                    // Clearing the field first lets a later resume start a new download.
                    mDownloadThread = null;
                    notifyFailed(code);
                }
            }
        });
    }

    // --- Helpers ---

    private void loadPlaylist(long parentNodeId) {
        String[] extensions = PelladexConstants.SupportedFileExtensions.AUDIO;
        // One placeholder per extension. Example: three extensions give "IN (?,?,?)" with the
        // arguments [parent id, e1, e2, e3].
        StringBuilder selection = new StringBuilder(PelladexProviderContract.Nodes.COLUMN_PARENT_ID
                + " = ? AND " + PelladexProviderContract.Nodes.COLUMN_EXTENSION + " IN (");
        String[] selectionArgs = new String[extensions.length + 1];
        selectionArgs[0] = String.valueOf(parentNodeId);
        for (int i = 0; i < extensions.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs[i + 1] = extensions[i];
        }
        selection.append(")");

        ArrayList<PlayListItem> items = new ArrayList<>();
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Nodes.CONTENT_URI,
                new String[]{PelladexProviderContract.Nodes._ID, PelladexProviderContract.Nodes.COLUMN_NAME},
                selection.toString(), selectionArgs,
                PelladexProviderContract.Nodes.COLUMN_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(new PlayListItem(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        Log.d(LOG_TAG, "playlist of " + parentNodeId + ": " + items.size() + " items");

        mFolderPlaylist = items;
        // A reloaded folder is shuffled again when shuffle is on.
        applyShuffle();
    }

    private void applyShuffle() {
        // Working on a copy keeps mFolderPlaylist in folder order for a later unshuffle.
        ArrayList<PlayListItem> list = new ArrayList<>(mFolderPlaylist);
        if (mShuffled) {
            Collections.shuffle(list);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getNodeId() == mCurrentNodeId) {
                    // The current item moves to the front. When it is not in the folder, the
                    // shuffled order is kept as is.
                    list.add(0, list.remove(i));
                    break;
                }
            }
        }
        mPlaylist = list;
    }

    /**
     * Linear search by node id; -1 when the id is absent.
     */
    private int indexOf(long nodeId) {
        for (int i = 0; i < mPlaylist.size(); i++) {
            if (mPlaylist.get(i).getNodeId() == nodeId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null when the node is gone.
     */
    private String getNodeName(long nodeId) {
        String name = null;
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Nodes.buildUri(nodeId),
                new String[]{PelladexProviderContract.Nodes.COLUMN_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Cached means a completed downloads row (status 5).
     */
    private boolean isCached(long nodeId) {
        // A missing downloads row counts as not cached.
        boolean cached = false;
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Downloads.buildUri(nodeId),
                new String[]{PelladexProviderContract.Downloads.COLUMN_STATUS}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                cached = (cursor.getInt(0) == PelladexConstants.DownloadStatus.FINISHED);
            }
            cursor.close();
        }
        return cached;
    }

    /**
     * A missing tag title keeps the node name.
     */
    private void setTags(String title, String artist, String album, byte[] picture) {
        // An empty tag title is ignored as well.
        if (title != null && !title.isEmpty()) {
            mTitle = title;
        }
        // Example: "A" and "B" give "A - B", artist "A" alone gives "A", and neither gives null.
        if (artist != null && album != null) {
            mArtistAlbum = artist + " - " + album;
        } else {
            mArtistAlbum = (artist != null) ? artist : album;
        }
        // Picture bytes that can't be decoded give a null bitmap, and the track is then shown
        // without a cover.
        mBitmap = (picture != null) ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
    }

    private void notifyPlayState(String event) {
        // Every event other than START shows the notification as not playing.
        boolean playing = EVENT_START.equals(event);
        mNotifier.showNotification(playing, mTitle);
        sendEvent(event);
        for (AudioPlayerListener listener : mListeners) {
            listener.onUpdateController();
        }
    }

    private void notifyFailed(PelladexResponseCode code) {
        Log.e(LOG_TAG, "failed: " + code);
        mNotifier.hideNotification();
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_TITLE, mTitle);
        // The code travels as its number rather than as the enum.
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);
        // Nothing plays any more: the mini player is hidden when a screen catches up
        sLastEvent = null;
        for (AudioPlayerListener listener : mListeners) {
            listener.onError(code);
        }
    }

    /**
     * META_DATA only updates the title, so it is not kept as the last event.
     */
    private void sendEvent(String event) {
        Intent intent = new Intent(event);
        // Every broadcast carries the title as it is at that moment.
        intent.putExtra(EXTRA_TITLE, mTitle);
        sendBroadcast(intent);
        if (!EVENT_META_DATA.equals(event)) {
            sLastEvent = intent;
        }
    }
}
