/*
 * Runs node and child-node syncs requested by intents and reports the outcome by broadcast. As an
 * IntentService it handles one intent at a time on its worker thread, and every intent must carry
 * an action and a node id. FETCH_NODE syncs the node itself through FetchNodeTask and may then
 * descend, FETCH_CHILDREN starts with FetchChildNodesTask, the recursive flag walks on into rooms
 * and folders, and the thumbnail flag asks ThumbnailService for thumbnails of each synced child
 * list. Success broadcasts EVENT_FETCH_COMPLETED for the requested id, a NodeFetchException
 * broadcasts EVENT_FETCH_FAILED, and an interruption broadcasts nothing.
 */
package com.pelladex.client.service.node;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.Node;

import java.util.List;

/**
 * Service that handles node and/ or node children synchronization in a separated thread (see {@link FetchNodeTask} and {@link FetchChildNodesTask}).
 */
public class NodeFetchService extends IntentService {

    private static final String LOG_TAG = NodeFetchService.class.getSimpleName();

    // Actions
    public static final String ACTION_FETCH_NODE = "com.roedlcloud.rdox.action.FETCH_NODE";
    public static final String ACTION_FETCH_CHILDREN = "com.roedlcloud.rdox.action.FETCH_CHILDREN";

    // Extras
    public static final String EXTRA_NODE_ID = "NODE_ID";
    /**
     * When false or absent, only the requested node or its direct children are synced.
     */
    public static final String EXTRA_RECURSIVE = "RECURSIVE";
    /**
     * When true, a thumbnail download is requested for every node whose child list was synced.
     */
    public static final String EXTRA_CREATE_THUMBNAILS = "CREATE_THUMBNAILS";
    /**
     * Holds PelladexResponseCode.getNumber of the failure, not the raw HTTP status.
     */
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    // IDs
    public static final String EVENT_FETCH_FAILED = "com.roedlcloud.rdox.event.NODE_FETCH_FAILED";
    /**
     * Carries only the requested node id.
     */
    public static final String EVENT_FETCH_COMPLETED = "com.roedlcloud.rdox.event.NODE_FETCH_COMPLETED";

    // Members
    private PelladexApplication mApplication;

    public NodeFetchService() {
        // The name labels the IntentService worker thread.
        super(NodeFetchService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (PelladexApplication) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Checked explicitly because getLongExtra below would otherwise silently fall back to 0.
        if (!intent.hasExtra(EXTRA_NODE_ID)) {
            throw new IllegalStateException("Extra 'node_id' must be provided!");
        }

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        boolean recursive = intent.getBooleanExtra(EXTRA_RECURSIVE, false);
        boolean createThumbnails = intent.getBooleanExtra(EXTRA_CREATE_THUMBNAILS, false);

        // An InterruptedException ends the work without any broadcast; a NodeFetchException
        // anywhere in a recursive walk stops the remaining walk.
        try {
            switch (action) {
                case ACTION_FETCH_NODE:
                    Log.d(LOG_TAG, String.format("Started node fetch for '%d'.", nodeId));
                    fetchNode(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed node fetch for '%d'.", nodeId));
                    // Sent only after the whole walk, including any recursion, finished without an
                    // exception.
                    sendCompletedBroadcast(nodeId);
                    break;
                case ACTION_FETCH_CHILDREN:
                    Log.d(LOG_TAG, String.format("Started child nodes fetch for '%d'.", nodeId));
                    fetchChildren(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed child nodes fetch for '%d'.", nodeId));
                    sendCompletedBroadcast(nodeId);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        } catch (InterruptedException ignored) {
        } catch (NodeFetchException e) {
            // The id comes from the exception, so in a recursive walk it can be a descendant
            // rather than the requested node.
            sendErrorBroadcast(e.getNodeId(), e.getCode());
        }
    }

    // TASK HANDLING

    private void fetchNode(long nodeId, boolean recursive, boolean createThumbnails) throws InterruptedException, NodeFetchException {
        Node node = new FetchNodeTask(mApplication).fetchWithResult(nodeId);
        if (node != null) {
            // Descends only into a room the user can read or into any folder; for example, a room
            // with permissions.read false is synced itself but not its children.
            if (recursive &&
                    ((ObjectUtils.equals(node.type, PelladexConstants.NodeTypes.ROOM) && node.permissions.read) ||
                    ObjectUtils.equals(node.type, PelladexConstants.NodeTypes.FOLDER))) {
                fetchChildren(nodeId, true, createThumbnails);
            }
        }
    }

    private void fetchChildren(long nodeId, boolean recursive, boolean createThumbnails) throws InterruptedException, NodeFetchException {
        // Null means the parent no longer exists on the server, so neither thumbnails nor
        // recursion follow.
        List<Node> nodes = new FetchChildNodesTask(mApplication).fetchWithResult(nodeId);

        if (nodes != null) {
            if (createThumbnails) {
                // ThumbnailService adds this id to its running download task or starts a new one,
                // and drops it on a mobile connection when that setting is off.
                executeThumbnailService(nodeId);
            }

            if (recursive) {
                for (Node node : nodes) {
                    if (ObjectUtils.equals(node.type, PelladexConstants.NodeTypes.ROOM) ||
                            ObjectUtils.equals(node.type, PelladexConstants.NodeTypes.FOLDER)) {
                        // Rooms and folders among the children are descended into without the read
                        // check fetchNode applies, one nested call per tree level.
                        fetchChildren(node.id, true, createThumbnails);
                    }
                }
            }
        }
    }

    /**
     * Uses an explicit intent with ACTION_CREATE_FROM_DOWNLOAD, the action ThumbnailService queues
     * for download.
     */
    private void executeThumbnailService(long nodeId) {
        Intent updateThumbnails = new Intent(this, ThumbnailService.class);
        updateThumbnails.setAction(ThumbnailService.ACTION_CREATE_FROM_DOWNLOAD);
        updateThumbnails.putExtra(ThumbnailService.EXTRA_NODE_ID, nodeId);
        startService(updateThumbnails);
    }

    // EVENT BROADCASTING

    private void sendErrorBroadcast(long nodeId, PelladexResponseCode code) {
        Intent errorEvent = new Intent(EVENT_FETCH_FAILED);
        errorEvent.putExtra(EXTRA_NODE_ID, nodeId);
        // Receivers read the failure as this number under EXTRA_ERROR_CODE.
        errorEvent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(errorEvent);
    }

    private void sendCompletedBroadcast(long nodeId) {
        Intent completedEvent = new Intent(EVENT_FETCH_COMPLETED);
        completedEvent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(completedEvent);
    }
}
