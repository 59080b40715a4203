/*
 * Drives create, rename, delete, copy, move, share, details and favorite from the main screen,
 * checking each result both in the test server's tree and in the names shown in the list. Every
 * test begins with startInTeam, which logs in, builds DirectoryActivity and enters the room Team;
 * mActivity then holds that screen for all helpers. Rows are addressed by display name: position
 * turns a name into an adapter index and fails, showing the current names, when it is absent.
 * fragment looks up sheets and dialogs by tag after running pending work. more, enterName, select
 * and pick chain these into whole gestures. Copy and move go through a real PickerActivity, whose
 * result is handed back to the main screen explicitly.
 */
package com.pelladex.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.activity.directory.PickerActivity;
import com.pelladex.client.util.FormatUtils;
import com.pelladex.server.PelladexServer.ServerNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Node actions from the main screen: each result checked on the server and on the screen. */
public class NodeActionsTest extends ServerTestCase {

    private DirectoryActivity mActivity;

    /** Logs in and opens the main screen, then the room Team. */
    private void startInTeam() {
        login("alice", "Alice-Secret-1");
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        // The top level lists rooms, so Team appearing marks that the first listing has loaded.
        waitFor(() -> names().contains("Team"));
        open("Team");
        waitFor(() -> names().contains("notes.txt"));
    }

    private List<String> names() {
        return BrowseTest.names(mActivity);
    }

    private int position(String name) {
        int pos = names().indexOf(name);
        // The failure message includes the names on screen, so a missing row shows what was there
        // instead.
        assertTrue(name + " in " + names(), pos >= 0);
        return pos;
    }

    private void open(String name) {
        AbsListView view = BrowseTest.visible(mActivity);
        int pos = position(name);
        view.performItemClick(null, pos, view.getAdapter().getItemId(pos));
    }

    private Fragment fragment(String tag) {
        // Pending work runs first because fragment transactions, and the dialogs they show, are
        // committed asynchronously.
        mSystem.run();
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    /** Taps the row's more icon and then the given item of the node sheet. */
    private void more(String name, int item) {
        AbsListView view = BrowseTest.visible(mActivity);
        // A fresh row view is made from the adapter for the position and its more icon clicked,
        // which opens the sheet tagged mote_fragment.
        view.getAdapter().getView(position(name), null, view).findViewById(R.id.icon_more).performClick();
        fragment("mote_fragment").getView().findViewById(item).performClick();
        mSystem.run();
    }

    /** Types a name into a name dialog and presses its positive button. */
    private void enterName(String tag, String name) {
        DialogFragment dialog = (DialogFragment) fragment(tag);
        ((EditText) dialog.getDialog().findViewById(R.id.edit_name)).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Checks the rows in selection mode and chooses the action in the contextual bar. */
    private void select(int action, String... names) {
        AbsListView view = BrowseTest.visible(mActivity);
        for (String name : names) {
            // Rows are checked by adapter position, so every name must be present or position
            // fails first.
            view.setItemChecked(position(name), true);
        }
        // The contextual menu is read from AbsListView's private mChoiceActionMode field, which is
        // set only once checking rows has entered selection mode. performIdentifierAction returns
        // false, failing the assert, when that menu lacks the action.
        ActionMode mode = ReflectionHelpers.getField(view, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(action, 0));
        mSystem.run();
    }

    @Test
    public void createFolderAndRoom() {
        startInTeam();
        ServerNode team = mServer.findNode("/Team");
        // The child count is taken first so the refused names can be shown to have created nothing
        // on the server.
        int children = mServer.getChildren(team.id).size();
        click(mActivity, R.id.fab);
        fragment("create_fragment").getView().findViewById(R.id.container_create_folder).performClick();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment("create_folder_fragment")).getDialog();
        EditText edit = dialog.findViewById(R.id.edit_name);
        // The positive button starts disabled while the name is empty.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("a:b");
        // A colon is one of the refused characters, and the error message lists all of them.
        assertEquals(mActivity.getString(R.string.message_e_special_character, "\\\\<>:\"|?*/"), edit.getError());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Neither the refused name nor the emptied field reached the server.
        assertEquals(children, mServer.getChildren(team.id).size());
        enterName("create_folder_fragment", "New");
        waitFor(() -> names().contains("New"));
        assertEquals("folder", mServer.findNode("/Team/New").type);

        // At the top level the FAB asks for a room's name directly
        mActivity.onBackPressed();
        waitFor(() -> names().contains("Vault"));
        click(mActivity, R.id.fab);
        enterName("create_room_fragment", "Lab");
        waitFor(() -> names().contains("Lab"));
        assertEquals("room", mServer.findNode("/Lab").type);
    }

    @Test
    public void renameFileFolderAndRoom() {
        startInTeam();
        more("notes.txt", R.id.container_edit);
        // The rename dialog starts with the full current name, extension included.
        assertEquals("notes.txt", ((EditText) ((DialogFragment) fragment("edit_fragment")).getDialog()
                .findViewById(R.id.edit_name)).getText().toString());
        enterName("edit_fragment", "memo.txt");
        waitFor(() -> names().contains("memo.txt") && !names().contains("notes.txt"));
        assertNotNull(mServer.findNode("/Team/memo.txt"));
        assertNull(mServer.findNode("/Team/notes.txt"));

        more("Docs", R.id.container_edit);
        enterName("edit_fragment", "Papers");
        waitFor(() -> names().contains("Papers") && !names().contains("Docs"));
        // The renamed folder keeps its two children, so renaming moved nothing out of it.
        assertEquals(2, mServer.getChildren(mServer.findNode("/Team/Papers").id).size());

        more("Projects", R.id.container_edit);
        enterName("edit_fragment", "Labs");
        waitFor(() -> names().contains("Labs") && !names().contains("Projects"));
        // A renamed room stays a room.
        assertEquals("room", mServer.findNode("/Team/Labs").type);
    }

    @Test
    public void deleteOneThenTwo() {
        startInTeam();
        more("notes.txt", R.id.container_delete);
        press((DialogFragment) fragment("delete_fragment"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !names().contains("notes.txt"));
        assertNull(mServer.findNode("/Team/notes.txt"));

        open("Docs");
        waitFor(() -> names().contains("report.pdf"));
        // Two rows are deleted with a single confirmation, after which the server folder is empty.
        select(R.id.action_delete, "readme.txt", "report.pdf");
        press((DialogFragment) fragment("delete_fragment"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> names().isEmpty());
        assertTrue(mServer.getChildren(mServer.findNode("/Team/Docs").id).isEmpty());
    }

    /** Takes the picker the main screen started, opens the path in it and picks the folder shown. */
    private void pick(String... path) {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), intent.getComponent().getClassName());
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
        for (String name : path) {
            AbsListView list = picker.findViewById(R.id.list);
            // Picker listings load asynchronously, so each path step gets an explicit 15000 ms
            // wait.
            mSystem.waitFor(() -> pickerPosition(list, name) >= 0, 15000);
            int pos = pickerPosition(list, name);
            assertTrue(name, pos >= 0);
            list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
            mSystem.run();
        }
        picker.findViewById(R.id.fab).performClick();
        // The picker only records its result. It is passed to the main screen with the original
        // request intent, which lets the main screen run the copy or move.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        mSystem.run();
    }

    private static int pickerPosition(AbsListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            // Column 2 of the picker's row cursor is compared with the name as is, without any
            // extension, so path steps are given as folder names.
            if (c != null && name.equals(c.getString(2))) {
                return i;
            }
        }
        // Returns -1 both when the adapter is not set yet and when no row matches.
        return -1;
    }

