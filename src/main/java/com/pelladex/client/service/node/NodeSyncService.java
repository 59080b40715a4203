/*
 * Keeps the local room table in step with the rooms the server returns, doing the work on a
 * background NodeSyncThread. onStartCommand sends an intent action to startNodeSync or
 * cancelNodeSync, and startNodeSync creates a new thread unless one is still running or the last
 * start was less than five minutes ago. The thread fetches the server's room tree and flattens it,
 * then compares it with the stored rooms. It runs full, incremental or permission tasks per room,
 * deletes rooms the server no longer lists and then refreshes favorites. A failure ends the thread
 * and is announced with an EVENT_SYNC_FAILED broadcast carrying the node id and the numeric error
 * code.
 */
package com.pelladex.client.service.node;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.DbException;
import com.pelladex.client.data.RoomsRepository;
import com.pelladex.client.model.RoomData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.StringUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Background service that mirrors the rooms visible on the server into the local
 * database, then refreshes favorite flags. Only one sync thread runs at a time.
 */
@SuppressLint("DefaultLocale")
public class NodeSyncService extends Service {

    private static final String LOG_TAG = NodeSyncService.class.getSimpleName();

    public static final String ACTION_SYNC = "com.roedlcloud.rdox.action.SYNC";
    public static final String ACTION_CANCEL = "com.roedlcloud.rdox.action.CANCEL";

    public static final String EVENT_SYNC_FAILED = "com.roedlcloud.rdox.event.NODE_SYNC_FAILED";

