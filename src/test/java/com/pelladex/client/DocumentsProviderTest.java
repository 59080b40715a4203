/*
 * Drives the app's documents provider the way another app's file picker would, through the
 * ContentResolver and DocumentsContract URIs. Document ids are server paths such as "/Team/Docs".
 * The tests check that the root appears only while a user is logged in and that a logout notifies
 * observers of the roots URI. They also check that child listings match the server's nodes, that
 * opening a file streams the downloaded content, and that a created document is uploaded and then
 * listed. Every query goes through rows, so mResolver has to be set before the first call.
 */
package com.pelladex.client;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.pelladex.client.data.DocumentsProviderHelper;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.node.NodeFetchService;
import com.pelladex.client.service.node.NodeSyncService;
import com.pelladex.client.task.LogoutTask;
import com.pelladex.server.PelladexServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The documents provider as another app's file picker uses it: through the ContentResolver with
 * DocumentsContract URIs.
 */
public class DocumentsProviderTest extends ServerTestCase {

    private static final String AUTHORITY = DocumentsProviderHelper.AUTHORITY;

    /**
     * Assigned at the start of each test, since rows reads it.
     */
    private ContentResolver mResolver;

    @Test
    public void rootShowsWhileLoggedIn() {
        mResolver = mApplication.getContentResolver();
        Uri roots = DocumentsContract.buildRootsUri(AUTHORITY);
        // Before login the provider lists no root at all.
        assertEquals(0, rows(roots, Root.COLUMN_ROOT_ID).size());

        login("alice", "Alice-Secret-1");
        List<String> titles = rows(roots, Root.COLUMN_TITLE);
        assertEquals(1, titles.size());
        assertEquals(mApplication.getString(R.string.app_name), titles.get(0));
        // The root's document id is the path "/".
        assertEquals("[/]", rows(roots, Root.COLUMN_DOCUMENT_ID).toString());

        boolean[] notified = new boolean[1];
        // Registered before the logout so that the notification the logout sends is caught.
        mResolver.registerContentObserver(roots, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        // The test waits for the change notification before querying again, so the empty result is
        // read after the provider has changed.
        new LogoutTask(mApplication).execute();
        waitFor(() -> notified[0]);
        assertEquals(0, rows(roots, Root.COLUMN_ROOT_ID).size());
    }

    @Test
    public void listsOpensAndCreatesDocuments() throws Exception {
        loginAndSync();

        // A room's children, with names and types
        Map<String, Boolean> expected = new TreeMap<>();
        for (PelladexServer.ServerNode child : mServer.getChildren(mServer.findNode("/Team").id)) {
            // A child counts as a folder when its server type is anything other than "file".
            expected.put(child.name, !child.type.equals("file"));
        }
        Uri children = DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/Team");
        Map<String, Boolean> listed = new TreeMap<>();
        // Names and types come from two separate queries and are paired by index, so both have to
        // return rows in the same order.
        List<String> types = rows(children, Document.COLUMN_MIME_TYPE);
        List<String> names = rows(children, Document.COLUMN_DISPLAY_NAME);
        for (int i = 0; i < names.size(); i++) {
            listed.put(names.get(i), types.get(i).equals(Document.MIME_TYPE_DIR));
        }
        assertEquals(expected, listed);
        assertEquals("text/plain", types.get(names.indexOf("notes.txt")));

        // A file opens with the server's content
        Uri readme = DocumentsContract.buildDocumentUri(AUTHORITY, "/Team/Docs/readme.txt");
        long readmeId = mServer.findNode("/Team/Docs/readme.txt").id;
        // The stream is opened before the download ends; the read below waits for it to finish.
        try (InputStream in = mResolver.openInputStream(readme)) {
            // Robolectric's pipe is a file: it holds the whole content once the download is done
            waitFor(() -> rows(PelladexProviderContract.Downloads.buildUri(readmeId), "status").contains("5"));
            assertEquals("Hello from the server.\n", readAll(in));
        }

        // A new document written into a folder is uploaded
        Uri docs = DocumentsContract.buildDocumentUri(AUTHORITY, "/Team/Docs");
        // Created with the display name "memo" and type text/plain; the assert below shows the id
        // comes back with ".txt" added.
        Uri memo = DocumentsContract.createDocument(mResolver, docs, "text/plain", "memo");
        assertEquals("/Team/Docs/memo.txt", DocumentsContract.getDocumentId(memo));
        // Closing the stream ends the write, after which the test waits for the file on the
        // server.
        try (OutputStream out = mResolver.openOutputStream(memo)) {
            out.write("Saved from another app.\n".getBytes(StandardCharsets.UTF_8));
        }
        waitFor(() -> mServer.findNode("/Team/Docs/memo.txt") != null);
        PelladexServer.ServerNode node = mServer.findNode("/Team/Docs/memo.txt");
        assertEquals("Saved from another app.\n", new String(node.content, StandardCharsets.UTF_8));
        // Waits for the app's own node row under the new server id, because the listing below is
        // built from those rows.
        waitFor(() -> rows(PelladexProviderContract.Nodes.buildUri(node.id), "name").size() == 1);
        assertTrue(rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/Team/Docs"),
                Document.COLUMN_DISPLAY_NAME).contains("memo.txt"));
    }

    // Helpers

    /** Logs in and lets the app sync its node rows, as it does at start. */
    private void loginAndSync() {
        mResolver = mApplication.getContentResolver();
        login("alice", "Alice-Secret-1");
        // Fetches the children of node 0 and then runs a forced sync, so node rows exist for the
        // listings.
        mApplication.startService(new Intent(mApplication, NodeFetchService.class)
                .setAction(NodeFetchService.ACTION_FETCH_CHILDREN).putExtra(NodeFetchService.EXTRA_NODE_ID, 0L));
        mApplication.startService(new Intent(mApplication, NodeSyncService.class)
                .setAction(NodeSyncService.ACTION_SYNC).putExtra(NodeSyncService.EXTRA_FORCE, true));
        // The sync stores the nodes one by one: wait until the rows that the tests list are all there
        waitFor(() -> rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/"), Document.COLUMN_DISPLAY_NAME).size() == 2
                && rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/Team"), Document.COLUMN_DISPLAY_NAME).size()
                        == mServer.getChildren(mServer.findNode("/Team").id).size()
                && rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/Team/Docs"), Document.COLUMN_DISPLAY_NAME).size() == 2);
    }

    private List<String> rows(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // A null cursor yields an empty list instead of failing.
        try (Cursor c = mResolver.query(uri, null, (Bundle) null, null)) {
            while (c != null && c.moveToNext()) {
                // Throws when the column is missing from the result, so a mistyped column name
                // fails loudly instead of reading as empty.
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Stops at the first read that returns 0 or -1 and collects everything before it.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
