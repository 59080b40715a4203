/*
 * Runs server-side node changes for rooms, folders and files, one intent at a time, and then
 * brings the local node data and the UI in line with the result. Each action handler reads its
 * extras, builds a request model, sends it synchronously through the REST service taken from the
 * application in onCreate, and handles three outcomes. An IOException becomes a network error
 * broadcast. A non-success HTTP status is turned into a response code by the matching error parser
 * and broadcast. A success starts a NodeSyncService refresh or deletes local rows, and some
 * actions then broadcast a success event. Every broadcast is limited to this app's package.
 */
package eu.symevia.sds.client.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsUtils;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.CopyNodesRequest;
import eu.symevia.sds.rest.model.CreateDownloadShareRequest;
import eu.symevia.sds.rest.model.CreateFolderRequest;
import eu.symevia.sds.rest.model.CreateRoomRequest;
import eu.symevia.sds.rest.model.DeleteNodeRequest;
import eu.symevia.sds.rest.model.DownloadShare;
import eu.symevia.sds.rest.model.MoveNodesRequest;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.UpdateFileRequest;
import eu.symevia.sds.rest.model.UpdateFolderRequest;
import eu.symevia.sds.rest.model.UpdateRoomRequest;
import eu.symevia.sds.rest.parser.ErrorResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

/**
 * As an IntentService it handles queued intents one after another on a single worker thread, so
 * each handler may block on network and database calls without stalling the UI thread.
 */
public class NodeService extends IntentService {

    /**
     * onHandleIntent matches the intent's action against these strings, and any other action
     * throws. Callers must set one of them with setAction.
     */
    public static final String ACTION_CREATE_ROOM = "com.roedlcloud.rdox.action.CREATE_ROOM";
    public static final String ACTION_CREATE_FOLDER = "com.roedlcloud.rdox.action.CREATE_FOLDER";
    public static final String ACTION_UPDATE_ROOM = "com.roedlcloud.rdox.action.UPDATE_ROOM";
    public static final String ACTION_UPDATE_FOLDER = "com.roedlcloud.rdox.action.UPDATE_FOLDER";
    public static final String ACTION_UPDATE_FILE = "com.roedlcloud.rdox.action.UPDATE_FILE";
    public static final String ACTION_COPY_NODES = "com.roedlcloud.rdox.action.COPY_NODES";
    public static final String ACTION_MOVE_NODES = "com.roedlcloud.rdox.action.MOVE_NODES";
    public static final String ACTION_DELETE_NODES = "com.roedlcloud.rdox.action.UPDATE_NODES";
    public static final String ACTION_SHARE_NODE = "com.roedlcloud.rdox.action.SHARE_NODE";

    /**
     * EVENT_FAILED always carries EXTRA_ERROR_CODE. It carries EXTRA_NODE_ID for single-node
     * actions and EXTRA_NODE_IDS for copy, move and delete, so receivers must check which one is
     * present.
     */
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.UPDATE_FAILED";
    public static final String EVENT_FOLDER_CREATED = "com.roedlcloud.rdox.event.FOLDER_CREATED";
    public static final String EVENT_SHARE_CREATED = "com.roedlcloud.rdox.event.SHARE_CREATED";
    public static final String EVENT_NODES_COPIED = "com.roedlcloud.rdox.event.NODES_COPIED";
    public static final String EVENT_NODES_MOVED = "com.roedlcloud.rdox.event.NODES_MOVED";

    /**
     * These keys serve both the incoming request extras and the outgoing event extras.
     * EXTRA_NODE_ID means the parent id for the create actions and the affected node's own id for
     * the update and share actions.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_NODE_IDS = "NODE_IDS";
    public static final String EXTRA_NAME = "NAME";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_TARGET_NODE_ID = "TARGET_NODE_ID";
    public static final String EXTRA_SOURCE_NODE_ID = "SOURCE_NODE_ID";
    public static final String EXTRA_ACCESS_KEY = "ACCESS_KEY";

    private static final String LOG_TAG = NodeService.class.getSimpleName();
    /**
     * Both fields are set in onCreate, which the framework runs before any onHandleIntent, so the
     * handlers can use them without null checks.
     */
    private SdsApplication mApplication;
    private SdsService mService;