    public static final String EXTRA_FORCE = "FORCE";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000); a start that is not forced is ignored
     * until this much time has passed since the last recorded start.
     */
    private static final long SYNC_INTERVAL = 5 * 60 * 1000;
    private PelladexApplication mApplication;
    /**
     * The current or last sync thread; null before the first start and after a cancel.
     * startNodeSync reads and replaces it while holding the service's lock.
     */
    private NodeSyncThread mSyncThread;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (PelladexApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        // Read for every action, though only ACTION_SYNC uses it; a missing extra means a normal
        // sync limited by the interval.
        boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);
        switch(action) {
            case ACTION_SYNC:
                startNodeSync(force);
                break;
            case ACTION_CANCEL:
                cancelNodeSync();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed, so a sync only resumes when a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Synchronized so that two start commands can't both see no running thread and start two
     * threads. Example: last start at 1,000,000 ms and now 1,200,000 ms gives 1,300,000 > now, so
     * nothing happens unless force is set. Force skips only the time check, never the
     * running-thread check.
     */
    private synchronized void startNodeSync(boolean force) {
        // Check if sync has already been started in last 5 minutes
        long lastSyncTime = mApplication.getStates().getNodeSyncTime();
        if ((lastSyncTime + SYNC_INTERVAL <= System.currentTimeMillis()) || force) {
            Log.d(LOG_TAG, "Starting node sync.");
            if (mSyncThread == null || mSyncThread.isFinished()) {
                // The start time is stored before the thread runs, so the five-minute window
                // counts from this start whether the sync later succeeds, fails or is canceled.
                mApplication.getStates().setNodeSyncTime(System.currentTimeMillis());
                mSyncThread = new NodeSyncThread();
                mSyncThread.start();
            }
        }
    }

    private void cancelNodeSync() {
        Log.d(LOG_TAG, "Stopping node sync.");
        if (mSyncThread != null && !mSyncThread.isFinished()) {
            // The interrupt takes effect where the sync tasks throw InterruptedException; run then
            // logs the cancel and marks itself finished.
            mSyncThread.interrupt();
            // Dropping the reference lets the next start create a new thread at once, even while
            // the interrupted one is still unwinding.
            mSyncThread = null;
        }
    }

    private void sendErrorBroadcast(long nodeId, PelladexResponseCode errorCode) {
        Intent intent = new Intent(EVENT_SYNC_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // The error code goes out as its number, so receivers compare it against
        // PelladexResponseCode numbers. Node id 0 is used for failures that are not tied to one
        // node.
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(intent);
    }

    private class NodeSyncThread extends Thread {

        private PelladexService mService;
        private RoomsRepository mRoomsRepository;
        /**
         * Volatile because this thread writes it and the service thread reads it in startNodeSync
         * and cancelNodeSync.
         */
        private volatile boolean mIsFinished;

        public NodeSyncThread() {
            super();
            // The service and repository are taken at construction, on the caller's thread, and
            // then used only from run.
            mService = mApplication.getPelladexService();
            mRoomsRepository = new RoomsRepository(mApplication);
            mIsFinished = false;
        }

        public boolean isFinished() {
            return mIsFinished;
        }

        @Override
        public void run() {
            try {
                Log.d(LOG_TAG, "Started node sync.");
                syncNodes();
                refreshFavorites();
                Log.d(LOG_TAG, "Finished node sync.");
            } catch (InterruptedException ex) {
                Log.d(LOG_TAG, "Canceled node sync.");
            } catch (NodeSyncException ex) {
                Log.e(LOG_TAG, String.format("Node sync failed with '%d'.",
                        ex.getCode().getNumber()));
                sendErrorBroadcast(ex.getNodeId(), ex.getCode());
            }
            // Set after the normal path and after both handled failures, so a canceled or failed
            // thread no longer blocks a new start.
            mIsFinished = true;
        }

        private void syncNodes() throws InterruptedException, NodeSyncException {

            // 1. Get all rooms from server sorted by their parent paths
            List<RoomData> serverRooms = getServerRooms();
            // Sorting by nesting depth puts parent rooms before their subrooms, so the per-room
            // passes below handle a parent first.
            sortRoomsByLevel(serverRooms);

            // 2. Get all local rooms
            List<RoomData> localRooms = getLocalRooms();

            // 3. Check if there are read permission changes
            for (RoomData serverRoom: serverRooms) {
                // Linear search by id; with n server rooms and m local rooms, each pass makes up
                // to n*m comparisons.
                RoomData localRoom = null;
                for (RoomData room : localRooms) {
                    if (room.getId() == serverRoom.getId()) {
                        localRoom = room;
                        break;
                    }
                }
                // A room that exists only on the server, or one whose read right changed, gets a
                // full sync from version 0 and has its row written straight away.
                boolean isNewRoom = (localRoom == null);
                // If newly created or changed read permissions execute full sync
                if (isNewRoom || !haveRoomsSameReadPermissions(serverRoom, localRoom)) {
                    executeFullNodeSync(serverRoom);
                    updateLocalRoom(isNewRoom, serverRoom);
                }
            }

            // 4. Remaining changes and permissions
            for (RoomData serverRoom: serverRooms) {
                // localRooms was read before step 3, so rooms inserted there find no match here
                // and are skipped. Rooms handled in step 3 are compared against their stored
                // values from before this sync.
                RoomData localRoom = null;
                for (RoomData room : localRooms) {
                    if (room.getId() == serverRoom.getId()) {
                        localRoom = room;
                        break;
                    }
                }
                if (localRoom != null) {
                    // If version changed execute incremental sync
                    if (!haveRoomsSameVersion(serverRoom, localRoom)) {
                        // Passes the stored version as the start point, so the task fetches only
                        // what changed since then.
                        executeIncrementalNodeSync(serverRoom, localRoom.getServerVersion());
                    }
                    // If other permissions changed update local room
                    if(!haveRoomsSamePermissions(serverRoom, localRoom)) {
                        executePermissionUpdate(serverRoom);
                    }
                    // Written even when nothing differed, so the stored name, parent and path also
                    // follow the server.
                    updateLocalRoom(false, serverRoom);
                }
            }

            //  5. Delete orphaned local rooms
            for (RoomData localRoom: localRooms) {
                RoomData serverRoom = null;
                for (RoomData room : serverRooms) {
                    if (room.getId() == localRoom.getId()) {
                        serverRoom = room;
                        break;
                    }
                }
                // A stored room whose id is not among the server rooms is removed locally.
                if (serverRoom == null) {
                    mRoomsRepository.deleteRoom(localRoom.getId());
                }
            }
        }

        private void refreshFavorites() throws InterruptedException, NodeSyncException {
            // Execute favorites refresh
            executeFavoritesRefresh();
        }

        private List<RoomData> getServerRooms() throws InterruptedException, NodeSyncException {

            String authToken = mApplication.getAuthToken();

            // Perform request
            String filterString = "type:eq:room";
            filterString = HttpUtils.escapeQueryValue(LOG_TAG, filterString);
            // Only nodes of type room are requested; convertServerRooms flattens any nested
            // children.
            Call<NodeList> call = mService.getNodes(authToken, 0L, -1, filterString, null, null);
            Response<NodeList> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Server communication failed at query of rooms!");
                // Node id 0 because the failure concerns the whole room query, not one room.
                throw new NodeSyncException("Server communication error!", 0,
                        PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            // Check response
            if (!response.isSuccessful()) {
                PelladexResponseCode code = PelladexErrorParser.parseNodesQueryError(response);
                Log.e(LOG_TAG, String.format("Query of rooms failed with '%d'!", code.getNumber()));
                // The exception carries the parsed error code; the raw HTTP status goes only into
                // its message.
                throw new NodeSyncException(String.format("API error '%d'!", response.code()), 0,
                        code);
            }

            // Convert rooms
            List<RoomData> rooms = new ArrayList<>();
            convertServerRooms(rooms, response.body().items);
            return rooms;
        }

        /**
         * Depth-first: each node is added before its children, and a null children array ends the
         * recursion. Example: room 1 with child 2, which has child 3, yields [1, 2, 3].
         */
        private void convertServerRooms(List<RoomData> rooms, Node[] nodes) {
            for (Node node : nodes) {
                // Convert the room
                RoomData room = new RoomData();
                room.setId(node.id);
                room.setName(node.name);
                room.setServerVersion(node.branchVersion);
                // A missing parent id is stored as 0.
                room.setParentId((node.parentId != null)? node.parentId : 0);
                room.setParentPath(node.parentPath);
                room.setManage(node.permissions.manage);
                room.setReadNode(node.permissions.read);
                room.setCreateNode(node.permissions.create);
                room.setChangeNode(node.permissions.change);
                room.setDeleteNode(node.permissions.delete);
                room.setManageUlShare(node.permissions.manageUploadShare);
                room.setManageDlShare(node.permissions.manageDownloadShare);
                room.setReadRecycleBin(node.permissions.readRecycleBin);
                room.setRestoreRecycleBin(node.permissions.restoreRecycleBin);
                room.setDeleteRecycleBin(node.permissions.deleteRecycleBin);
                rooms.add(room);

                // Check children folders
                if (node.children != null) {
                    convertServerRooms(rooms, node.children);
                }
            }
        }

        private List<RoomData> getLocalRooms() {
            return mRoomsRepository.getRooms();
        }

        /**
         * A database failure becomes a NodeSyncException carrying this room's id, which ends the
         * sync; run then broadcasts it.
         */
        private void updateLocalRoom(boolean isNewRoom, RoomData room) throws NodeSyncException {
            try {
                if (isNewRoom) {
                    mRoomsRepository.insertRoom(room);
                } else {
                    mRoomsRepository.updateRoom(room);
                }
            } catch (DbException e) {
                Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!",
                        room.getId()));
                throw new NodeSyncException("Database error!", room.getId(),
                        PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
            }
        }

        /**
         * The level is the number of '/' characters in the parent path, so "/a/b/" (3) sorts after
         * "/a/" (2). Collections.sort is stable, so rooms on the same level keep the server's
         * order.
         */
        private void sortRoomsByLevel(List<RoomData> rooms) {
            Collections.sort(rooms, new Comparator<RoomData>() {
                @Override
                public int compare(RoomData room1, RoomData room2) {
                    final String room1ParentPath = room1.getParentPath();
                    final String room2ParentPath = room2.getParentPath();

                    int room1Level = StringUtils.count(room1ParentPath, '/');
                    int room2Level = StringUtils.count(room2ParentPath, '/');

                    return (room1Level == room2Level)? 0 : ((room1Level < room2Level)? -1 : 1);
                }
            });
        }

        private boolean haveRoomsSameVersion(RoomData room1, RoomData room2) {
            return (room1.getServerVersion() == room2.getServerVersion());
        }

        /**
         * Compares all ten flags that convertServerRooms copies, so a change in any one of them
         * triggers a permission update.
         */
        private boolean haveRoomsSamePermissions(RoomData room1, RoomData room2) {
            return (room1.isManage() == room2.isManage() &&
                    room1.isReadNode() == room2.isReadNode() &&
                    room1.isCreateNode() == room2.isCreateNode() &&
                    room1.isChangeNode() == room2.isChangeNode() &&
                    room1.isDeleteNode() == room2.isDeleteNode() &&
                    room1.isManageUlShare() == room2.isManageUlShare() &&
                    room1.isManageDlShare() == room2.isManageDlShare() &&
                    room1.isReadRecycleBin() == room2.isReadRecycleBin() &&
                    room1.isRestoreRecycleBin() == room2.isRestoreRecycleBin() &&
                    room1.isDeleteRecycleBin() == room2.isDeleteRecycleBin());
        }

        /**
         * Only the read flag decides whether a room needs a full sync.
         */
        private boolean haveRoomsSameReadPermissions(RoomData room1, RoomData room2) {
            return (room1.isReadNode() == room2.isReadNode());
        }

        private void executeFullNodeSync(RoomData room) throws InterruptedException, NodeSyncException {
            SyncFullTask syncTask = new SyncFullTask(mApplication);
            // Start version 0 means the whole room is fetched.
            syncTask.sync(room, 0);
        }

        private void executeIncrementalNodeSync(RoomData room, long startVersion)
                throws InterruptedException, NodeSyncException {
            SyncIncrementalTask syncTask = new SyncIncrementalTask(mApplication);
            syncTask.sync(room, startVersion);
        }

        private void executePermissionUpdate(RoomData room) throws NodeSyncException {
            UpdatePermissionTask permTask = new UpdatePermissionTask(mApplication);
            permTask.update(room);
        }

        private void executeFavoritesRefresh() throws InterruptedException, NodeSyncException {
            RefreshFavoritesTask refreshTask = new RefreshFavoritesTask(mApplication);
            refreshTask.refresh();
        }
    }
}
