/*
 * Maps content URIs onto six SQLite tables through one static UriMatcher. Every URI is matched to
 * a code, and the determine* helpers turn that code into a MIME type, a table name, a base URI and
 * a where clause. query, insert, update and delete all take their table and filter from those
 * helpers and then run the matching SQLiteDatabase call through the shared DbHelper. Collection
 * URIs pass the caller's selection through, while a URI ending in a numeric id is limited to that
 * _id. Writes call notifyChange on the request URI, which reaches observers such as the cursors
 * that query registers.
 */
package com.pelladex.client.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.ProviderException;

/**
 * The content provider providing the database's data via specific uris.
 */

public class PelladexProvider extends ContentProvider {

    /**
     * Codes come in pairs: each even value names a whole table and the next odd value a single row
     * of it. A new table needs a new pair and a case in every determine* helper, or its URIs
     * throw.
     */
    private static final int URI_CODE_ROOMS = 100;
    private static final int URI_CODE_ROOM = 101;
    private static final int URI_CODE_NODES = 102;
    private static final int URI_CODE_NODE = 103;
    private static final int URI_CODE_FILES = 104;
    private static final int URI_CODE_FILE = 105;
    private static final int URI_CODE_UPLOADS = 106;
    private static final int URI_CODE_UPLOAD = 107;
    private static final int URI_CODE_DOWNLOADS = 108;
    private static final int URI_CODE_DOWNLOAD = 109;
    private static final int URI_CODE_IMAGE_DOWNLOADS = 110;
    private static final int URI_CODE_IMAGE_DOWNLOAD = 111;

    /**
     * NO_MATCH makes unregistered URIs return -1, which every determine* helper turns into
     * UnsupportedOperationException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate and shared by all operations. Each call asks it for a readable or
     * writable database.
     */
    private DbHelper dbHelper;

    static {
        // Rooms
        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Rooms.PATH, URI_CODE_ROOMS);

