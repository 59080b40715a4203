/*
 * Exercises browsing on the main screen against a local test server: rooms, folders, layout, sort,
 * filter, refresh, drawer and search. Row names are read from the cursor behind whichever of the
 * list and grid is visible, and most checks wait for names to appear, since loading runs in the
 * background. The sync tests instead drive NodeSyncService directly and read the nodes table
 * through the content resolver.
 */
package com.pelladex.client;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.activity.setting.SettingsActivity;
import com.pelladex.client.adapter.NodesGridAdapter;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.service.node.NodeSyncService;
import com.pelladex.rest.model.UpdateFileRequest;
import com.pelladex.server.PelladexServer.ServerNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse jobs on the main screen, and the sync rules they rest on. */
public class BrowseTest extends ServerTestCase {

    private DirectoryActivity mActivity;

    /** Logs in and opens the main screen; waits until the server's rooms are shown. */
    private void startMain() {
        login("alice", "Alice-Secret-1");
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        // Returns only once the two rooms are shown, so each test starts from a loaded room list.
        shows("Team", "Vault");
    }

    static AbsListView visible(DirectoryActivity activity) {
        View list = activity.findViewById(R.id.list);
        // Falls back to the grid whenever the list isn't VISIBLE, including while it is invisible
        // rather than gone.
        return (AbsListView) (list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.grid));
    }

    /** Names of the rows shown, as "name.ext". */
    static List<String> names(DirectoryActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = visible(activity).getAdapter();
        // A missing adapter gives an empty list rather than an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if (c != null) {
                // Columns 2 and 3 hold name and extension; "notes" with "txt" gives "notes.txt",
                // and a room with a null extension gives just its name.
                names.add(c.getString(2) + (c.getString(3) != null ? "." + c.getString(3) : ""));
            }
        }
        return names;
    }

    private List<String> names() {
        return names(mActivity);
    }

    /** Waits until the rows shown hold the expected ones in this order (and maybe others). */
    private void shows(String... expected) {
        List<String> list = Arrays.asList(expected);
        // Rows not expected are dropped before comparing, so shown [Projects, Docs, x, Pictures]
        // matches expected [Docs, Pictures]; the assert repeats the check so a mismatch fails with
        // both lists.
        mSystem.waitFor(() -> names().stream().filter(list::contains).collect(Collectors.toList()).equals(list), 15000);
        assertEquals(list, names().stream().filter(list::contains).collect(Collectors.toList()));
    }

    private void open(String name) {
        AbsListView view = visible(mActivity);
        int pos = names().indexOf(name);
        assertTrue(name + " in " + names(), pos >= 0);
        // The adapter's item id is passed as well, so item click listeners that use the id get the
        // real row.
        view.performItemClick(null, pos, view.getAdapter().getItemId(pos));
    }

    private void menu(int id) {
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item with this id is found or handled,
        // which fails the test.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private CharSequence title() {
        return ((Toolbar) mActivity.findViewById(R.id.toolbar)).getTitle();
    }

    /** The fragment's info text (empty / gone / no match), or null when hidden. */
    private String info() {
        View container = mActivity.getSupportFragmentManager().findFragmentByTag("directory_fragment")
                .getView().findViewById(R.id.container_info);
        // null means the info container is hidden, which is how a result list without a message
        // shows.
        return container.getVisibility() == View.VISIBLE
                ? ((TextView) container.findViewById(R.id.view_info)).getText().toString() : null;
    }

    private void drawer(int id) {
        ((DrawerLayout) mActivity.findViewById(R.id.container_drawer)).openDrawer(GravityCompat.START, false);
        NavigationView nav = mActivity.findViewById(R.id.container_drawer_nav);
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
        mSystem.run();
    }

    @Test
    public void roomsFoldersBackAndLayout() {
        startMain();
        View header = ((NavigationView) mActivity.findViewById(R.id.container_drawer_nav)).getHeaderView(0);
        assertEquals("Alice Archer", ((TextView) header.findViewById(R.id.view_name)).getText().toString());
        assertEquals("alice@example.com", ((TextView) header.findViewById(R.id.view_email)).getText().toString());

        open("Team");
        shows("Projects", "Docs", "Pictures", "notes.txt");
        assertEquals("Team", title());
        open("Docs");
        shows("readme.txt", "report.pdf");
        assertEquals("Docs", title());
        mActivity.onBackPressed();
        waitFor(() -> names().contains("Pictures"));
        assertEquals("Team", title());

        menu(R.id.action_change_layout);
        waitFor(() -> visible(mActivity).getId() == R.id.grid && names().contains("notes.txt"));
        // Switching layout hides the list, so visible() returns the grid.
        assertEquals(View.GONE, mActivity.findViewById(R.id.list).getVisibility());
        // The grid, first shown after a start in list mode, gets its columns from its width
        NodesGridAdapter grid = (NodesGridAdapter) visible(mActivity).getAdapter();
        // The column count starts at zero, and the test waits until the grid has set it.
        waitFor(() -> grid.getColumnCount() > 0);
        menu(R.id.action_change_layout);
        waitFor(() -> visible(mActivity).getId() == R.id.list && names().contains("notes.txt"));
    }

    @Test
    public void sortAndFilter() {
        startMain();
        open("Team");
        waitFor(() -> names().contains("Docs"));
        open("Docs");
        shows("readme.txt", "report.pdf");
        menu(R.id.action_sort_size);
        // Sorting by size puts the two files in the other order, so the menu action changed the
        // order rather than keeping the name sort.
        shows("report.pdf", "readme.txt");
        menu(R.id.action_sort_name);
        shows("readme.txt", "report.pdf");

        mActivity.onBackPressed();
        waitFor(() -> names().contains("notes.txt"));
        View banner = mActivity.findViewById(R.id.container_filter_status);
        assertEquals(View.GONE, banner.getVisibility());
        menu(R.id.action_filter_image);
        waitFor(() -> !names().contains("notes.txt"));
        shows("Projects", "Docs", "Pictures");
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's text names the active filter.
        assertTrue(((TextView) mActivity.findViewById(R.id.view_filter_status)).getText().toString().contains("Images"));
        // The banner's icon clears the filter
        mActivity.findViewById(R.id.image_filter_status).performClick();
        waitFor(() -> names().contains("notes.txt"));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void pullToRefreshShowsServerChange() {
        startMain();
        open("Team");
        waitFor(() -> names().contains("notes.txt"));
        ServerNode team = mServer.findNode("/Team");
        mServer.addNode(team.id, "file", "added.txt", "new".getBytes());
        // Changes are made on the server only, so the screen can show them only after a refresh
        // fetches them.
        mServer.deleteNode(mServer.findNode("/Team/notes.txt").id);

        SwipeRefreshLayout refresh = mActivity.findViewById(R.id.container_refresh);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        shows("Projects", "Docs", "Pictures", "added.txt");
        // The spinner stops a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The spinner must be off once the main looper has run one second ahead.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void drawerItems() {
        startMain();
        open("Team");
        waitFor(() -> names().contains("Docs"));
        open("Docs");
        waitFor(() -> names().contains("readme.txt"));

        // Files from deep in a folder goes back to the rooms, with nothing left to go back to
        drawer(R.id.nav_files);
        shows("Team", "Vault");
        // An empty back stack shows the drawer jump cleared the folder history.
        assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());

        drawer(R.id.nav_favorites);
        waitFor(() -> mActivity.getString(R.string.favorites_empty).equals(info()));
        assertEquals(mActivity.getString(R.string.activity_title_favorites), title());
        // The add button is hidden in favorites.
        assertEquals(View.GONE, mActivity.findViewById(R.id.fab).getVisibility());

        drawer(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        drawer(R.id.nav_help_feedback);
        Intent help = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens the URL from resources in a viewer.
        assertEquals(mActivity.getString(R.string.nav_help_feedback_url), help.getDataString());
        drawer(R.id.nav_logout);
        mSystem.run();
        // Logout first shows a fragment tagged "logout_fragment".
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("logout_fragment"));
    }

    private static boolean showsText(View view, String text) {
        // Depth first through child views; true at the first TextView whose text equals the
        // message exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void syncFailureShownInFavorites() {
        startMain();
        // The stopped server makes the favorites sync fail, and the failure message must appear
        // somewhere inside the coordinator layout.
        mServer.stop();
        drawer(R.id.nav_favorites);
        String message = mActivity.getString(R.string.message_e_node_sync_failed);
        waitFor(() -> showsText(mActivity.findViewById(R.id.container_coordinator), message));
    }

    @Test
    public void searchInCurrentRoom() {
        startMain();
        open("Team");
        waitFor(() -> names().contains("Docs"));
        menu(R.id.action_search);
        mSystem.run();
        // The search field is taken as the first child of the toolbar content container.
        EditText edit = (EditText) ((FrameLayout) mActivity.findViewById(R.id.toolbar_content)).getChildAt(0);
        edit.setText("rep");
        shows("report.pdf");
        // A match leaves the info text hidden.
        assertEquals(null, info());
        edit.setText("zzz");
        waitFor(() -> names().isEmpty() && mActivity.getString(R.string.search_empty).equals(info()));
        // Back leaves the search
        mActivity.onBackPressed();
        waitFor(() -> names().contains("notes.txt"));
    }

    // --- Sync rules

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor c = mApplication.getContentResolver().query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                null, null, null);
        while (c.moveToNext()) {
            // Column 8 is the parent path, so "/Team/Docs/", "readme" and "txt" give
            // "/Team/Docs/readme.txt"; a room with no extension gives "/Team/Sub".
            rows.add(c.getString(8) + c.getString(2) + (c.getString(3) != null ? "." + c.getString(3) : ""));
        }
        // Closing releases the cursor; each call runs a new query, so rows reflect the latest
        // sync.
        c.close();
        return rows;
    }

    /** A forced sync through the service; waits until its thread has ended. */
    private void sync() {
        // EXTRA_FORCE is set to true, so this sync isn't skipped.
        mApplication.startService(new Intent(mApplication, NodeSyncService.class)
                .setAction(NodeSyncService.ACTION_SYNC).putExtra(NodeSyncService.EXTRA_FORCE, true));
        mSystem.run();
        // The private sync thread is read after run(), once the service has started it; the
        // captured Thread is then waited on until it ends.
        Thread thread = ReflectionHelpers.getField(mSystem.getService(NodeSyncService.class), "mSyncThread");
        waitFor(() -> !thread.isAlive());
    }

    @Test
    public void syncBringsRowsUpToDate() throws Exception {
        login("alice", "Alice-Secret-1");
        sync();
        assertTrue(rows().toString(), rows().containsAll(Arrays.asList("/Team/Docs/readme.txt",
                "/Team/Projects/Plans", "/Team/Pictures/blue.png")));

        // Rename, delete, add, and a new sub-room with a file in it
        UpdateFileRequest rename = new UpdateFileRequest();
        rename.name = "readme2.txt";
        // The rename goes through the app's REST service with its auth token and runs
        // synchronously, and must succeed before the second sync.
        assertTrue(mApplication.getPelladexService().updateFile(mApplication.getAuthToken(),
                mServer.findNode("/Team/Docs/readme.txt").id, rename).execute().isSuccessful());
        mServer.deleteNode(mServer.findNode("/Team/Pictures").id);
        mServer.addNode(mServer.findNode("/Team/Docs").id, "file", "added.txt", "a".getBytes());
        ServerNode sub = mServer.addNode(mServer.findNode("/Team").id, "room", "Sub", null);
        mServer.addNode(sub.id, "file", "inner.txt", "b".getBytes());

        sync();
        List<String> expected = Arrays.asList("/Team/Docs/readme2.txt", "/Team/Docs/added.txt",
                "/Team/Sub", "/Team/Sub/inner.txt");
        List<String> rows = rows();
        assertTrue(rows.toString(), rows.containsAll(expected));
        assertFalse(rows.toString(), rows.contains("/Team/Docs/readme.txt"));
        // The prefix check also catches rows left under the deleted folder, not only the folder
        // itself.
        assertFalse(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("/Team/Pictures")));
    }
}
