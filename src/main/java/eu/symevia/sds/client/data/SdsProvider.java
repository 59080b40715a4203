/*
 * Serves five SQLite tables (nodes, node_permissions, files, uploads and downloads) plus a join of
 * nodes with node_permissions to other components through Android's ContentProvider interface. A
 * static UriMatcher turns each URI into an int code: a bare table path is a collection, and a path
 * ending in a numeric id is one row. The query, update and delete methods switch on that code to
 * choose a table and either use the caller's selection or filter by _id from the URI, while insert
 * accepts only collection URIs. DbHelper is created in onCreate, and every other method gets its
 * database from it. Writes notify observers of the URI so that cursors registered in query can
 * refresh.
 */
package eu.symevia.sds.client.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.ProviderException;

public class SdsProvider extends ContentProvider {

    /**
     * Each collection code is even, and its single-row code is that value plus 1. All twelve codes
     * must stay distinct, because each switch depends on them.
     */
    private static final int URI_CODE_NODES                     = 100;
    private static final int URI_CODE_NODE                      = URI_CODE_NODES + 1;

    private static final int URI_CODE_NODE_PERMISSIONS          = 102;
    private static final int URI_CODE_NODE_PERMISSION           = URI_CODE_NODE_PERMISSIONS + 1;

    private static final int URI_CODE_NODES_WITH_NODE_PERMISSIONS   = 104;
    private static final int URI_CODE_NODE_WITH_NODE_PERMISSION     = URI_CODE_NODES_WITH_NODE_PERMISSIONS + 1;

    private static final int URI_CODE_FILES                     = 106;
    private static final int URI_CODE_FILE                      = URI_CODE_FILES + 1;

    private static final int URI_CODE_UPLOADS                   = 108;
    private static final int URI_CODE_UPLOAD                    = URI_CODE_UPLOADS + 1;

    private static final int URI_CODE_DOWNLOADS                 = 110;
    private static final int URI_CODE_DOWNLOAD                  = URI_CODE_DOWNLOADS + 1;

    /**
     * An inner join on a shared _id means a permission row is keyed by its node's id. Nodes
     * without a permission row drop out of join results.
     */
    private static final String JOIN_NODES_NODE_PERMISSION =
            "nodes INNER JOIN node_permissions ON nodes._id = node_permissions._id";