    @Test
    public void copyAndMoveThroughPicker() {
        startInTeam();
        open("Docs");
        waitFor(() -> names().contains("report.pdf"));
        select(R.id.action_copy, "readme.txt", "report.pdf");
        pick("Team", "Pictures");
        waitFor(() -> mServer.findNode("/Team/Pictures/report.pdf") != null);
        assertNotNull(mServer.findNode("/Team/Pictures/readme.txt"));
        // Copying leaves the originals in Docs.
        assertNotNull(mServer.findNode("/Team/Docs/readme.txt"));

        select(R.id.action_move, "readme.txt");
        pick("Team");
        // Moving readme.txt out leaves report.pdf in Docs, and the list updates without reopening
        // the folder.
        waitFor(() -> !names().contains("readme.txt") && names().contains("report.pdf"));
        assertNull(mServer.findNode("/Team/Docs/readme.txt"));
        assertNotNull(mServer.findNode("/Team/readme.txt"));
        mActivity.onBackPressed();
        waitFor(() -> names().contains("readme.txt"));
        // Pictures still holds both copies made earlier.
        open("Pictures");
        waitFor(() -> names().contains("readme.txt") && names().contains("report.pdf"));
    }

    @Test
    public void shareLinkGoesToChooser() {
        startInTeam();
        more("notes.txt", R.id.container_share);
        press((DialogFragment) fragment("create_download_share_fragment"), AlertDialog.BUTTON_POSITIVE);
        // The link is created on the server first, so the chooser's start is polled for.
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(mServer.getUrl()));
        // The access key is the link's last path segment; a link ending in /abc gives abc, which
        // the server must map back to notes.txt's id.
        String accessKey = link.substring(link.lastIndexOf('/') + 1);
        assertEquals(Long.valueOf(mServer.findNode("/Team/notes.txt").id), mServer.getSharedNodeId(accessKey));
    }

    @Test
    public void detailsShowSizePathAndDates() {
        startInTeam();
        open("Docs");
        waitFor(() -> names().contains("readme.txt"));
        more("readme.txt", R.id.icon_show_info);
        Dialog dialog = ((DialogFragment) fragment("node_details_fragment")).getDialog();
        ServerNode readme = mServer.findNode("/Team/Docs/readme.txt");
        // Dates are expected in the pattern d. MMM yyyy, HH:mm in the default locale, made from
        // the server node's timestamps.
        SimpleDateFormat format = new SimpleDateFormat("d. MMM yyyy, HH:mm", Locale.getDefault());
        assertEquals("readme.txt", text(dialog, R.id.view_name_content));
        assertEquals(FormatUtils.createReadableByteCountString(readme.content.length), text(dialog, R.id.view_size_content));
        // The path is the parent folders with a trailing slash, without the file name.
        assertEquals("/Team/Docs/", text(dialog, R.id.view_path_content));
        assertEquals(format.format(new Date(readme.createdAt)), text(dialog, R.id.view_created_at_content));
        assertEquals(format.format(new Date(readme.updatedAt)), text(dialog, R.id.view_changed_at_content));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void favoriteShowsInFavoritesView() {
        startInTeam();
        more("notes.txt", R.id.switch_favorite);
        long notesId = mServer.findNode("/Team/notes.txt").id;
        // The favorite is stored on the server per user, so alice's favorites are polled.
        waitFor(() -> mServer.getUser("alice").favorites.contains(notesId));

        NavigationView nav = mActivity.findViewById(R.id.container_drawer_nav);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_favorites, 0));
        // The favorites view lists exactly notes.txt and hides the FAB, so nothing can be created
        // there.
        waitFor(() -> names().equals(Collections.singletonList("notes.txt")));
        assertEquals(View.GONE, mActivity.findViewById(R.id.fab).getVisibility());
    }
}
