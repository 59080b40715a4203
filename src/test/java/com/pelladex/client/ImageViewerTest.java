/*
 * Drives the gallery through the real UI under Robolectric. A tap on an image row in Team/Pictures
 * starts the viewer, whose ViewPager pages through the folder's two images, and the folder's list
 * rows must gain downloaded thumbnails. The viewer test follows what is on screen through
 * shownImage, which reads the node id from the arguments of the visible page's fragment. Pages are
 * changed with swipe, which feeds synthetic touch events and then advances and draws the main
 * looper so the pager's scroll can finish. rowImage maps a row name to its on-screen child view,
 * so it yields null for rows scrolled out of view.
 */
package com.pelladex.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.pelladex.client.activity.gallery.ImageViewerActivity;
import com.pelladex.client.data.PelladexProviderContract;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image viewer and the thumbnails of a folder's image rows. */
public class ImageViewerTest extends DirectoryTestCase {

    @Test
    public void imageViewerSwipesBetweenFolderImages() throws Exception {
        openDirectory("Team", "Pictures");
        tap("blue.png");
        Intent intent = waitForStarted();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so it is replayed into a freshly built
        // viewer activity.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.view_gallery_pager);
        // The adapter fills asynchronously, so the count is polled until both pages exist:
        // blue.png and orange.png.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        long blue = mServer.findNode("/Team/Pictures/blue.png").id;
        long orange = mServer.findNode("/Team/Pictures/orange.png").id;
        waitFor(() -> shownImage(viewer) == blue);
        // A shown image implies the full file was downloaded to files/images, named by node id.
        assertTrue(new File(mApplication.getFilesDir(), "images/" + blue).isFile());

        int first = pager.getCurrentItem();
        // The pager need not open on page 0. From page 0 the finger moves left (-1) to reach page
        // 1; from page 1 it moves right back to page 0. Either way the page must change.
        swipe(pager, first == 0 ? -1 : 1);
        assertNotEquals(first, pager.getCurrentItem());
        waitFor(() -> shownImage(viewer) == orange);
    }

    @Test
    public void folderImageRowsGetThumbnails() throws Exception {
        openDirectory("Team", "Pictures");
        for (String name : new String[]{"blue.png", "orange.png"}) {
            long id = mServer.findNode("/Team/Pictures/" + name).id;
            // Both the thumbnail file and the provider's has_thumbnail flag must be set before the
            // row can be expected to show a bitmap.
            waitFor(() -> new File(mApplication.getFilesDir(), "thumbnails/" + id).isFile()
                    && column(PelladexProviderContract.Nodes.buildUri(id), "has_thumbnail") == 1);
            waitFor(() -> rowImage(name) != null && rowImage(name).getVisibility() == View.VISIBLE
                    && rowImage(name).getDrawable() instanceof BitmapDrawable);
        }
    }

    // Helpers

    private ImageView rowImage(String name) {
        AbsListView v = list();
        // Adapter positions become child indexes by subtracting the first visible position. For
        // example, position 5 with first visible 3 is child 2, and anything outside
        // 0..childCount-1 is off screen.
        int pos = position(name) - v.getFirstVisiblePosition();
        View row = pos >= 0 && pos < v.getChildCount() ? v.getChildAt(pos) : null;
        return row != null ? row.findViewById(R.id.image_type) : null;
    }

    /** Node id of the image shown on the visible page, or 0 while it has none. */
    private static long shownImage(ImageViewerActivity viewer) {
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            // The pager keeps neighbouring pages' fragments alive with views. The user-visible
            // hint picks the current page, and a loaded drawable marks that its image has arrived.
            if (v != null && f.getUserVisibleHint() && ((ImageView) v.findViewById(R.id.view_image)).getDrawable() != null) {
                return f.getArguments().getLong("node_id");
            }
        }
        return 0;
    }

    /** A finger moving across the pager, direction -1 to the left (next page) or 1 to the right. */
    private static void swipe(View view, int direction) {
        float y = view.getHeight() / 2f;
        // The finger starts near the edge opposite the direction of travel. With a width of 1000
        // and direction -1, it starts at 900 and moves -80 per event, ending at 900 - 11 * 80 =
        // 20.
        float from = view.getWidth() * (direction < 0 ? 0.9f : 0.1f);
        float step = direction * view.getWidth() * 0.08f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            // Twelve events, 10 ms apart: a down, ten moves and an up, all sharing one down time
            // so they form one gesture.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, from + step * i, y, 0));
        }
        // The page settles over the next frames, as the screen is drawn
        View root = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms give just under a second of main-looper time for the settle.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
