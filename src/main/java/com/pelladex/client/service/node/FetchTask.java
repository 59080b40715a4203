/*
 * Common base of the node fetch tasks. It holds the application and its REST service and provides
 * the local database steps they share. deleteNode removes a node row and, for rooms and folders,
 * all descendants by matching their stored parent path. createNodeOperation turns a REST node into
 * one insert or update for a batch. Subclasses implement fetch for a single node id.
 */
package com.pelladex.client.service.node;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.util.DbUtils;
import com.pelladex.client.util.FileUtils;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.Node;

/**
 * Base of the tasks that fetch remote nodes and save them in the local database.
 */
public abstract class FetchTask {

    private static final String LOG_TAG = FetchTask.class.getSimpleName();

    protected PelladexApplication mApplication;
    protected PelladexService mService;

    public FetchTask(PelladexApplication application) {
        mApplication = application;
        mService = mApplication.getPelladexService();
    }

    public abstract void fetch(long nodeId) throws InterruptedException, NodeFetchException;

    /**
     * Deletes the node row and, for a room or folder, every row below it.
     */
    protected void deleteNode(long nodeId) {
        Log.d(LOG_TAG, "Deleting node " + nodeId + ".");
        ContentResolver resolver = mApplication.getContentResolver();

        Cursor cursor = resolver.query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
        // Column 1 of PROJECTION_BASIC is compared with the node type; only rooms and folders have
        // rows below them.
        if (cursor != null && cursor.moveToNext()
                && (PelladexConstants.NodeTypes.ROOM.equals(cursor.getString(1))
                        || PelladexConstants.NodeTypes.FOLDER.equals(cursor.getString(1)))) {
            // Columns 8 and 2 are passed as the node's parent path and name. The pattern therefore
            // covers every depth below the node, not just its direct children.
            resolver.delete(Nodes.CONTENT_URI, Nodes.COLUMN_PARENT_PATH + " LIKE ? ESCAPE '\\'",
                    new String[]{createChildrenPathPattern(cursor.getString(8), cursor.getString(2))});
        }
        if (cursor != null) {
            cursor.close();
        }

        // The node's own row is deleted after its subtree, and this delete also runs when no row
        // was found.
        resolver.delete(Nodes.buildUri(nodeId), null, null);
    }

    /**
     * LIKE pattern matching the parent path of every node below the room or folder with the given
     * parent path and name.
     */
    static String createChildrenPathPattern(String parentPath, String name) {
        // For parent path "/Rooms/" and name "Docs", "/Rooms/Docs/" goes through
        // DbUtils.escapeString and then gets %. The result matches "/Rooms/Docs/" and
        // "/Rooms/Docs/Sub/" but not "/Rooms/Docs2/". The wildcard is added after escaping so it
        // keeps its meaning.
        return DbUtils.escapeString(parentPath + name + "/") + "%";
    }

    /**
     * Insert or update of the node's row with every column the REST node carries. The local
     * columns (download status, thumbnail) are left to their owners.
     */
    static ContentProviderOperation createNodeOperation(boolean insert, Node node, long version) {
        // Element 0 of the result is stored as the name and element 1 as the extension.
        String[] nameAndExtension = FileUtils.getNameAndExtension(node.type, node.name);

        ContentProviderOperation.Builder builder;
        if (insert) {
            // Only an insert sets _ID; an update addresses the existing row through its URI
            // instead.
            builder = ContentProviderOperation.newInsert(Nodes.CONTENT_URI)
                    .withValue(Nodes._ID, node.id);
        } else {
            builder = ContentProviderOperation.newUpdate(Nodes.buildUri(node.id));
        }

        // version is the caller's sync stamp and is stored as the client version, while the
        // server's branchVersion goes to the server version column. A missing parent id is stored
        // as 0. createdBy and updatedBy may be null, and only their display names are kept.
        // Booleans are stored as 1 or 0. node.permissions is read without a null check, so it must
        // be present.
        return builder
                .withValue(Nodes.COLUMN_TYPE, node.type)
                .withValue(Nodes.COLUMN_NAME, nameAndExtension[0])
                .withValue(Nodes.COLUMN_EXTENSION, nameAndExtension[1])
                .withValue(Nodes.COLUMN_SIZE, node.size)
                .withValue(Nodes.COLUMN_CLIENT_VERSION, version)
                .withValue(Nodes.COLUMN_SERVER_VERSION, node.branchVersion)
                .withValue(Nodes.COLUMN_COUNT_CHILDREN, node.cntChildren)
                .withValue(Nodes.COLUMN_PARENT_ID, (node.parentId != null) ? node.parentId : 0L)
                .withValue(Nodes.COLUMN_PARENT_PATH, node.parentPath)
                .withValue(Nodes.COLUMN_HASH, node.hash)
                .withValue(Nodes.COLUMN_CREATED_AT, node.createdAt)
                .withValue(Nodes.COLUMN_CREATED_BY, (node.createdBy != null) ? node.createdBy.displayName : null)
                .withValue(Nodes.COLUMN_CHANGED_AT, node.updatedAt)
                .withValue(Nodes.COLUMN_CHANGED_BY, (node.updatedBy != null) ? node.updatedBy.displayName : null)
                .withValue(Nodes.COLUMN_CLASSIFICATION, node.classification)
                .withValue(Nodes.COLUMN_NOTES, node.notes)
                .withValue(Nodes.COLUMN_COUNT_UPLOAD_SHARES, node.cntUploadShares)
                .withValue(Nodes.COLUMN_COUNT_DOWNLOAD_SHARES, node.cntDownloadShares)
                .withValue(Nodes.COLUMN_IS_ENCRYPTED, node.isEncrypted ? 1 : 0)
                .withValue(Nodes.COLUMN_IS_FAVORITE, node.isFavorite ? 1 : 0)
                .withValue(Nodes.COLUMN_MANAGE, node.permissions.manage ? 1 : 0)
                .withValue(Nodes.COLUMN_READ_NODE, node.permissions.read ? 1 : 0)
                .withValue(Nodes.COLUMN_CREATE_NODE, node.permissions.create ? 1 : 0)
                .withValue(Nodes.COLUMN_CHANGE_NODE, node.permissions.change ? 1 : 0)
                .withValue(Nodes.COLUMN_DELETE_NODE, node.permissions.delete ? 1 : 0)
                .withValue(Nodes.COLUMN_MANAGE_UL_SHARE, node.permissions.manageUploadShare ? 1 : 0)
                .withValue(Nodes.COLUMN_MANAGE_DL_SHARE, node.permissions.manageDownloadShare ? 1 : 0)
                .withValue(Nodes.COLUMN_READ_RECYCLE_BIN, node.permissions.readRecycleBin ? 1 : 0)
                .withValue(Nodes.COLUMN_RESTORE_RECYCLE_BIN, node.permissions.restoreRecycleBin ? 1 : 0)
                .withValue(Nodes.COLUMN_DELETE_RECYCLE_BIN, node.permissions.deleteRecycleBin ? 1 : 0)
                .build();
    }
}