    /**
     * IntentService uses this name for its worker thread.
     */
    public NodeService() {
        super(NodeService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast works only if the manifest declares SdsApplication as the application class.
        // Otherwise the service fails here with a ClassCastException.
        this.mApplication = (SdsApplication) this.getApplication();
        this.mService = this.mApplication.getSdsService();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String action = intent.getAction();
        // An intent without an action is rejected at once instead of being dispatched by default.
        if (action == null) throw new IllegalStateException("Action missing!");

        switch (action) {

            case ACTION_CREATE_ROOM:
                this.createRoom(intent);
                break;

            case ACTION_CREATE_FOLDER:
                this.createFolder(intent);
                break;

            case ACTION_UPDATE_ROOM:
                this.updateRoom(intent);
                break;

            case ACTION_UPDATE_FOLDER:
                this.updateFolder(intent);
                break;

            case ACTION_UPDATE_FILE:
                this.updateFile(intent);
                break;

            case ACTION_COPY_NODES:
                this.copyNodes(intent);
                break;

            case ACTION_MOVE_NODES:
                this.moveNodes(intent);
                break;

            case ACTION_DELETE_NODES:
                this.deleteNodes(intent);
                break;

            case ACTION_SHARE_NODE:
                this.shareNode(intent);
                break;

            // An unknown action fails loudly rather than being dropped, which exposes callers that
            // use an action string not listed above.
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }

    private void createRoom(Intent intent) {

        // A missing extra gives 0. The check below treats 0 as "no parent" and leaves parentId
        // unset in the request.
        long parentNodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UserData userData = this.mApplication.getUserData();
        CreateRoomRequest createRoomRequest = new CreateRoomRequest();
        if (parentNodeId != 0) createRoomRequest.parentId = parentNodeId;
        createRoomRequest.name = name;
        // The current user is named as the only room admin, so userData must already be loaded;
        // getId is called on it without a null check.
        createRoomRequest.adminIds = new Long[]{userData.getId()};

        String authToken = this.mApplication.getAuthToken();
        Call<Node> call = this.mService.createRoom(authToken, createRoomRequest);

        Response<Node> response;
        try {
            // Blocking here is acceptable because the worker thread runs one intent at a time. The
            // next queued intent waits until this call returns or throws.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of room '%s'!", name));
            // The failure is reported against the parent id, because that is the only id known
            // before the room exists.
            this.sendErrorBroadcast(parentNodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) { // Unexpected HTTP code

            SdsResponseCode responseCode = ErrorResponseParser.parseRoomCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of room '%s' failed with '%d'!", name, responseCode.getNumber()));

            this.sendErrorBroadcast(parentNodeId, responseCode);

        } else { // Expected HTTP code

            // The response body is ignored. Resyncing the parent's children is what makes the new
            // room show up locally.
            this.executeNodeChildrenSync(parentNodeId);
        }
    }

    private void createFolder(Intent intent) {

        long parentNodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        CreateFolderRequest createFolderRequest = new CreateFolderRequest();
        // Unlike createRoom, parentId is always set here, even when the extra was missing and the
        // value is 0.
        createFolderRequest.parentId = parentNodeId;
        createFolderRequest.name = name;

        String authToken = this.mApplication.getAuthToken();
        Call<Node> call = this.mService.createFolder(authToken, createFolderRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of folder '%s'!", name));
            this.sendErrorBroadcast(parentNodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) { // Unexpected HTTP code

            SdsResponseCode responseCode = ErrorResponseParser.parseFolderCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of folder '%s' failed with '%d'!", name, responseCode.getNumber()));

            this.sendErrorBroadcast(parentNodeId, responseCode);

        } else { // Expected HTTP code

            // startService only queues the sync and returns, so receivers of EVENT_FOLDER_CREATED
            // can get the event before the refreshed children reach the database.
            this.executeNodeChildrenSync(parentNodeId);
            Intent createIntent = new Intent(EVENT_FOLDER_CREATED);
            createIntent.putExtra(EXTRA_NAME, name);
            createIntent.putExtra(EXTRA_NODE_ID, parentNodeId);
            createIntent.setPackage(this.getPackageName());
            this.sendBroadcast(createIntent);
        }
    }

    private void updateRoom(Intent intent) {

        // Here the id is the room being renamed, not its parent. A missing extra sends the request
        // for id 0.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateRoomRequest updateRoomRequest = new UpdateRoomRequest();
        updateRoomRequest.name = name;

        String authToken = this.mApplication.getAuthToken();
        Call<Node> call = this.mService.updateRoom(authToken, nodeId, updateRoomRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at update of room '%s'!", nodeId));
            this.sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) { // Unexpected HTTP code

            SdsResponseCode responseCode = ErrorResponseParser.parseUpdateRoomError(response);
            Log.e(LOG_TAG, String.format("Update of room '%s' failed with '%d'!", nodeId, responseCode.getNumber()));

            this.sendErrorBroadcast(nodeId, responseCode);

        } else { // Expected HTTP code

            // The parent is read from the server's reply because the intent carries only the
            // room's own id. A null parentId becomes 0; for example, a reply with parentId null
            // resyncs the children of 0.
            Node responseNode = response.body();
            this.executeNodeChildrenSync(responseNode.parentId != null ? responseNode.parentId : 0);
        }
    }

    private void updateFolder(Intent intent) {

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateFolderRequest updateFolderRequest = new UpdateFolderRequest();
        updateFolderRequest.name = name;

        String authToken = this.mApplication.getAuthToken();
        Call<Node> call = this.mService.updateFolder(authToken, nodeId, updateFolderRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at renaming of folder '%s'!", nodeId));
            this.sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) { // Unexpected HTTP code

            SdsResponseCode responseCode = ErrorResponseParser.parseUpdateFolderError(response);
            Log.e(LOG_TAG, String.format("Renaming of folder '%s' failed with '%d'!", nodeId, responseCode.getNumber()));

            this.sendErrorBroadcast(nodeId, responseCode);

        } else { // Expected HTTP code

            // As in updateRoom, the parent comes from the response, with null mapped to 0, so the
            // renamed folder's sibling list is refreshed.
            Node responseNode = response.body();
            this.executeNodeChildrenSync(responseNode.parentId != null ? responseNode.parentId : 0);
        }
    }

    private void updateFile(Intent intent) {

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateFileRequest updateFileRequest = new UpdateFileRequest();
        updateFileRequest.name = name;

        String authToken = this.mApplication.getAuthToken();
        Call<Node> call = this.mService.updateFile(authToken, nodeId, updateFileRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at metadata update of file '%s'!", nodeId));
            this.sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) { // Unexpected HTTP code

            SdsResponseCode responseCode = ErrorResponseParser.parseUpdateFileError(response);
            Log.e(LOG_TAG, String.format("Metadata update of file '%s' failed with '%d'!", nodeId, responseCode.getNumber()));

            this.sendErrorBroadcast(nodeId, responseCode);

        } else { // Expected HTTP code

            // Renaming a file refreshes its parent's children, using the same null-to-0 parent
            // rule as the other updates.
            Node responseNode = response.body();
            this.executeNodeChildrenSync(responseNode.parentId != null ? responseNode.parentId : 0);
        }
    }

    private void copyNodes(Intent intent) {

        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        // getLongArrayExtra returns null when the extra is absent, so callers must always supply
        // EXTRA_NODE_IDS for copy, move and delete.
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        CopyNodesRequest copyNodesRequest = new CopyNodesRequest();
        copyNodesRequest.nodeIds = SdsUtils.toLongArray(nodeIds);

        String authToken = this.mApplication.getAuthToken();
        // The target id is passed next to the request body. The ids to copy go in the body as a
        // list.
        Call<Node> call = this.mService.copyNodes(authToken, targetNodeId, copyNodesRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at copy of nodes '%s'!", Arrays.toString(nodeIds)));
            this.sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) { // Unexpected HTTP code

            SdsResponseCode responseCode = ErrorResponseParser.parseNodeCopyError(response);
            Log.e(LOG_TAG, String.format("Copy of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), responseCode.getNumber()));

            this.sendErrorBroadcast(nodeIds, responseCode);

        } else { // Expected HTTP code

            // Only the target folder's children are refreshed after a copy, because the source
            // locations do not change.
            this.executeNodeChildrenSync(targetNodeId);
            // This event carries no extras. Receivers learn only that the copy finished, not which
            // nodes were copied or where.
            Intent copiedIntent = new Intent(EVENT_NODES_COPIED);
            copiedIntent.setPackage(this.getPackageName());
            this.sendBroadcast(copiedIntent);
        }
    }

    private void moveNodes(Intent intent) {

        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        MoveNodesRequest moveNodesRequest = new MoveNodesRequest();
        moveNodesRequest.nodeIds = SdsUtils.toLongArray(nodeIds);

        String authToken = this.mApplication.getAuthToken();
        Call<Node> call = this.mService.moveNodes(authToken, targetNodeId, moveNodesRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at move of nodes '%s'!", Arrays.toString(nodeIds)));
            this.sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) { // Unexpected HTTP code

            SdsResponseCode responseCode = ErrorResponseParser.parseNodeMoveError(response);
            Log.e(LOG_TAG, String.format("Move of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), responseCode.getNumber()));

            this.sendErrorBroadcast(nodeIds, responseCode);

        } else { // Expected HTTP code

            // After a move, each moved node is resynced recursively by its own id rather than by
            // resyncing the target folder. One sync intent is queued per id, so with ids {4, 9}
            // two intents go to NodeSyncService.
            for (long nodeId : nodeIds) {
                this.executeNodeSync(nodeId);
            }
            // This broadcast is sent right after the sync intents are queued, not after they
            // complete.
            Intent movedIntent = new Intent(EVENT_NODES_MOVED);
            movedIntent.setPackage(this.getPackageName());
            this.sendBroadcast(movedIntent);
        }
    }

    private void deleteNodes(Intent intent) {

        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        DeleteNodeRequest deleteNodeRequest = new DeleteNodeRequest();
        deleteNodeRequest.nodeIds = SdsUtils.toLongArray(nodeIds);

        String authToken = this.mApplication.getAuthToken();
        Call<Void> call = this.mService.deleteNodes(authToken, deleteNodeRequest);

        Response<Void> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));
            this.sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) { // Unexpected HTTP code

            SdsResponseCode responseCode = ErrorResponseParser.parseNodeDeletionError(response);
            Log.e(LOG_TAG, String.format("Deletion of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), responseCode.getNumber()));

            this.sendErrorBroadcast(nodeIds, responseCode);

        } else { // Expected HTTP code

            // A successful delete is applied locally at once by removing each node's row through
            // its content URI, rather than by resyncing from the server.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (long nodeId : nodeIds) {
                ContentProviderOperation operation = ContentProviderOperation.newDelete(SdsProviderContract.Nodes.buildUri(nodeId)).build();
                operations.add(operation);
            }

            try {
                // The authority string passed to applyBatch must match the authority of the
                // provider behind SdsProviderContract.Nodes URIs, or the batch cannot reach it.
                this.mApplication.getContentResolver().applyBatch("com.roedlcloud.rdox.data", operations);
            } catch (OperationApplicationException | RemoteException e) {
                Log.e(LOG_TAG, String.format("Database update failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));
                // The server deletion has already succeeded at this point, so this error means
                // only that the local rows may still be present until a later sync removes them.
                this.sendErrorBroadcast(nodeIds, SdsResponseCode.DATABASE_UNKNOWN_ERROR);
            }
        }
    }

    private void shareNode(Intent intent) {

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        // The encryption check reads only the local database, so a node with no local row counts
        // as unencrypted and goes on to the share request.
        boolean isEncrypted = this.isNodeEncrypted(nodeId);
        if (isEncrypted) {
            // Encrypted nodes fail before any network call is made, with a dedicated response code
            // the UI can react to.
            this.sendErrorBroadcast(nodeId, SdsResponseCode.CRYPTO_SHARE_LINK_NOT_SUPPORTED);

        } else {

            CreateDownloadShareRequest createDownloadShareRequest = new CreateDownloadShareRequest();
            createDownloadShareRequest.fileId = nodeId;
            // The share is created silently: the creator is not notified and no mail is sent. The
            // caller receives the access key through the broadcast instead.
            createDownloadShareRequest.notifyCreator = false;
            createDownloadShareRequest.sendMail = false;

            String authToken = this.mApplication.getAuthToken();
            Call<DownloadShare> call = this.mService.createDownloadShare(authToken, createDownloadShareRequest);

            Response<DownloadShare> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call); // Synchronous call!
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("Server communication failed at creation of download share for file '%s'!", nodeId));
                this.sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                return;
            }

            if (!response.isSuccessful()) { // Unexpected HTTP code

                SdsResponseCode responseCode = ErrorResponseParser.parseShareFileError(response);
                Log.e(LOG_TAG, String.format("Creation of download share for file '%s' failed with '%d'!", nodeId, responseCode.getNumber()));

                this.sendErrorBroadcast(nodeId, responseCode);

            } else { // Expected HTTP code

                // The body is used without a null check and is trusted to be present on a
                // successful response.
                DownloadShare downloadShare = response.body();

                Intent createdIntent = new Intent(EVENT_SHARE_CREATED);
                createdIntent.putExtra(EXTRA_NODE_ID, nodeId);
                // Only the access key is passed on. Receivers are responsible for turning it into
                // whatever they show or share.
                createdIntent.putExtra(EXTRA_ACCESS_KEY, downloadShare.accessKey);
                createdIntent.setPackage(this.getPackageName());
                this.sendBroadcast(createdIntent);
            }
        }
    }

    /**
     * Queries the node's row with the basic projection and reads only the first row. The result is
     * false when the cursor is null or empty, which also covers nodes that are not stored locally.
     */
    private boolean isNodeEncrypted(long nodeId) {

        Cursor cursor = this.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(nodeId), SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        boolean encrypted = false;

        if ((cursor != null) && cursor.moveToNext()) {

            // Column 9 of the basic projection holds the encryption flag
            int encryptionId = cursor.getInt(9);
            // Any positive value counts as encrypted, while 0 and negative values do not. For
            // example, a stored 2 gives true and 0 gives false.
            encrypted = encryptionId > 0;
        }

        // The cursor is closed on both the found and not-found paths before returning.
        if (cursor != null) cursor.close();

        return encrypted;
    }

    /**
     * This variant serves actions on a single node and puts the id under EXTRA_NODE_ID.
     */
    private void sendErrorBroadcast(long nodeId, SdsResponseCode responseCode) {
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // The numeric value of the response code is sent, not the enum, so receivers must map the
        // number back themselves.
        intent.putExtra(EXTRA_ERROR_CODE, responseCode.getNumber());
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * This variant serves copy, move and delete and passes the whole id array under
     * EXTRA_NODE_IDS, as received from the caller.
     */
    private void sendErrorBroadcast(long[] nodeIds, SdsResponseCode responseCode) {
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_NODE_IDS, nodeIds);
        intent.putExtra(EXTRA_ERROR_CODE, responseCode.getNumber());
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Queues a recursive sync of one node in NodeSyncService. The action string and the "NODE_ID"
     * and "RECURSIVE" keys must match what that service reads, because they are written here as
     * literals rather than shared constants.
     */
    private void executeNodeSync(long nodeId) {
        Intent nodeSyncIntent = new Intent(this, NodeSyncService.class);
        nodeSyncIntent.setAction("com.roedlcloud.rdox.action.SYNC_NODE");
        nodeSyncIntent.putExtra("NODE_ID", nodeId);
        nodeSyncIntent.putExtra("RECURSIVE", true);
        this.startService(nodeSyncIntent);
    }

    /**
     * Queues a non-recursive refresh of the direct children of the given node. An id of 0 is
     * passed as it is, which is how the update handlers refresh nodes whose parent was null.
     */
    private void executeNodeChildrenSync(long nodeId) {
        Intent childrenSyncIntent = new Intent(this, NodeSyncService.class);
        childrenSyncIntent.setAction("com.roedlcloud.rdox.action.SYNC_CHILDREN");
        childrenSyncIntent.putExtra("NODE_ID", nodeId);
        this.startService(childrenSyncIntent);
    }
}