        // "#" matches only a numeric segment, so rooms/5 yields URI_CODE_ROOM while rooms/abc
        // matches nothing. The same rule holds for every "/#" registration below.
        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Rooms.PATH + "/#", URI_CODE_ROOM);


        // Nodes
        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Nodes.PATH, URI_CODE_NODES);

        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Nodes.PATH + "/#", URI_CODE_NODE);


        // Files
        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Files.PATH, URI_CODE_FILES);

        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Files.PATH + "/#", URI_CODE_FILE);


        // Uploads
        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Uploads.PATH, URI_CODE_UPLOADS);

        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Uploads.PATH  + "/#", URI_CODE_UPLOAD);


        // Downloads
        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Downloads.PATH, URI_CODE_DOWNLOADS);

        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.Downloads.PATH + "/#", URI_CODE_DOWNLOAD);


        // Image downloads
        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.ImageDownloads.PATH, URI_CODE_IMAGE_DOWNLOADS);

        uriMatcher.addURI(
                PelladexProviderContract.CONTENT_AUTHORITY,
                PelladexProviderContract.ImageDownloads.PATH + "/#", URI_CODE_IMAGE_DOWNLOAD);
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper. Returning true reports that the provider loaded.
        this.dbHelper = new DbHelper(this.getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // For example, nodes/42 gives CONTENT_TYPE_ITEM followed by "/nodes".
        return determineType(uri);
    }

    @Nullable
    @Override
    public Cursor query(
            @NonNull Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {

        // Execute database query
        String tableName = determineTableName(uri);
        // For an id URI the caller's selection and arguments are replaced, so nodes/42 always
        // yields the where clause "_id = '42'" with null arguments.
        String where = determineWhereClause(uri, selection);
        String[] whereArgs = determineWhereArgs(uri, selectionArgs);
        SQLiteDatabase database = this.dbHelper.getReadableDatabase();
        // No grouping or having. A null projection returns all columns.
        Cursor cursor = database.query(tableName, projection, where, whereArgs, null, null, sortOrder);

        // Set notification uri
        if(this.getContext() != null)
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);

        // The notification URI set above lets later notifyChange calls on this URI, or on a URI
        // below it such as nodes/42 under nodes, reach this cursor's observers.
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {

        // Execute database insert
        String tableName = determineTableName(uri);
        // Only collection URIs are valid here. An insert to an item URI such as nodes/42 throws
        // UnsupportedOperationException in determineContentUri before anything is written.
        Uri resultUri = determineContentUri(uri);

        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        // replace is SQLite's INSERT OR REPLACE. A row that conflicts on a unique key, such as an
        // existing _id, is deleted and the new row is inserted, so a repeated id does not fail. A
        // return of -1 signals an error and becomes a ProviderException below.
        long id = database.replace(tableName, null, values);

        // Check and return result
        if (id < 0)
            throw new ProviderException("Failed to insert row for " + uri);

        // Generate return uri
        Uri returnUri = PelladexProviderContract.buildUri(resultUri, id);

        // Notify about content changes
        if(this.getContext() != null)
            this.getContext().getContentResolver().notifyChange(uri, null);

        // Built from the table's base URI and the new row id; for example, downloads with row 1001
        // gives downloads/1001.
        return returnUri;
    }

    @Override
    public int update(
            @NonNull Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {

        // Execute database update
        String tableName = determineTableName(uri);
        // Follows the same URI rules as query: item URIs ignore the caller's selection and
        // arguments.
        String where = determineWhereClause(uri, selection);
        String[] whereArgs = determineWhereArgs(uri, selectionArgs);
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        // rows counts the changed rows. A notification goes out only when it is non-zero, so an
        // update that matches nothing stays silent.
        int rows = database.update(tableName, values, where, whereArgs);

        // Notify about content changes
        if(this.getContext() != null && rows != 0)
            this.getContext().getContentResolver().notifyChange(uri, null);

        return rows;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        // Execute database deletion
        String tableName = determineTableName(uri);
        String where = determineWhereClause(uri, selection);
        String[] whereArgs = determineWhereArgs(uri, selectionArgs);
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        // A null where clause deletes every row in the table. The notification check uses the
        // caller's selection, not the generated clause. It fires whenever that selection is null,
        // even if nothing was removed, and otherwise only when rows went away. Deleting nodes/42
        // with no selection therefore notifies even if row 42 did not exist.
        int rows = database.delete(tableName, where, whereArgs);

        // Notify about content changes
        if(this.getContext() != null && (selection == null || rows != 0))
            this.getContext().getContentResolver().notifyChange(uri, null);

        return rows;
    }

    /**
     * Every registered code, whether single row or collection, has a type. The type is the table
     * class's CONTENT_TYPE_DIR or CONTENT_TYPE_ITEM.
     */
    private String determineType(Uri uri) {
        String returnType;

        switch (uriMatcher.match(uri)) {
            // Rooms
            case URI_CODE_ROOMS:
                returnType = PelladexProviderContract.Rooms.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_ROOM:
                returnType = PelladexProviderContract.Rooms.CONTENT_TYPE_ITEM;
                break;

            // Nodes
            case URI_CODE_NODES:
                returnType = PelladexProviderContract.Nodes.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_NODE:
                returnType = PelladexProviderContract.Nodes.CONTENT_TYPE_ITEM;
                break;

            // Files
            case URI_CODE_FILES:
                returnType = PelladexProviderContract.Files.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_FILE:
                returnType = PelladexProviderContract.Files.CONTENT_TYPE_ITEM;
                break;

            // Uploads
            case URI_CODE_UPLOADS:
                returnType = PelladexProviderContract.Uploads.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_UPLOAD:
                returnType = PelladexProviderContract.Uploads.CONTENT_TYPE_ITEM;
                break;

            // Downloads
            case URI_CODE_DOWNLOADS:
                returnType = PelladexProviderContract.Downloads.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_DOWNLOAD:
                returnType = PelladexProviderContract.Downloads.CONTENT_TYPE_ITEM;
                break;

            // Image downloads
            case URI_CODE_IMAGE_DOWNLOADS:
                returnType = PelladexProviderContract.ImageDownloads.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_IMAGE_DOWNLOAD:
                returnType = PelladexProviderContract.ImageDownloads.CONTENT_TYPE_ITEM;
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return returnType;
    }

    /**
     * Covers only the six collection codes, giving the base URI that insert appends the new row id
     * to. Item codes fall through to the default and throw.
     */
    private Uri determineContentUri(Uri uri) {
        Uri resultUri;
        switch (uriMatcher.match(uri)) {
            // Rooms
            case URI_CODE_ROOMS:
                resultUri = PelladexProviderContract.Rooms.CONTENT_URI;
                break;

            // Nodes
            case URI_CODE_NODES:
                resultUri = PelladexProviderContract.Nodes.CONTENT_URI;
                break;

            // Files
            case URI_CODE_FILES:
                resultUri = PelladexProviderContract.Files.CONTENT_URI;
                break;

            // Uploads
            case URI_CODE_UPLOADS:
                resultUri = PelladexProviderContract.Uploads.CONTENT_URI;
                break;

            // Downloads
            case URI_CODE_DOWNLOADS:
                resultUri = PelladexProviderContract.Downloads.CONTENT_URI;
                break;

            // Image downloads
            case URI_CODE_IMAGE_DOWNLOADS:
                resultUri = PelladexProviderContract.ImageDownloads.CONTENT_URI;
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return resultUri;
    }

    /**
     * Both codes of a pair map to the same table, so item and collection URIs share one table
     * name.
     */
    private String determineTableName(Uri uri) {
        String tableName;

        switch (uriMatcher.match(uri)) {
            // Rooms
            case URI_CODE_ROOM:
            case URI_CODE_ROOMS:
                tableName = PelladexProviderContract.Rooms.TABLE;
                break;

            // Nodes
            case URI_CODE_NODE:
            case URI_CODE_NODES:
                tableName = PelladexProviderContract.Nodes.TABLE;
                break;

            // Files
            case URI_CODE_FILE:
            case URI_CODE_FILES:
                tableName = PelladexProviderContract.Files.TABLE;
                break;

            // Uploads
            case URI_CODE_UPLOAD:
            case URI_CODE_UPLOADS:
                tableName = PelladexProviderContract.Uploads.TABLE;
                break;

            // Downloads
            case URI_CODE_DOWNLOAD:
            case URI_CODE_DOWNLOADS:
                tableName = PelladexProviderContract.Downloads.TABLE;
                break;

            // Image downloads
            case URI_CODE_IMAGE_DOWNLOAD:
            case URI_CODE_IMAGE_DOWNLOADS:
                tableName = PelladexProviderContract.ImageDownloads.TABLE;
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return tableName;
    }

    /**
     * Item codes replace the caller's where clause with "_id = '<id>'", using ContentUris.parseId
     * on the last segment, which "#" guarantees is numeric; files/7 gives "_id = '7'". Collection
     * codes return the caller's clause unchanged, and it may be null, which selects every row.
     */
    private String determineWhereClause(Uri uri, String where) {
        switch (uriMatcher.match(uri)) {
            // Rooms
            case URI_CODE_ROOM:
                where = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_ROOMS:
                break;

            // Nodes
            case URI_CODE_NODE:
                where = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_NODES:
                break;

            // Files
            case URI_CODE_FILE:
                where = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_FILES:
                break;

            // Uploads
            case URI_CODE_UPLOAD:
                where = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_UPLOADS:
                break;

            // Downloads
            case URI_CODE_DOWNLOAD:
                where = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_DOWNLOADS:
                break;

            // Image downloads
            case URI_CODE_IMAGE_DOWNLOAD:
                where = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_IMAGE_DOWNLOADS:
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return where;
    }

    /**
     * Must stay in step with determineWhereClause. Item URIs drop the caller's arguments because
     * the generated clause has no ? placeholders, and collection URIs keep them.
     */
    private String[] determineWhereArgs(Uri uri, String[] whereArgs) {
        switch (uriMatcher.match(uri)) {
            // Rooms
            case URI_CODE_ROOM:
                whereArgs = null;
                break;
            case URI_CODE_ROOMS:
                break;

            // Nodes
            case URI_CODE_NODE:
                whereArgs = null;
                break;
            case URI_CODE_NODES:
                break;

            // Files
            case URI_CODE_FILE:
                whereArgs = null;
                break;
            case URI_CODE_FILES:
                break;

            // Uploads
            case URI_CODE_UPLOAD:
                whereArgs = null;
                break;
            case URI_CODE_UPLOADS:
                break;

            // Downloads
            case URI_CODE_DOWNLOAD:
                whereArgs = null;
                break;
            case URI_CODE_DOWNLOADS:
                break;

            // Image downloads
            case URI_CODE_IMAGE_DOWNLOAD:
                whereArgs = null;
                break;
            case URI_CODE_IMAGE_DOWNLOADS:
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return whereArgs;
    }
}
