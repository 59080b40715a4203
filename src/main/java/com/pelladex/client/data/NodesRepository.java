/*
 * Looks up node rows through the app's content provider and turns them into NodeData objects. Each
 * lookup builds a selection that uses "= ?" for a non-null key and "IS NULL" for a null one,
 * queries one URI with a fixed projection, reads only the columns it needs by position, and closes
 * the cursor before returning. A missing row or a null cursor gives a default result: -1, null, 0
 * or an empty list. The two mapping helpers share the node column positions, and the permission
 * variant adds the permission flags from the same row.
 */
package com.pelladex.client.data;

import android.content.Context;
import android.database.Cursor;

import com.pelladex.client.model.NodeData;
import com.pelladex.client.model.NodePermissionData;

import java.util.ArrayList;
import java.util.List;

public class NodesRepository {

    /**
     * Used only to reach the ContentResolver, and kept for the repository's whole lifetime.
     */
    private Context mContext;

    public NodesRepository(Context context) {
        mContext = context;
    }

    /**
     * Reads column 0 of PROJECTION_BASIC from the first matching row as the node id, and returns
     * -1 when nothing matches.
     */
    public long getNodeId(String parentPath, String name, String extension) {
        // Arguments must follow the order of the "?" placeholders (parent path, name, extension),
        // and a null key adds none. For example, ("/a", null, "txt") gives "parent_path = ? AND
        // name IS NULL AND extension = ?" with args ["/a", "txt"].
        List<String> selectionArgs = new ArrayList<>();

        String parentPathSelection;
        if (parentPath != null) {
            parentPathSelection = " = ?";
            selectionArgs.add(parentPath);
        } else {
            // IS NULL is needed because "= NULL" never matches a row in SQL, so a null key could
            // never be found with a placeholder.
            parentPathSelection = " IS NULL";
        }

        String nameSelection;
        if (name != null) {
            nameSelection = " = ?";
            selectionArgs.add(name);
        } else {
            nameSelection = " IS NULL";
        }

        String extensionSelection;
        if (extension != null) {
            extensionSelection = " = ?";
            selectionArgs.add(extension);
        } else {
            extensionSelection = " IS NULL";
        }

        Cursor cursor = mContext.getContentResolver().query(
                PelladexProviderContract.Nodes.CONTENT_URI,
                PelladexProviderContract.Nodes.PROJECTION_BASIC,
                "parent_path" + parentPathSelection
                        + " AND name" + nameSelection
                        + " AND extension" + extensionSelection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null,
                null);

        long id = -1;
        // Only the first row is read, so if several rows match the same key, the rest are ignored.
        if (cursor != null && cursor.moveToNext()) {
            id = cursor.getLong(0);
        }

        // The cursor is closed on both the found and not-found paths before returning.
        if (cursor != null) cursor.close();
        return id;
    }

    /**
     * Uses the same three-key selection as getNodeId but asks for PROJECTION_ALL, so
     * createNodeFromCursor can read every mapped column.
     */
    public NodeData getNode(String parentPath, String name, String extension) {
        List<String> selectionArgs = new ArrayList<>();

        String parentPathSelection;
        if (parentPath != null) {
            parentPathSelection = " = ?";
            selectionArgs.add(parentPath);
        } else {
            parentPathSelection = " IS NULL";
        }

        String nameSelection;
        if (name != null) {
            nameSelection = " = ?";
            selectionArgs.add(name);
        } else {
            nameSelection = " IS NULL";
        }

        String extensionSelection;
        if (extension != null) {
            extensionSelection = " = ?";
            selectionArgs.add(extension);
        } else {
            extensionSelection = " IS NULL";
        }

        Cursor cursor = mContext.getContentResolver().query(
                PelladexProviderContract.Nodes.CONTENT_URI,
                PelladexProviderContract.Nodes.PROJECTION_ALL,
                "parent_path" + parentPathSelection
                        + " AND name" + nameSelection
                        + " AND extension" + extensionSelection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null,
                null);

        NodeData node = null;
        if (cursor != null && cursor.moveToNext()) {
            node = createNodeFromCursor(cursor);
        }

        if (cursor != null) cursor.close();
        return node;
    }

    /**
     * Queries the single download item URI for this node id and reads the int in projected column
     * 2. It returns 0 when there is no row or no cursor.
     */
    public int getNodeDownloadStatus(long nodeId) {
        Cursor cursor = mContext.getContentResolver().query(
                PelladexProviderContract.Downloads.buildUri(nodeId),
                PelladexProviderContract.Downloads.PROJECTION_ALL,
                null,
                null,
                null);

        int nodeStatus = 0;
        if (cursor != null && cursor.moveToNext()) {
            nodeStatus = cursor.getInt(2);
        }

        if (cursor != null) cursor.close();
        return nodeStatus;
    }