    /**
     * Unregistered URIs match to NO_MATCH, which falls into each switch's default branch and
     * throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Every path is registered under one authority. "#" only matches a numeric segment, so a
        // path like "nodes/abc" matches no code.
        uriMatcher.addURI("com.roedlcloud.rdox.data", "nodes",
                URI_CODE_NODES);
        uriMatcher.addURI("com.roedlcloud.rdox.data", "nodes/#",
                URI_CODE_NODE);

        uriMatcher.addURI("com.roedlcloud.rdox.data", "node_permissions",
                URI_CODE_NODE_PERMISSIONS);
        uriMatcher.addURI("com.roedlcloud.rdox.data", "node_permissions/#",
                URI_CODE_NODE_PERMISSION);

        uriMatcher.addURI("com.roedlcloud.rdox.data", "nodes_node_permissions",
                URI_CODE_NODES_WITH_NODE_PERMISSIONS);
        uriMatcher.addURI("com.roedlcloud.rdox.data", "nodes_node_permissions/#",
                URI_CODE_NODE_WITH_NODE_PERMISSION);

        uriMatcher.addURI("com.roedlcloud.rdox.data", "files",
                URI_CODE_FILES);
        uriMatcher.addURI("com.roedlcloud.rdox.data", "files/#",
                URI_CODE_FILE);

        uriMatcher.addURI("com.roedlcloud.rdox.data", "uploads",
                URI_CODE_UPLOADS);
        uriMatcher.addURI("com.roedlcloud.rdox.data", "uploads/#",
                URI_CODE_UPLOAD);

        uriMatcher.addURI("com.roedlcloud.rdox.data", "downloads",
                URI_CODE_DOWNLOADS);
        uriMatcher.addURI("com.roedlcloud.rdox.data", "downloads/#",
                URI_CODE_DOWNLOAD);
    }

    /**
     * Assigned in onCreate, and every CRUD method opens its database through it.
     */
    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Returning true tells the system that the provider loaded successfully.
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Collection codes map to a "vnd.android.cursor.dir" type and single-row codes to a
        // "vnd.android.cursor.item" type for the same table path.
        final int uriCode = uriMatcher.match(uri);
        switch (uriCode) {
            case URI_CODE_NODES:
                return "vnd.android.cursor.dir/com.roedlcloud.rdox.data/nodes";
            case URI_CODE_NODE:
                return "vnd.android.cursor.item/com.roedlcloud.rdox.data/nodes";
            case URI_CODE_NODE_PERMISSIONS:
                return "vnd.android.cursor.dir/com.roedlcloud.rdox.data/node_permissions";
            case URI_CODE_NODE_PERMISSION:
                return "vnd.android.cursor.item/com.roedlcloud.rdox.data/node_permissions";
            case URI_CODE_NODES_WITH_NODE_PERMISSIONS:
                return "vnd.android.cursor.dir/com.roedlcloud.rdox.data/nodes_node_permissions";
            case URI_CODE_NODE_WITH_NODE_PERMISSION:
                return "vnd.android.cursor.item/com.roedlcloud.rdox.data/nodes_node_permissions";
            case URI_CODE_FILES:
                return "vnd.android.cursor.dir/com.roedlcloud.rdox.data/files";
            case URI_CODE_FILE:
                return "vnd.android.cursor.item/com.roedlcloud.rdox.data/files";
            case URI_CODE_UPLOADS:
                return "vnd.android.cursor.dir/com.roedlcloud.rdox.data/uploads";
            case URI_CODE_UPLOAD:
                return "vnd.android.cursor.item/com.roedlcloud.rdox.data/uploads";
            case URI_CODE_DOWNLOADS:
                return "vnd.android.cursor.dir/com.roedlcloud.rdox.data/downloads";
            case URI_CODE_DOWNLOAD:
                return "vnd.android.cursor.item/com.roedlcloud.rdox.data/downloads";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // A readable database is enough here, because query never writes.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int uriCode = uriMatcher.match(uri);

        switch (uriCode) {
            case URI_CODE_NODES:
                cursor = db.query("nodes",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_CODE_NODE:
                // Single-row branches ignore the caller's selection and arguments and filter only
                // by the id in the last path segment. For example, ".../nodes/42" becomes "_id =
                // '42'".
                cursor = db.query("nodes", projection,
                        BaseColumns._ID +  " = '" + ContentUris.parseId(uri) + "'",
                        null, null, null, sortOrder);
                break;
            case URI_CODE_NODE_PERMISSIONS:
                cursor = db.query("node_permissions",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_CODE_NODE_PERMISSION:
                cursor = db.query("node_permissions",
                        projection, BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null, null, null, sortOrder);
                break;
            case URI_CODE_NODES_WITH_NODE_PERMISSIONS:
                // db.query takes a single table name, so SQLiteQueryBuilder is used to make the
                // join string the FROM clause.
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(JOIN_NODES_NODE_PERMISSION);
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_CODE_NODE_WITH_NODE_PERMISSION:
                qb = new SQLiteQueryBuilder();
                qb.setTables(JOIN_NODES_NODE_PERMISSION);
                // The id column is qualified with "nodes." because both joined tables have an _id,
                // and a bare _id would be ambiguous.
                cursor = qb.query(db, projection, "nodes"
                                + "." + BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'",
                        null, null, null, sortOrder);
                break;
            case URI_CODE_FILES:
                cursor = db.query("files",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_CODE_FILE:
                cursor = db.query("files", projection,
                        BaseColumns._ID +  " = '" + ContentUris.parseId(uri) + "'",
                        null, null, null, sortOrder);
                break;
            case URI_CODE_UPLOADS:
                cursor = db.query("uploads",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_CODE_UPLOAD:
                cursor = db.query("uploads", projection,
                        BaseColumns._ID +  " = '" + ContentUris.parseId(uri) + "'",
                        null, null, null, sortOrder);
                break;
            case URI_CODE_DOWNLOADS:
                cursor = db.query("downloads",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_CODE_DOWNLOAD:
                cursor = db.query("downloads", projection,
                        BaseColumns._ID +  " = '" + ContentUris.parseId(uri) + "'",
                        null, null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Each branch either assigns the cursor or throws, so it is never null here. Registering
        // the URI lets notifyChange calls from the write methods reach this cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int uriCode = uriMatcher.match(uri);
        final String table;
        final Uri insertUri;

        switch (uriCode) {
            case URI_CODE_NODES:
                table = "nodes";
                insertUri = SdsProviderContract.Nodes.CONTENT_URI;
                break;
            case URI_CODE_NODE_PERMISSIONS:
                table = "node_permissions";
                insertUri = SdsProviderContract.NodePermissions.CONTENT_URI;
                break;
            case URI_CODE_FILES:
                table = "files";
                insertUri = SdsProviderContract.Files.CONTENT_URI;
                break;
            case URI_CODE_UPLOADS:
                table = "uploads";
                insertUri = SdsProviderContract.Uploads.CONTENT_URI;
                break;
            case URI_CODE_DOWNLOADS:
                table = "downloads";
                insertUri = SdsProviderContract.Downloads.CONTENT_URI;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // replace performs INSERT OR REPLACE, so a row that clashes on a unique key (such as the
        // same _id) is removed and the new one inserted. It returns -1 on failure, which is turned
        // into a ProviderException.
        long newId = db.replace(table, null, values);
        if (newId < 0) {
            throw new ProviderException("Failed to insert row into " + uri);
        }

        // The returned URI is the contract's collection URI with the new row id appended, not the
        // URI the caller passed in.
        Uri newUri = SdsProviderContract.buildUri(insertUri, newId);
        // Observers are notified on the URI that was passed in rather than on the new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return newUri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated;
        final int uriCode = uriMatcher.match(uri);

        switch (uriCode) {
            case URI_CODE_NODES:
                rowsUpdated = db.update("nodes",
                        values, selection, selectionArgs);
                break;
            case URI_CODE_NODE:
                rowsUpdated = db.update("nodes",
                        values, BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            case URI_CODE_NODE_PERMISSIONS:
                rowsUpdated = db.update("node_permissions",
                        values, selection, selectionArgs);
                break;
            case URI_CODE_NODE_PERMISSION:
                rowsUpdated = db.update("node_permissions",
                        values, BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            case URI_CODE_FILES:
                rowsUpdated = db.update("files",
                        values, selection, selectionArgs);
                break;
            case URI_CODE_FILE:
                rowsUpdated = db.update("files",
                        values, BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            case URI_CODE_UPLOADS:
                rowsUpdated = db.update("uploads",
                        values, selection, selectionArgs);
                break;
            case URI_CODE_UPLOAD:
                rowsUpdated = db.update("uploads",
                        values, BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            case URI_CODE_DOWNLOADS:
                rowsUpdated = db.update("downloads",
                        values, selection, selectionArgs);
                break;
            case URI_CODE_DOWNLOAD:
                rowsUpdated = db.update("downloads",
                        values, BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notifies only when at least one row changed, so a no-op update does not make observers
        // reload.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted;
        final int uriCode = uriMatcher.match(uri);

        switch (uriCode) {
            case URI_CODE_NODES:
                rowsDeleted = db.delete("nodes",
                        selection, selectionArgs);
                break;
            case URI_CODE_NODE:
                rowsDeleted = db.delete("nodes",
                        BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            case URI_CODE_NODE_PERMISSIONS:
                rowsDeleted = db.delete("node_permissions",
                        selection, selectionArgs);
                break;
            case URI_CODE_NODE_PERMISSION:
                rowsDeleted = db.delete("node_permissions",
                        BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            case URI_CODE_FILES:
                rowsDeleted = db.delete("files",
                        selection, selectionArgs);
                break;
            case URI_CODE_FILE:
                rowsDeleted = db.delete("files",
                        BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            case URI_CODE_UPLOADS:
                rowsDeleted = db.delete("uploads",
                        selection, selectionArgs);
                break;
            case URI_CODE_UPLOAD:
                rowsDeleted = db.delete("uploads",
                        BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            case URI_CODE_DOWNLOADS:
                rowsDeleted = db.delete("downloads",
                        selection, selectionArgs);
                break;
            case URI_CODE_DOWNLOAD:
                rowsDeleted = db.delete("downloads",
                        BaseColumns._ID + " = '" + ContentUris.parseId(uri) + "'", null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // A null selection on a collection URI removes every row in the table, so observers are
        // notified whenever the selection is null, whatever count was returned. Otherwise they are
        // notified only when rows were actually removed.
        if (selection == null || rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

}
