/*
 * Performs changes to nodes on the server: creating rooms and folders, renaming rooms, folders and
 * files, creating download shares, setting favorites, and copying, moving or deleting nodes.
 * onHandleIntent picks one handler by the intent action. Each handler reads its extras, sends a
 * call with the application's auth token through HttpUtils.executeHttpRequest, and then reacts to
 * the outcome. Network failures and unsuccessful responses become an EVENT_FAILED broadcast with a
 * numeric response code, while an interrupted call returns without any report. On success, most
 * handlers start NodeFetchService to refresh local data. Delete instead removes rows through the
 * content provider, and share, copy and move also broadcast EVENT_SUCCESS.
 */
package com.pelladex.client.service.node;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.model.UserData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.TypeUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.CopyNodesRequest;
import com.pelladex.rest.model.CreateDownloadShareRequest;
import com.pelladex.rest.model.CreateFolderRequest;
import com.pelladex.rest.model.CreateRoomRequest;
import com.pelladex.rest.model.DeleteNodeRequest;
import com.pelladex.rest.model.DownloadShare;
import com.pelladex.rest.model.MoveNodesRequest;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.UpdateFileRequest;
import com.pelladex.rest.model.UpdateFolderRequest;
import com.pelladex.rest.model.UpdateRoomRequest;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

/**
 * As an IntentService it queues incoming intents and handles them one after another on a single
 * worker thread. Handlers therefore never run concurrently, and each one may block on its HTTP
 * call without stalling the caller.
 */
public class NodeService extends IntentService {

    private static final String LOG_TAG = NodeService.class.getSimpleName();

    /**
     * Intent actions accepted by onHandleIntent. They are matched in a string switch, so two of
     * these constants with equal values would fail to compile as duplicate case labels.
     */
    public static final String ACTION_CREATE_ROOM = "com.roedlcloud.rdox.action.CREATE_ROOM";
    public static final String ACTION_CREATE_FOLDER = "com.roedlcloud.rdox.action.CREATE_FOLDER";
    public static final String ACTION_UPDATE_ROOM = "com.roedlcloud.rdox.action.UPDATE_ROOM";
    public static final String ACTION_UPDATE_FOLDER = "com.roedlcloud.rdox.action.UPDATE_FOLDER";
    public static final String ACTION_UPDATE_FILE = "com.roedlcloud.rdox.action.UPDATE_FILE";
    public static final String ACTION_SHARE_NODE = "com.roedlcloud.rdox.action.SHARE_NODE";
    public static final String ACTION_MARK_FAVORITE = "com.roedlcloud.rdox.action.MARK_FAVORITE";
    public static final String ACTION_COPY_NODES = "com.roedlcloud.rdox.action.COPY_NODES";
    public static final String ACTION_MOVE_NODES = "com.roedlcloud.rdox.action.MOVE_NODES";
    public static final String ACTION_DELETE_NODES = "com.roedlcloud.rdox.action.UPDATE_NODES";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts. EXTRA_ACTION,
     * EXTRA_ACCESS_KEY and EXTRA_ERROR_CODE are only written onto broadcasts, never read from
     * incoming intents.
     */
    public static final String EXTRA_ACTION = "ACTION";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_NODE_IDS = "NODE_IDS";
    public static final String EXTRA_NAME = "NAME";
    public static final String EXTRA_TARGET_NODE_ID = "TARGET_NODE_ID";
    public static final String EXTRA_FAVORITE = "FAVORITE";
    public static final String EXTRA_ACCESS_KEY = "ACCESS_KEY";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * EVENT_FAILED is sent from every error path except interruption. EVENT_SUCCESS is sent only
     * by share, copy and move, so receivers of other actions learn of success only through the
     * refreshed data.
     */
    public static final String EVENT_SUCCESS = "com.roedlcloud.rdox.event.NODE_SUCCESS";
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.NODE_FAILED";

    /**
     * Both fields are set in onCreate, which the framework runs before any onHandleIntent, so
     * handlers can use them without null checks.
     */
    private PelladexApplication mApplication;
    private PelladexService mService;

