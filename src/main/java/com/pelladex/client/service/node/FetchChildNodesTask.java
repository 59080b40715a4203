/*
 * Syncs the direct children of one node from the server into the local node table. fetchWithResult
 * first pages through the server's child list with getNodes, then either reconciles the local
 * children against that list in one batch (updateNodes) or, when the first page answers 404,
 * removes the parent node locally through deleteNode from FetchTask. Server and database failures
 * surface as NodeFetchException carrying the node id and a response code, while
 * InterruptedException from the HTTP helper passes straight through. fetch is the FetchTask entry
 * point and drops the list.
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
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Task for fetching remote child nodes and saving them in the local database.
 */
@SuppressLint("DefaultLocale")
public class FetchChildNodesTask extends FetchTask {

    private static final String LOG_TAG = FetchChildNodesTask.class.getSimpleName();

    /**
     * Upper bound of children asked for per server call; the offset advances by the number
     * actually returned, not by this value.
     */
    private static final int NODES_PAGE_SIZE = 250;

    public FetchChildNodesTask(PelladexApplication application) {
        super(application);
    }

    @Override
    public void fetch(long nodeId) throws InterruptedException, NodeFetchException {
        // The result is discarded; callers that need the children, such as NodeFetchService, call
        // fetchWithResult directly.
        fetchWithResult(nodeId);
    }

    // FETCH AND HANDLE NODES

    public List<Node> fetchWithResult(long nodeId) throws InterruptedException, NodeFetchException {
        // Get child nodes of node from server
        List<Node> nodes = getNodes(nodeId);

        // Update local node base with list of child nodes
        if (nodes != null) {
            // An empty but non-null list still goes here, so every local child of this node gets
            // deleted in updateNodes.
            updateNodes(nodeId, nodes);
        } else {
            // A null list means the server answered 404 on the first page, so the parent itself is
            // removed locally.
            deleteNode(nodeId);
        }

        // Null tells callers the node is gone; NodeFetchService then skips thumbnails and
        // recursion for it.
        return nodes;
    }

    private List<Node> getNodes(long nodeId) throws InterruptedException, NodeFetchException {
        List<Node> nodes = null;
        int offset = 0;

        // Pages are requested until the running offset reaches the total reported by the last
        // page, or until a page comes back null on 404.
        NodeList intermediateNodes = getNodes(nodeId, offset, NODES_PAGE_SIZE);
        while (intermediateNodes != null) {
            // Prepare list
            if (nodes == null) {
                // Created only once a page has arrived, so the method returns null rather than an
                // empty list when the very first request gets 404.
                nodes = new ArrayList<>();
            }

            // Add nodes to result list
            Collections.addAll(nodes, intermediateNodes.items);
            // Example: with a total of 600 and page size 250, offsets go 0, 250, 500, and 600
            // meets the total after three requests.
            offset += intermediateNodes.items.length;

            // Check if all nodes are already retrieved
            if (offset >= intermediateNodes.range.total) {
                // Is complete, return results
                intermediateNodes = null;
            } else {
                // Is not complete, get more nodes from server
                intermediateNodes = getNodes(nodeId, offset, NODES_PAGE_SIZE);
            }
        }

        return nodes;
    }

    /**
     * Returns one page, null on HTTP 404, and throws NodeFetchException for an I/O failure or for
     * any other unsuccessful status.
     */
    private NodeList getNodes(long nodeId, int offset, int limit)
            throws InterruptedException, NodeFetchException {
        String authToken = mApplication.getAuthToken();
        Call<NodeList> call = mService.getNodes(authToken, nodeId, 0, null, offset, limit);
        Response<NodeList> response;

        try {
            // An IOException becomes NETWORK_COMMUNICATION_ERROR; InterruptedException is not
            // caught here and propagates to the caller.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!", nodeId));
            throw new NodeFetchException("Server communication error!", nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        NodeList nodes = null;
        if (response.isSuccessful()) {
            // Parse result
            nodes = response.body();
        } else if (response.code() != HttpStatus.NOT_FOUND.value()) {
            // Parse error
            PelladexResponseCode code = PelladexErrorParser.parseNodesQueryError(response);

            Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId, code.getNumber()));
            // The message carries the raw HTTP status, while the exception carries the code parsed
            // from the error body.
            throw new NodeFetchException(String.format("API error '%d'!", response.code()), nodeId, code);
        }

        return nodes;
    }

    /**
     * Builds one batch of deletes for stale local children followed by an insert or update for
     * every server child, then applies it with applyBatch.
     */
    private void updateNodes(long nodeId, List<Node> nodes) throws NodeFetchException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Remove outdated nodes
        Cursor localChildrenCursor = mApplication.getContentResolver().query(PelladexProviderContract.Nodes.CONTENT_URI, PelladexProviderContract.Nodes.PROJECTION_BASIC,
                "parent_id=?", new String[]{Long.toString(nodeId)}, null);

        ArrayList<Long> localChildIds = new ArrayList<>();
        while (localChildrenCursor != null && localChildrenCursor.moveToNext()) {
            // Column 0 of PROJECTION_BASIC is read as the child's node id.
            localChildIds.add(localChildrenCursor.getLong(0));
        }

        if (localChildrenCursor != null) {
            // Closed before the batch runs, since only the collected ids are needed from here on.
            localChildrenCursor.close();
        }

        // Delete all outdated node where either the node is not returned from server or the node is not visible to the user anymore
        for (Long localChildId : localChildIds) {
            // A local child survives only if the server returned it and it is either a room or
            // readable; for example, a listed file whose permissions.read is false is deleted.
            boolean nodeNotFound = true;
            for (Node node : nodes) {
                if (ObjectUtils.equals(node.id, localChildId)) {
                    if (ObjectUtils.equals(node.type, PelladexConstants.NodeTypes.ROOM)) {
                        nodeNotFound = false;
                    } else {
                        nodeNotFound = !node.permissions.read;
                    }

                    // Stops at the first server node with a matching id.
                    break;
                }
            }

            if (nodeNotFound) {
                operations.add(ContentProviderOperation.newDelete(PelladexProviderContract.Nodes.buildUri(localChildId)).build());
            }
        }

        // Create transaction batch with insert for all nodes that aren't already in the database and updates for all other nodes
        long version = System.currentTimeMillis();
        for (Node node : nodes) {
            // Inserts when the id was not among the local children and updates otherwise; all rows
            // in the batch share one version timestamp.
            operations.add(createNodeOperation(!localChildIds.contains(node.id), node, version));
        }

        // Execute transactions
        try {
            mApplication.getContentResolver().applyBatch(PelladexProviderContract.CONTENT_AUTHORITY, operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!", nodeId), e);
            // Any provider failure maps to DATABASE_UNKNOWN_ERROR with this parent's id.
            throw new NodeFetchException("Database error!", nodeId, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }
}
