/*
 * Rebuilds the rows of one room's subtree from the server within a single content provider batch.
 * syncChildren fetches a parent's children page by page and queues deletes for local children the
 * server no longer lists. It also queues an insert or update for each server child and recurses
 * only into child folders. Nothing is written until the batch is applied at the end, so a network
 * or API error during the walk leaves the database unchanged.
 */
package com.pelladex.client.service.node;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.model.RoomData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

/**
 * Task that rebuilds a room's subtree in the local database from the server. The room's folders
 * are walked level by level; rooms nested in it are written as rows but synced on their own. All
 * changes of one room are applied in one batch.
 */
@SuppressLint("DefaultLocale")
public class SyncFullTask {

    private static final String LOG_TAG = SyncFullTask.class.getSimpleName();

    private static final int NODES_PAGE_SIZE = 250;

    private PelladexApplication mApplication;
    private PelladexService mService;

    public SyncFullTask(PelladexApplication application) {
        mApplication = application;
        mService = mApplication.getPelladexService();
    }

    public void sync(RoomData room, long startVersion) throws InterruptedException, NodeSyncException {
        Log.d(LOG_TAG, String.format("Started sync of room '%d' from version '%d'.", room.getId(),
                startVersion));

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        if (room.isReadNode()) {
            // The room is the first parent. One timestamp taken here is stored as the client
            // version of every node written in this sync.
            syncChildren(room.getId(), room.getId(), startVersion, System.currentTimeMillis(),
                    operations);
        } else {
            // Without read permission nothing below the room is visible
            operations.add(ContentProviderOperation.newDelete(Nodes.CONTENT_URI)
                    .withSelection(Nodes.COLUMN_PARENT_PATH + " LIKE ? ESCAPE '\\'", new String[]{
                            FetchTask.createChildrenPathPattern(room.getParentPath(), room.getName())})
                    .build());
        }

        try {
            // applyBatch runs the operations in list order, so at each level the deletes of stale
            // children run before the writes queued after them.
            mApplication.getContentResolver().applyBatch(PelladexProviderContract.CONTENT_AUTHORITY,
                    operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at sync of room '%d'!", room.getId()), e);
            // Every database failure is reported with the generic DATABASE_UNKNOWN_ERROR code and
            // the room id.
            throw new NodeSyncException("Database error!", room.getId(),
                    PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }

        Log.d(LOG_TAG, String.format("Finished sync of room '%d'.", room.getId()));
    }

    /**
     * Whether a server node is written; localVersion is null when the node has no row under its
     * parent. A full sync writes every node.
     */
    protected boolean needsUpdate(Node node, Long localVersion, long startVersion) {
        // startVersion is unused here. An override can compare it or localVersion with the node to
        // skip writes, and folders are still descended into either way.
        return true;
    }

    /**
     * Only appends to operations. The tree is walked depth first, with each folder's subtree
     * queued right after the folder's own write.
     */
    private void syncChildren(long roomId, long parentId, long startVersion, long version,
            List<ContentProviderOperation> operations) throws InterruptedException, NodeSyncException {
        List<Node> nodes = getServerChildren(roomId, parentId);
        if (nodes == null) {
            // The parent is gone on the server; its row is dropped by the level above
            return;
        }

        Set<Long> serverIds = new HashSet<>();
        for (Node node : nodes) {
            serverIds.add(node.id);
        }

        // Delete local children the server no longer has, with everything below them
        Map<Long, Long> localVersions = new HashMap<>();
        // Local children are found by parent_id, so only the direct children of this parent are
        // compared.
        Cursor cursor = mApplication.getContentResolver().query(Nodes.CONTENT_URI,
                Nodes.PROJECTION_BASIC, Nodes.COLUMN_PARENT_ID + "=?",
                new String[]{Long.toString(parentId)}, null);
        while (cursor != null && cursor.moveToNext()) {
            long id = cursor.getLong(0);
            String type = cursor.getString(1);
            if (serverIds.contains(id)) {
                // Column 6 of PROJECTION_BASIC is kept as the local version for needsUpdate. Its
                // presence in the map also decides between insert and update.
                localVersions.put(id, cursor.getLong(6));
            } else {
                operations.add(ContentProviderOperation.newDelete(Nodes.buildUri(id)).build());
                // For a removed room or folder, the descendants are deleted by parent path with
                // the same pattern deleteNode uses. The walk will not visit them, because their
                // parent is not among the server's children.
                if (PelladexConstants.NodeTypes.ROOM.equals(type) || PelladexConstants.NodeTypes.FOLDER.equals(type)) {
                    operations.add(ContentProviderOperation.newDelete(Nodes.CONTENT_URI)
                            .withSelection(Nodes.COLUMN_PARENT_PATH + " LIKE ? ESCAPE '\\'", new String[]{
                                    FetchTask.createChildrenPathPattern(cursor.getString(8), cursor.getString(2))})
                            .build());
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Write new and changed children, then descend into the folders
        for (Node node : nodes) {
            Long localVersion = localVersions.get(node.id);
            if (needsUpdate(node, localVersion, startVersion)) {
                // A child with no local row under this parent gets an insert; otherwise it gets an
                // update.
                operations.add(FetchTask.createNodeOperation(localVersion == null, node, version));
            }
            if (PelladexConstants.NodeTypes.FOLDER.equals(node.type)) {
                syncChildren(roomId, node.id, startVersion, version, operations);
            }
        }
    }

    /**
     * All children of the node, page by page; null when the node is gone (404).
     */
    private List<Node> getServerChildren(long roomId, long parentId)
            throws InterruptedException, NodeSyncException {
        // The offset of each request is the number of nodes collected so far. With a total of 600
        // the offsets are 0, 250 and 500, and the loop stops once 600 nodes are held. A total of 0
        // ends after the first request.
        List<Node> nodes = new ArrayList<>();
        String authToken = mApplication.getAuthToken();
        long total;
        do {
            Response<NodeList> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG,
                        mService.getNodes(authToken, parentId, 0, null, nodes.size(), NODES_PAGE_SIZE));
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("Server communication failed at sync of node '%d'!", parentId));
                // Network errors carry the room id and NETWORK_COMMUNICATION_ERROR, whichever
                // folder was being listed.
                throw new NodeSyncException("Server communication error!", roomId,
                        PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (response.code() == HttpStatus.NOT_FOUND.value()) {
                return null;
            } else if (!response.isSuccessful()) {
                // Other error statuses are mapped by the nodes-query parser, and the exception
                // message keeps the raw HTTP status.
                PelladexResponseCode code = PelladexErrorParser.parseNodesQueryError(response);
                Log.e(LOG_TAG, String.format("Sync of node '%d' failed with '%d'!", parentId, code.getNumber()));
                throw new NodeSyncException(String.format("API error '%d'!", response.code()), roomId, code);
            }

            NodeList page = response.body();
            Collections.addAll(nodes, page.items);
            total = page.range.total;
        } while (nodes.size() < total);

        return nodes;
    }
}