    /**
     * IntentService uses this name for its worker thread.
     */
    public NodeService() {
        super(NodeService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast requires the manifest's application class to be PelladexApplication; any other
        // application class fails here with a ClassCastException.
        mApplication = (PelladexApplication) getApplication();
        mService = mApplication.getPelladexService();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // An intent without an action is rejected by throwing instead of being ignored silently.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        switch (action) {
            case ACTION_CREATE_ROOM:
                createRoom(intent);
                break;

            case ACTION_CREATE_FOLDER:
                createFolder(intent);
                break;

            case ACTION_UPDATE_ROOM:
                updateRoom(intent);
                break;

            case ACTION_UPDATE_FOLDER:
                updateFolder(intent);
                break;

            case ACTION_UPDATE_FILE:
                updateFile(intent);
                break;

            case ACTION_SHARE_NODE:
                shareNode(intent);
                break;

            case ACTION_MARK_FAVORITE:
                markFavorite(intent);
                break;

            case ACTION_COPY_NODES:
                copyNodes(intent);
                break;

            case ACTION_MOVE_NODES:
                moveNodes(intent);
                break;

            case ACTION_DELETE_NODES:
                deleteNodes(intent);
                break;

            // Unknown actions also throw, so every accepted action needs both a constant and a
            // case here.
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }

    private void createRoom(Intent intent) {
        // A missing extra reads as 0, which this method treats as having no parent room.
        long parentId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UserData userData = mApplication.getUserData();

        CreateRoomRequest createRoomRequest = new CreateRoomRequest();
        // With parentId 0 the request's parentId is never assigned and stays at its default. Any
        // other value is sent as the parent.
        if (parentId != 0) {
            createRoomRequest.parentId = parentId;
        }
        createRoomRequest.name = name;
        // The creating user, read from the application's UserData, becomes the only admin id on
        // the new room.
        createRoomRequest.adminIds = new Long[] {userData.getId()};

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.createRoom(authToken, createRoomRequest);

        Response<Node> response;
        // Interruption ends the handler without broadcasting anything, so no listener hears about
        // this request.
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of room '%s'!", name));
            sendErrorBroadcast(ACTION_CREATE_ROOM, parentId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            // Error bodies are mapped by a parser specific to room creation. The other handlers
            // use their own parser variants the same way.
            PelladexResponseCode responseCode = PelladexErrorParser.parseRoomCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of room '%s' failed with '%d'!",
                    name, responseCode.getNumber()));
            sendErrorBroadcast(ACTION_CREATE_ROOM, parentId, responseCode);
            return;
        }

