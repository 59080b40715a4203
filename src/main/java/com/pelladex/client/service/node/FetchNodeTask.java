/*
 * Syncs a single node between the server and the local node table. fetchWithResult looks the node
 * up locally, fetches it from the server, and then inserts, updates or deletes the local row
 * depending on which side has it; when neither has it, nothing is written. A server 404 counts as
 * absence rather than an error, whereas network failures, other error statuses and database
 * failures become NodeFetchException with the node id and a response code. fetch is the FetchTask
 * entry point and drops the fetched node.
 */
package com.pelladex.client.service.node;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.model.NodeData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Task for fetching remote nodes and saving them in the local database.
 */
@SuppressLint("DefaultLocale")
public class FetchNodeTask extends FetchTask {

    private static final String LOG_TAG = FetchNodeTask.class.getSimpleName();

    public FetchNodeTask(PelladexApplication application) {
        super(application);
    }

    @Override
    public void fetch(long nodeId) throws InterruptedException, NodeFetchException {
        // The result is discarded; NodeFetchService calls fetchWithResult to decide on recursion.
        fetchWithResult(nodeId);
    }

    // FETCH AND HANDLE NODE

    public Node fetchWithResult(long nodeId) throws InterruptedException, NodeFetchException {
        // Get node from local database
        NodeData localNode = getLocalNode(nodeId);

        // Get node from server
        Node remoteNode = getRemoteNode(nodeId);

        // Check node either
        if (localNode == null && remoteNode != null) {
            // Node is already registered but not in local database
            insertNode(nodeId, remoteNode);
        } else if (localNode != null && remoteNode != null) {
            // Node needs to be updated in local database
            updateNode(nodeId, remoteNode);
        } else if (localNode != null && remoteNode == null) {
            // Node doesn't exists anymore on the server
            deleteNode(nodeId);
        }

        // Null means the server answered 404; the caller then stops without descending into
        // children.
        return remoteNode;
    }

    /**
     * Returns a NodeData with only the id (column 0) and version (column 6) filled, or null when
     * the query yields no cursor or no row for this id.
     */
    private NodeData getLocalNode(long nodeId) {
        Cursor cursor = mApplication.getContentResolver().query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);

        NodeData localNode = null;
        // Only the first row is read, since the URI addresses a single node.
        if (cursor != null && cursor.moveToNext()) {
            localNode = new NodeData();
            localNode.setId(cursor.getLong(0));
            localNode.setVersion(cursor.getLong(6));
        }

        if (cursor != null) {
            // Closed whether or not a row was found.
            cursor.close();
        }

        return localNode;
    }

    /**
     * Returns the node, null on HTTP 404, and throws NodeFetchException for an I/O failure
     * (NETWORK_COMMUNICATION_ERROR) or any other unsuccessful status (code parsed from the
     * response); InterruptedException from the HTTP helper propagates.
     */
    private Node getRemoteNode(long nodeId) throws InterruptedException, NodeFetchException {
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.getNode(authToken, nodeId);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!", nodeId));
            throw new NodeFetchException("Server communication error!", nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        Node node = null;
        if (response.isSuccessful()) {
            // Parse result
            node = response.body();
        } else if (response.code() != HttpStatus.NOT_FOUND.value()) {
            // Parse error
            PelladexResponseCode code = PelladexErrorParser.parseNodesQueryError(response);
            Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId, code.getNumber()));
            // The message carries the raw HTTP status, while the exception carries the parsed
            // code.
            throw new NodeFetchException(String.format("API error '%d'!", response.code()), nodeId, code);
        }

        return node;
    }

    /**
     * A one-operation batch; the true flag asks createNodeOperation from FetchTask for an insert,
     * stamped with the current time as version.
     */
    private void insertNode(long nodeId, Node node) throws NodeFetchException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        long version = System.currentTimeMillis();

        operations.add(createNodeOperation(true, node, version));

        // Execute transactions
        try {
            mApplication.getContentResolver().applyBatch(PelladexProviderContract.CONTENT_AUTHORITY, operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!", nodeId));
            throw new NodeFetchException("Database error!", nodeId, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Same as insertNode but passes false, so the existing row is updated instead of inserted.
     */
    private void updateNode(long nodeId, Node node) throws NodeFetchException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        long version = System.currentTimeMillis();

        operations.add(createNodeOperation(false, node, version));

        // Execute transactions
        try {
            mApplication.getContentResolver().applyBatch(PelladexProviderContract.CONTENT_AUTHORITY, operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!", nodeId));
            throw new NodeFetchException("Database error!", nodeId, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }
}
