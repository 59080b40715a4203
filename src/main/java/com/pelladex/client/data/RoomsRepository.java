/*
 * Maps rows of the rooms table to RoomData objects and back, always through the context's content
 * resolver and on the caller's thread. getRooms builds each object by column position. insertRoom
 * and updateRoom share the value set from createValues; insert adds the id, while update addresses
 * the row by URI. deleteRoom first reads the room's name and parent path so it can remove the node
 * rows stored beneath the room, then deletes the room's own node row and the room row. Insert and
 * update report a failed write as DbException, and delete reports nothing.
 */
package com.pelladex.client.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.data.PelladexProviderContract.Rooms;
import com.pelladex.client.model.RoomData;
import com.pelladex.client.util.DbUtils;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of the rooms table through the content resolver. Columns are read by
 * their position in Rooms.PROJECTION_ALL.
 */
public class RoomsRepository {

    private static final String LOG_TAG = RoomsRepository.class.getSimpleName();

    private Context mContext;

    public RoomsRepository(Context context) {
        mContext = context;
    }

    /**
     * Every stored room except the root row (_id 0).
     */
    public List<RoomData> getRooms() {
        // The id is compared as the string argument "0". A null cursor skips the loop, so the
        // method then returns an empty list and never null.
        Cursor cursor = mContext.getContentResolver().query(Rooms.CONTENT_URI, Rooms.PROJECTION_ALL,
                Rooms._ID + "!=?", new String[]{"0"}, null);

        List<RoomData> rooms = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            RoomData room = new RoomData();
            // Positions must match the order of Rooms.PROJECTION_ALL, and position 2 is never read
            // here. Each flag below counts as true for any stored value above zero.
            room.setId(cursor.getLong(0));
            room.setName(cursor.getString(1));
            room.setServerVersion(cursor.getLong(3));
            room.setParentId(cursor.getLong(4));
            room.setParentPath(cursor.getString(5));
            room.setManage(cursor.getInt(6) > 0);
            room.setReadNode(cursor.getInt(7) > 0);
            room.setCreateNode(cursor.getInt(8) > 0);
            room.setChangeNode(cursor.getInt(9) > 0);
            room.setDeleteNode(cursor.getInt(10) > 0);
            room.setManageUlShare(cursor.getInt(11) > 0);
            room.setManageDlShare(cursor.getInt(12) > 0);
            room.setReadRecycleBin(cursor.getInt(13) > 0);
            room.setRestoreRecycleBin(cursor.getInt(14) > 0);
            room.setDeleteRecycleBin(cursor.getInt(15) > 0);
            rooms.add(room);
        }

        // The cursor is closed only after every row has been copied, because the RoomData objects
        // keep no reference to it.
        if (cursor != null) {
            cursor.close();
        }

        return rooms;
    }

    /**
     * The room's own id becomes the row id. A null result URI and a ProviderException from the
     * provider are both turned into the same DbException.
     */
    public void insertRoom(RoomData room) throws DbException {
        Log.d(LOG_TAG, "Inserting room " + room.getId() + ".");
        ContentValues values = createValues(room);
        // createValues leaves out _ID, so only insert adds it; update names the row through its
        // URI instead.
        values.put(Rooms._ID, room.getId());

        Uri uri;
        try {
            uri = mContext.getContentResolver().insert(Rooms.CONTENT_URI, values);
        } catch (ProviderException e) {
            uri = null;
        }
        if (uri == null) {
            throw new DbException("Insert of room " + room.getId() + " failed!");
        }
    }

    public void updateRoom(RoomData room) throws DbException {
        Log.d(LOG_TAG, "Updating room " + room.getId() + ".");
        // Zero affected rows, for example when no row has this id, throws DbException. update
        // never creates a missing row.
        int rows = mContext.getContentResolver().update(Rooms.buildUri(room.getId()),
                createValues(room), null, null);
        if (rows == 0) {
            throw new DbException("Update of room " + room.getId() + " failed!");
        }
    }

    /**
     * Removes the room row together with the room's node row and every node below it.
     */
    public void deleteRoom(long id) {
        Log.d(LOG_TAG, "Deleting room " + id + ".");
        ContentResolver resolver = mContext.getContentResolver();

        // When the room row is missing, the subtree delete is skipped, and only the node row and
        // room row with this id are deleted.
        Cursor cursor = resolver.query(Rooms.buildUri(id), Rooms.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // Nodes below the room have the parent path "<room parent path><room name>/".
            String path = cursor.getString(5) + cursor.getString(1) + "/";
            // Example: parent path "/a/" and name "b" give the pattern "/a/b/%" after escaping.
            // The ESCAPE clause makes backslash the LIKE escape character, so sequences produced
            // by DbUtils.escapeString match literally.
            resolver.delete(Nodes.CONTENT_URI, Nodes.COLUMN_PARENT_PATH + " LIKE ? ESCAPE '\\'",
                    new String[]{DbUtils.escapeString(path) + "%"});
        }
        if (cursor != null) {
            cursor.close();
        }

        // The room's node row shares the room's id, so the same id addresses both tables.
        resolver.delete(Nodes.buildUri(id), null, null);
        resolver.delete(Rooms.buildUri(id), null, null);
    }

    private ContentValues createValues(RoomData room) {
        ContentValues values = new ContentValues();
        values.put(Rooms.COLUMN_NAME, room.getName());
        // Every insert and update stamps the current time as the client version, whatever the
        // RoomData holds.
        values.put(Rooms.COLUMN_CLIENT_VERSION, System.currentTimeMillis());
        values.put(Rooms.COLUMN_SERVER_VERSION, room.getServerVersion());
        values.put(Rooms.COLUMN_PARENT_ID, room.getParentId());
        values.put(Rooms.COLUMN_PARENT_PATH, room.getParentPath());
        values.put(Rooms.COLUMN_MANAGE, room.isManage());
        values.put(Rooms.COLUMN_READ_NODE, room.isReadNode());
        values.put(Rooms.COLUMN_CREATE_NODE, room.isCreateNode());
        values.put(Rooms.COLUMN_CHANGE_NODE, room.isChangeNode());
        values.put(Rooms.COLUMN_DELETE_NODE, room.isDeleteNode());
        values.put(Rooms.COLUMN_MANAGE_UL_SHARE, room.isManageUlShare());
        values.put(Rooms.COLUMN_MANAGE_DL_SHARE, room.isManageDlShare());
        values.put(Rooms.COLUMN_READ_RECYCLE_BIN, room.isReadRecycleBin());
        values.put(Rooms.COLUMN_RESTORE_RECYCLE_BIN, room.isRestoreRecycleBin());
        values.put(Rooms.COLUMN_DELETE_RECYCLE_BIN, room.isDeleteRecycleBin());
        return values;
    }
}