    /**
     * Returns null when the node has no row.
     */
    public NodeData getNodeWithNodePermission(long nodeId) {
        // Goes through the node item URI with PROJECTION_PERMISSION, so the id is taken from the
        // URI path and no selection is passed.
        Cursor cursor = mContext.getContentResolver().query(
                PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_PERMISSION,
                null,
                null,
                null);

        NodeData node = null;
        if (cursor != null && cursor.moveToNext()) {
            node = createNodeWithNodePermissionFromCursor(cursor);
        }

        if (cursor != null) cursor.close();

        return node;
    }

    /**
     * Returns an empty list when there are no children or no cursor.
     */
    public List<NodeData> getChildNodesWithNodePermissions(long parentNodeId) {
        // The parent id is passed as a string argument. With no sort order given, children come
        // back in whatever order the provider returns.
        Cursor cursor = mContext.getContentResolver().query(
                PelladexProviderContract.Nodes.CONTENT_URI,
                PelladexProviderContract.Nodes.PROJECTION_PERMISSION,
                "parent_id = ?",
                new String[] { Long.toString(parentNodeId) },
                null);

        List<NodeData> nodes = new ArrayList<>();
        // The null check sits in the loop condition, so a null cursor simply yields the empty
        // list.
        while (cursor != null && cursor.moveToNext()) {
            nodes.add(createNodeWithNodePermissionFromCursor(cursor));
        }

        if (cursor != null) cursor.close();

        return nodes;
    }

    /**
     * Reads PROJECTION_ALL by fixed position. Columns 5, 7 and 15 to 18 are not read, so
     * reordering the projection silently shifts every field here.
     */
    private NodeData createNodeFromCursor(Cursor cursor) {
        NodeData node = new NodeData();
        node.setId(cursor.getLong(0));
        node.setType(cursor.getString(1));
        node.setName(cursor.getString(2));
        node.setExtension(cursor.getString(3));
        node.setSize(cursor.getLong(4));
        node.setVersion(cursor.getLong(6));
        node.setParentId(cursor.getLong(8));
        node.setParentPath(cursor.getString(9));
        node.setHash(cursor.getString(10));
        node.setCreatedAt(cursor.getString(11));
        node.setCreatedBy(cursor.getString(12));
        node.setChangedAt(cursor.getString(13));
        node.setChangedBy(cursor.getString(14));
        // Any positive stored int counts as encrypted, for example 1 gives true and 0 gives false.
        node.setEncrypted(cursor.getInt(19) > 0);
        return node;
    }

    /**
     * Node columns are read at the same positions as in createNodeFromCursor, which
     * PROJECTION_PERMISSION keeps. Permission flags sit at 21 to 25.
     */
    private NodeData createNodeWithNodePermissionFromCursor(Cursor cursor) {
        NodeData node = new NodeData();
        node.setId(cursor.getLong(0));
        node.setType(cursor.getString(1));
        node.setName(cursor.getString(2));
        node.setExtension(cursor.getString(3));
        node.setSize(cursor.getLong(4));
        node.setVersion(cursor.getLong(6));
        node.setParentId(cursor.getLong(8));
        node.setParentPath(cursor.getString(9));
        node.setHash(cursor.getString(10));
        node.setCreatedAt(cursor.getString(11));
        node.setCreatedBy(cursor.getString(12));
        node.setChangedAt(cursor.getString(13));
        node.setChangedBy(cursor.getString(14));
        node.setEncrypted(cursor.getInt(19) > 0);

        // The permission object is filled from the same cursor row, not from a separate query.
        NodePermissionData nodePermission = new NodePermissionData();
        // Reuses column 0, because the permissions are columns of the node row.
        nodePermission.setId(cursor.getLong(0));
        // Each flag follows the same rule as the encrypted column: a positive int means granted.
        nodePermission.setManage(cursor.getInt(21) > 0);
        nodePermission.setReadNode(cursor.getInt(22) > 0);
        nodePermission.setCreateNode(cursor.getInt(23) > 0);
        nodePermission.setChangeNode(cursor.getInt(24) > 0);
        nodePermission.setDeleteNode(cursor.getInt(25) > 0);
        node.setPermission(nodePermission);

        return node;
    }
}
