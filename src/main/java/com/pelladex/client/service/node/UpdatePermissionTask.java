/*
 * Copies one room's ten permission flags onto the local node rows of the room and of everything
 * reachable under it through folders. update first gathers the ids by querying the parent column
 * recursively. It then builds one update operation per id and applies them all through the content
 * resolver. A provider failure becomes a NodeSyncException that carries the room id and a database
 * error code. Nested rooms are neither updated nor entered, so their subtrees keep their own
 * flags.
 */
package com.pelladex.client.service.node;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.model.RoomData;
import com.pelladex.rest.PelladexResponseCode;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 * Task that writes a room's permission flags to the node rows of the room and of its folders and
 * files. Rooms nested in it keep their own flags.
 */
@SuppressLint("DefaultLocale")
public class UpdatePermissionTask {

    private static final String LOG_TAG = UpdatePermissionTask.class.getSimpleName();

    private PelladexApplication mApplication;

    public UpdatePermissionTask(PelladexApplication application) {
        mApplication = application;
    }

    public void update(RoomData room) throws NodeSyncException {
        Log.d(LOG_TAG, String.format("Updating permissions of room '%d'.", room.getId()));

        // The room's own row is listed first and children are appended after it, so a room with no
        // local children still gets exactly one update.
        List<Long> ids = new ArrayList<>();
        ids.add(room.getId());
        collectChildIds(room.getId(), ids);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (Long id : ids) {
            operations.add(ContentProviderOperation.newUpdate(Nodes.buildUri(id))
                    .withValue(Nodes.COLUMN_MANAGE, room.isManage() ? 1 : 0)
                    .withValue(Nodes.COLUMN_READ_NODE, room.isReadNode() ? 1 : 0)
                    .withValue(Nodes.COLUMN_CREATE_NODE, room.isCreateNode() ? 1 : 0)
                    .withValue(Nodes.COLUMN_CHANGE_NODE, room.isChangeNode() ? 1 : 0)
                    .withValue(Nodes.COLUMN_DELETE_NODE, room.isDeleteNode() ? 1 : 0)
                    .withValue(Nodes.COLUMN_MANAGE_UL_SHARE, room.isManageUlShare() ? 1 : 0)
                    .withValue(Nodes.COLUMN_MANAGE_DL_SHARE, room.isManageDlShare() ? 1 : 0)
                    .withValue(Nodes.COLUMN_READ_RECYCLE_BIN, room.isReadRecycleBin() ? 1 : 0)
                    .withValue(Nodes.COLUMN_RESTORE_RECYCLE_BIN, room.isRestoreRecycleBin() ? 1 : 0)
                    .withValue(Nodes.COLUMN_DELETE_RECYCLE_BIN, room.isDeleteRecycleBin() ? 1 : 0)
                    .build());
        }

        try {
            // All updates go to the provider in a single applyBatch call rather than one call per
            // row.
            mApplication.getContentResolver().applyBatch(PelladexProviderContract.CONTENT_AUTHORITY,
                    operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at permission update of room '%d'!",
                    room.getId()), e);
            // Only the room id and a database error code reach the caller; the cause appears only
            // in the log line above.
            throw new NodeSyncException("Database error!", room.getId(),
                    PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Adds the ids of the local nodes below the parent, not descending into nested rooms.
     */
    private void collectChildIds(long parentId, List<Long> ids) {
        ContentResolver resolver = mApplication.getContentResolver();
        // Matches only the direct children of parentId; deeper levels come from the recursion at
        // the end.
        Cursor cursor = resolver.query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                Nodes.COLUMN_PARENT_ID + "=?", new String[]{Long.toString(parentId)}, null);

        List<Long> folderIds = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            // Column 0 is read as the node id and column 1 as the type, so this depends on the
            // column order of PROJECTION_BASIC.
            String type = cursor.getString(1);
            // A nested room is neither added nor queued for descent, so it and everything under it
            // keep their own flags; files are added without any descent.
            if (!PelladexConstants.NodeTypes.ROOM.equals(type)) {
                ids.add(cursor.getLong(0));
            }
            if (PelladexConstants.NodeTypes.FOLDER.equals(type)) {
                folderIds.add(cursor.getLong(0));
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Folders are walked only after the cursor is closed, so one cursor is open at a time, and
        // recursion depth equals the folder nesting depth.
        for (Long folderId : folderIds) {
            collectChildIds(folderId, ids);
        }
    }
}