        // Refreshes the parent's child list so the new room shows up. For a top-level room the
        // value 0 is passed through unchanged.
        executeNodeChildrenFetch(parentId);
    }

    private void createFolder(Intent intent) {
        long parentId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        CreateFolderRequest createFolderRequest = new CreateFolderRequest();
        // Unlike createRoom, the parent id is always assigned here, including 0 when the extra is
        // absent.
        createFolderRequest.parentId = parentId;
        createFolderRequest.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.createFolder(authToken, createFolderRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of folder '%s'!", name));
            sendErrorBroadcast(ACTION_CREATE_FOLDER, parentId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            PelladexResponseCode responseCode = PelladexErrorParser.parseFolderCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of folder '%s' failed with '%d'!",
                    name, responseCode.getNumber()));
            sendErrorBroadcast(ACTION_CREATE_FOLDER, parentId, responseCode);
            return;
        }

        executeNodeChildrenFetch(parentId);
    }

    private void updateRoom(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateRoomRequest updateRoomRequest = new UpdateRoomRequest();
        updateRoomRequest.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateRoom(authToken, nodeId, updateRoomRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            // The log and broadcast identify the room by its node id, because only the new name
            // was sent.
            Log.e(LOG_TAG, String.format("Server communication failed at update of room '%s'!", nodeId));
            sendErrorBroadcast(ACTION_UPDATE_ROOM, nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            PelladexResponseCode responseCode = PelladexErrorParser.parseUpdateRoomError(response);
            Log.e(LOG_TAG, String.format("Update of room '%s' failed with '%d'!",
                    nodeId, responseCode.getNumber()));
            sendErrorBroadcast(ACTION_UPDATE_ROOM, nodeId, responseCode);
            return;
        }

        // The parent to refresh comes from the server's response body, not from the intent,
        // because the intent carries only the renamed node's id.
        Node roomNode = response.body();
        // A null parentId maps to 0, the same value createRoom uses for top level. For example, a
        // renamed top-level room with parentId null refreshes the children of 0.
        executeNodeChildrenFetch(roomNode.parentId != null ? roomNode.parentId : 0);
    }

    private void updateFolder(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateFolderRequest updateFolderRequest = new UpdateFolderRequest();
        updateFolderRequest.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateFolder(authToken, nodeId, updateFolderRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at renaming of folder '%s'!", nodeId));
            sendErrorBroadcast(ACTION_UPDATE_FOLDER, nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            PelladexResponseCode responseCode = PelladexErrorParser.parseUpdateFolderError(response);
            Log.e(LOG_TAG, String.format("Renaming of folder '%s' failed with '%d'!",
                    nodeId, responseCode.getNumber()));
            sendErrorBroadcast(ACTION_UPDATE_FOLDER, nodeId, responseCode);
            return;
        }

        Node folderNode = response.body();
        // Same parent lookup as updateRoom: the response's parentId, or 0 when it is null.
        executeNodeChildrenFetch(folderNode.parentId != null ? folderNode.parentId : 0);
    }

    private void updateFile(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateFileRequest updateFileRequest = new UpdateFileRequest();
        updateFileRequest.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateFile(authToken, nodeId, updateFileRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at metadata update of file '%s'!", nodeId));
            sendErrorBroadcast(ACTION_UPDATE_FILE, nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            PelladexResponseCode responseCode = PelladexErrorParser.parseUpdateFileError(response);
            Log.e(LOG_TAG, String.format("Metadata update of file '%s' failed with '%d'!",
                    nodeId, responseCode.getNumber()));
            sendErrorBroadcast(ACTION_UPDATE_FILE, nodeId, responseCode);
            return;
        }

        Node fileNode = response.body();
        // File renames refresh the containing folder's children, again from the response's
        // parentId, falling back to 0.
        executeNodeChildrenFetch(fileNode.parentId != null ? fileNode.parentId : 0);
    }

    private void shareNode(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        // This check uses only the local database before any network call. A node that is not
        // stored locally counts as not encrypted and proceeds to the server.
        if (isNodeEncrypted(nodeId)) {
            sendErrorBroadcast(ACTION_SHARE_NODE, nodeId,
                    PelladexResponseCode.CRYPTO_SHARE_LINK_NOT_SUPPORTED);
            return;
        }

        CreateDownloadShareRequest createDownloadShareRequest = new CreateDownloadShareRequest();
        createDownloadShareRequest.nodeId = nodeId;
        // The share is created without notifying the creator and without sending mail. The caller
        // receives the access key only through the success broadcast.
        createDownloadShareRequest.notifyCreator = false;
        createDownloadShareRequest.sendMail = false;

        String authToken = mApplication.getAuthToken();
        Call<DownloadShare> call = mService.createDownloadShare(authToken, createDownloadShareRequest);

        Response<DownloadShare> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of download share for file '%s'!", nodeId));
            sendErrorBroadcast(ACTION_SHARE_NODE, nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            PelladexResponseCode responseCode = PelladexErrorParser.parseShareFileError(response);
            Log.e(LOG_TAG, String.format("Creation of download share for file '%s' failed with '%d'!",
                    nodeId, responseCode.getNumber()));
            sendErrorBroadcast(ACTION_SHARE_NODE, nodeId, responseCode);
            return;
        }

        DownloadShare downloadShare = response.body();

        Intent successIntent = new Intent(EVENT_SUCCESS);
        successIntent.putExtra(EXTRA_ACTION, ACTION_SHARE_NODE);
        successIntent.putExtra(EXTRA_NODE_ID, nodeId);
        // The access key from the created share is the only share data passed on. No node refresh
        // follows, because the node itself is unchanged.
        successIntent.putExtra(EXTRA_ACCESS_KEY, downloadShare.accessKey);
        // Restricting the broadcast to this app's package keeps the access key from reaching
        // receivers in other apps.
        successIntent.setPackage(getPackageName());
        sendBroadcast(successIntent);
    }

    private void markFavorite(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        // A missing extra reads as false, so the request becomes an unmark.
        boolean isFavorite = intent.getBooleanExtra(EXTRA_FAVORITE, false);

        String authToken = mApplication.getAuthToken();
        Call<Void> call;
        // Marking and unmarking are separate server calls, chosen by the flag. Both return no
        // body.
        if (isFavorite) {
            call = mService.markFavorite(authToken, nodeId);
        } else {
            call = mService.unmarkFavorite(authToken, nodeId);
        }

        Response<Void> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at marking favorite '%s'!", nodeId));
            sendErrorBroadcast(ACTION_MARK_FAVORITE, nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // HTTP 400 responses are not treated as errors
        if (!response.isSuccessful() && response.code() != HttpStatus.BAD_REQUEST.value()) {
            // Only non-400 failures reach the favorite-specific parser and the error broadcast.
            PelladexResponseCode responseCode = PelladexErrorParser.parseMarkFavoriteError(response);
            Log.e(LOG_TAG, String.format("Marking favorite '%s' failed with '%d'!",
                    nodeId, responseCode.getNumber()));
            sendErrorBroadcast(ACTION_MARK_FAVORITE, nodeId, responseCode);
            return;
        }

        // Reached on success and also on HTTP 400. The node is refetched recursively so its local
        // favorite state matches the server.
        executeNodeFetch(nodeId);
    }

    private void copyNodes(Intent intent) {
        // The copy target is read from EXTRA_TARGET_NODE_ID, not EXTRA_NODE_ID, and defaults to 0.
        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        CopyNodesRequest copyNodesRequest = new CopyNodesRequest();
        // The primitive long[] from the intent is converted by TypeUtils.toLongArray into the form
        // the request's nodeIds field holds.
        copyNodesRequest.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.copyNodes(authToken, targetNodeId, copyNodesRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            // Arrays.toString renders the ids for the log, for example [3, 7].
            Log.e(LOG_TAG, String.format("Server communication failed at copy of nodes '%s'!", Arrays.toString(nodeIds)));
            // Multi-node actions report failures through the long[] overload, so receivers read
            // EXTRA_NODE_IDS instead of EXTRA_NODE_ID.
            sendErrorBroadcast(ACTION_COPY_NODES, nodeIds, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            PelladexResponseCode responseCode = PelladexErrorParser.parseNodeCopyError(response);
            Log.e(LOG_TAG, String.format("Copy of the nodes '%s' failed with '%d'!",
                    Arrays.toString(nodeIds), responseCode.getNumber()));
            sendErrorBroadcast(ACTION_COPY_NODES, nodeIds, responseCode);
            return;
        }

        // Copies appear under the target, so the target's children are refetched. startService
        // only queues that fetch, so the success broadcast below goes out before the refresh
        // finishes.
        executeNodeChildrenFetch(targetNodeId);

        Intent successIntent = new Intent(EVENT_SUCCESS);
        successIntent.putExtra(EXTRA_ACTION, ACTION_COPY_NODES);
        sendBroadcast(successIntent);
    }

    private void moveNodes(Intent intent) {
        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        MoveNodesRequest moveNodesRequest = new MoveNodesRequest();
        moveNodesRequest.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.moveNodes(authToken, targetNodeId, moveNodesRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at move of nodes '%s'!", Arrays.toString(nodeIds)));
            sendErrorBroadcast(ACTION_MOVE_NODES, nodeIds, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            PelladexResponseCode responseCode = PelladexErrorParser.parseNodeMoveError(response);
            Log.e(LOG_TAG, String.format("Move of the nodes '%s' failed with '%d'!",
                    Arrays.toString(nodeIds), responseCode.getNumber()));
            sendErrorBroadcast(ACTION_MOVE_NODES, nodeIds, responseCode);
            return;
        }

        // After a move, each moved node is refetched on its own with a recursive fetch, rather
        // than the target's child list. For ids [3, 7] this queues two fetch intents.
        for (long nodeId : nodeIds) {
            executeNodeFetch(nodeId);
        }

        Intent successIntent = new Intent(EVENT_SUCCESS);
        successIntent.putExtra(EXTRA_ACTION, ACTION_MOVE_NODES);
        // Like copyNodes, this broadcast is not package-restricted and carries only the action.
        sendBroadcast(successIntent);
    }

    private void deleteNodes(Intent intent) {
        // Deletion needs no target id; the same id list goes to the server and then to the local
        // delete batch.
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        DeleteNodeRequest deleteNodeRequest = new DeleteNodeRequest();
        deleteNodeRequest.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Void> call = mService.deleteNodes(authToken, deleteNodeRequest);

        Response<Void> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));
            sendErrorBroadcast(ACTION_DELETE_NODES, nodeIds, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            PelladexResponseCode responseCode = PelladexErrorParser.parseNodeDeletionError(response);
            Log.e(LOG_TAG, String.format("Deletion of the nodes '%s' failed with '%d'!",
                    Arrays.toString(nodeIds), responseCode.getNumber()));
            sendErrorBroadcast(ACTION_DELETE_NODES, nodeIds, responseCode);
            return;
        }

        // Once the server has accepted the deletion, the matching local rows are removed directly
        // instead of refetching. For ids [3, 7] this builds two delete operations, on
        // Nodes.buildUri(3) and Nodes.buildUri(7).
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (long nodeId : nodeIds) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(PelladexProviderContract.Nodes.buildUri(nodeId))
                    .build();

            operations.add(operation);
        }

        try {
            // All deletes are submitted in one applyBatch call under the contract's authority.
            mApplication.getContentResolver().applyBatch(PelladexProviderContract.CONTENT_AUTHORITY,
                    operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            // A failure here is reported as DATABASE_UNKNOWN_ERROR even though the server call has
            // already succeeded. No success broadcast is sent on either path.
            Log.e(LOG_TAG, String.format("Database update failed at deletion of nodes '%s'!",
                    Arrays.toString(nodeIds)));
            sendErrorBroadcast(ACTION_DELETE_NODES, nodeIds,
                    PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Looks up the node's row through the content resolver with the basic projection. It returns
     * false when the query yields no cursor or no row.
     */
    private boolean isNodeEncrypted(long nodeId) {
        Uri nodeUri = PelladexProviderContract.Nodes.buildUri(nodeId);

        Cursor cursor = getContentResolver().query(nodeUri,
                PelladexProviderContract.Nodes.PROJECTION_BASIC,
                null, null, null);

        boolean isEncrypted = false;

        // On a fresh cursor, moveToNext moves to the first row, so only that row is read. The flag
        // counts as set for any positive value.
        if (cursor != null && cursor.moveToNext()) {
            // column 9 of the basic projection holds the encryption flag
            isEncrypted = cursor.getInt(9) > 0;
        }

        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }

        return isEncrypted;
    }

    /**
     * The two overloads differ only in which key they use for the ids. Single-node actions put
     * EXTRA_NODE_ID, and copy, move and delete put EXTRA_NODE_IDS, so a receiver must read the key
     * that matches EXTRA_ACTION.
     */
    private void sendErrorBroadcast(String action, long nodeId, PelladexResponseCode responseCode) {
        Intent errorIntent = new Intent(EVENT_FAILED);
        errorIntent.putExtra(EXTRA_ACTION, action);
        errorIntent.putExtra(EXTRA_NODE_ID, nodeId);
        // The response code travels as its getNumber() value, not as the enum object.
        errorIntent.putExtra(EXTRA_ERROR_CODE, responseCode.getNumber());
        sendBroadcast(errorIntent);
    }

    private void sendErrorBroadcast(String action, long[] nodeIds, PelladexResponseCode responseCode) {
        Intent errorIntent = new Intent(EVENT_FAILED);
        errorIntent.putExtra(EXTRA_ACTION, action);
        errorIntent.putExtra(EXTRA_NODE_IDS, nodeIds);
        errorIntent.putExtra(EXTRA_ERROR_CODE, responseCode.getNumber());
        sendBroadcast(errorIntent);
    }

    /**
     * The action and extra keys are NodeFetchService's own constants, so the compiler checks them
     * against the receiving service.
     */
    private void executeNodeFetch(long nodeId) {
        // An explicit component intent, so only NodeFetchService handles it. The action and extras
        // go to that service's own queue.
        Intent updateIntent = new Intent(this, NodeFetchService.class);
        updateIntent.setAction(NodeFetchService.ACTION_FETCH_NODE);
        updateIntent.putExtra(NodeFetchService.EXTRA_NODE_ID, nodeId);
        // Unlike the children fetch below, single-node fetches always set the recursive flag.
        updateIntent.putExtra(NodeFetchService.EXTRA_RECURSIVE, true);
        startService(updateIntent);
    }

    /**
     * Refreshes the child list of parentId, which is 0 for top-level callers. Callers pass the
     * parent's id, not the id of the changed node.
     */
    private void executeNodeChildrenFetch(long parentId) {
        Intent updateIntent = new Intent(this, NodeFetchService.class);
        updateIntent.setAction(NodeFetchService.ACTION_FETCH_CHILDREN);
        updateIntent.putExtra(NodeFetchService.EXTRA_NODE_ID, parentId);
        startService(updateIntent);
    }
}
