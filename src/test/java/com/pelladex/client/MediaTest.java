/*
 * Each UI test keeps mMain, the main screen's controller, so it can be paused and stopped while a
 * player screen is in front and resumed afterwards, in the order Android would use. Files are
 * tapped by display name, which names rebuilds from each row cursor's name and extension. The
 * resulting intent is read from the main activity's shadow and built into the player activity.
 * Caching is checked at both ends: the file under files/downloads named by node id, and the
 * provider's Downloads row. The hash-mismatch test bypasses the UI, filling the local tree with
 * FetchChildNodesTask and starting PlayerService directly.
 */
package com.pelladex.client;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.media.AudioPlayerActivity;
import com.pelladex.client.media.PlayListItem;
import com.pelladex.client.media.PlayerService;
import com.pelladex.client.media.VideoPlayerActivity;
import com.pelladex.client.service.node.FetchChildNodesTask;
import com.pelladex.server.PelladexServer.ServerNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio and video: a tap on a file of Team/Music on the main screen, the player screen, the
 * player service (Robolectric's MediaPlayer), its cache, notification and the main screen's mini
 * player.
 */
public class MediaTest extends ServerTestCase {

    private ActivityController<DirectoryActivity> mMain;

    @Before
    public void setUp() {
        // Every source reports a 10000 ms duration and no preparation delay, so playback can start
        // immediately.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        login("alice", "Alice-Secret-1");
    }

    /** The main screen, in Team/Music. */
    private void openMusic() {
        mMain = Robolectric.buildActivity(DirectoryActivity.class).setup();
        tap("Team");
        tap("Music");
        // c.mp3 appearing marks that the Music listing has loaded.
        waitFor(() -> names().contains("c.mp3"));
    }

    @Test
    public void audio() {
        openMusic();
        long a = mServer.findNode("/Team/Music/a.mp3").id;
        long b = mServer.findNode("/Team/Music/b.mp3").id;
        ActivityController<AudioPlayerActivity> screen = openPlayer("a.mp3");
        AudioPlayerActivity player = screen.get();
        PlayerService service = mSystem.getService(PlayerService.class);

        // Downloaded, played and cached
        waitFor(() -> service.isPlaying() && isCached(a));
        assertEquals(a, service.getCurrentNodeId());
        assertEquals("a", text(player, R.id.view_title));
        assertArrayEquals(mServer.getNode(a).content, readCache(a));
        NotificationManager notifications =
                (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(4));
        assertNotNull(notifications.getNotificationChannel("audio_player"));

        // The playlist lists the folder's audio files
        click(player, R.id.button_list_toggle);
        // The list view exists only after the toggle, so it is polled for.
        waitFor(() -> player.findViewById(R.id.list_play) != null);
        ListView list = player.findViewById(R.id.list_play);
        // Three entries, with b second, so the playlist follows the folder's order.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("b", ((PlayListItem) list.getAdapter().getItem(1)).getName());

        // Next plays the second
        click(player, R.id.button_next);
        waitFor(() -> service.getCurrentNodeId() == b && service.isPlaying());

        // Shuffle puts the current one first
        List<Long> before = ids(service.getPlaylist());
        click(player, R.id.button_randomize);
        assertTrue(service.isPlaylistShuffled());
        // Node id lists are compared, so only the order counts, and b, the playing track, must
        // lead.
        assertNotEquals(before, ids(service.getPlaylist()));
        assertEquals(b, (long) ids(service.getPlaylist()).get(0));

        // Pause on the player screen
        ImageButton playPause = player.findViewById(R.id.button_play_pause);
        playPause.performClick();
        waitFor(() -> !service.isPlaying());
        // The icon is identified by the resource its drawable was created from; it shows play once
        // paused.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Back on the main screen, the mini player shows the paused track and resumes it
        screen.pause().stop();
        mMain.restart().start().resume();
        DirectoryActivity main = mMain.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_audio_overlay).getVisibility());
        assertEquals("b", text(main, R.id.view_player_text));
        View play = main.findViewById(R.id.image_player_play);
        touch(play);
        waitFor(service::isPlaying);
        // The mini player records the drawable resource it shows in the view's tag, which is how
        // its state is read here.
        assertEquals(R.drawable.ic_pause_black_24dp, play.getTag());
        touch(play);
        waitFor(() -> !service.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, play.getTag());
    }

    @Test
    public void audioNotCachedOnHashMismatch() throws Exception {
        // The folder is listed, then the file changes on the server
        ServerNode node = mServer.findNode("/Team/Music/b.mp3");
        FetchChildNodesTask fetch = new FetchChildNodesTask(mApplication);
        // The folder chain is fetched from the root (0) through Team down to Music, so the local
        // rows describe b.mp3 as it was before the server copy changes.
        fetch.fetch(0);
        fetch.fetch(node.parent.parent.id);
        fetch.fetch(node.parent.id);
        // From here the downloaded bytes no longer match what was listed.
        node.content = "changed on the server".getBytes();

        mApplication.startService(new Intent(mApplication, PlayerService.class)
                .setAction(PlayerService.ACTION_PLAY)
                .putExtra(PlayerService.EXTRA_PARENT_NODE_ID, node.parent.id)
                .putExtra(PlayerService.EXTRA_NODE_ID, node.id));
        PlayerService service = mSystem.getService(PlayerService.class);

        // Playback still starts. The mismatch shows only as a CacheWriter log line of the form
        // "<id> deleted", after which neither the file nor a completed row may remain.
        waitFor(() -> service.isPlaying() && ShadowLog.getLogsForTag("CacheWriter").stream()
                .anyMatch(log -> log.msg.equals(node.id + " deleted")));
        assertFalse(cacheFile(node.id).exists());
        assertFalse(isCached(node.id));
    }

    @Test
    public void video() {
        openMusic();
        long clip = mServer.findNode("/Team/Music/clip.mp4").id;
        Intent intent = tapFile("clip.mp4");
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the comparison.
        assertEquals(clip, intent.getLongExtra(VideoPlayerActivity.EXTRA_VIDEO_NODE, -1));

        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView view = video.findViewById(R.id.view_video);
        waitFor(() -> shadowOf(view).getVideoPath() != null);
        // The video plays from the cached file's path, which must hold the server's exact bytes.
        assertEquals(cacheFile(clip).getAbsolutePath(), shadowOf(view).getVideoPath());
        assertArrayEquals(mServer.getNode(clip).content, readCache(clip));
    }

    // --- Helpers

    private ActivityController<AudioPlayerActivity> openPlayer(String name) {
        Intent intent = tapFile(name);
        assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // openMusic must have run, because mMain is used here. The main screen is paused and
        // stopped as if covered by the player.
        mMain.pause().stop();
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
    }

    private Intent tapFile(String name) {
        tap(name);
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private void tap(String name) {
        waitFor(() -> names().contains(name));
        ListView list = mMain.get().findViewById(R.id.list);
        int position = names().indexOf(name);
        // The list's click listener is reached with a null view and the adapter's id for that
        // position.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        mSystem.run();
    }

    private List<String> names() {
        ListView list = mMain.get().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // A missing list gives an empty result instead of failing, and non-cursor items are
        // skipped.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor) {
                Cursor cursor = (Cursor) item;
                String extension = cursor.getString(cursor.getColumnIndex("extension"));
                // The extension is appended with a dot only when set. Name a with extension mp3
                // gives a.mp3, and a folder with a null extension keeps its bare name.
                names.add(cursor.getString(cursor.getColumnIndex("name"))
                        + (extension != null && !extension.isEmpty() ? "." + extension : ""));
            }
        }
        return names;
    }

    private static List<Long> ids(List<PlayListItem> items) {
        List<Long> ids = new ArrayList<>();
        for (PlayListItem item : items) {
            ids.add(item.getNodeId());
        }
        return ids;
    }

    private File cacheFile(long nodeId) {
        return new File(mApplication.getFilesDir(), "downloads/" + nodeId);
    }

    private byte[] readCache(long nodeId) {
        try {
            return Files.readAllBytes(cacheFile(nodeId).toPath());
        } catch (Exception e) {
            // A missing file gives null, which then fails assertArrayEquals.
            return null;
        }
    }

    /** A completed downloads row and the file. */
    private boolean isCached(long nodeId) {
        try (Cursor cursor = mApplication.getContentResolver().query(
                PelladexProviderContract.Downloads.buildUri(nodeId),
                new String[]{PelladexProviderContract.Downloads.COLUMN_STATUS}, null, null, null)) {
            // All three must hold: the row exists, its status column equals 5, and the file is
            // present.
            return cursor.moveToNext() && cursor.getInt(0) == 5 && cacheFile(nodeId).exists();
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap (down and up in place) on a view of the mini player. */
    private void touch(View view) {
        long time = SystemClock.uptimeMillis();
        // Both events share one down time and position, (1, 1) inside the view, 50 ms apart, so
        // they form a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        mSystem.run();
    }
}
