package com.pelladex.client.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens "pelladex.db" and creates the tables of DbContract, columns in projection order. The rows
 * with _id 0 in "rooms" and "nodes" stand for the root (the parent of the top-level rooms).
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = DbHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "pelladex.db";
    private static final int DATABASE_VERSION = 1;

    private static final String PERMISSION_COLUMNS =
            "manage INTEGER, read_node INTEGER, create_node INTEGER, change_node INTEGER, " +
            "delete_node INTEGER, manage_ul_share INTEGER, manage_dl_share INTEGER, " +
            "read_recycle_bin INTEGER, restore_recycle_bin INTEGER, delete_recycle_bin INTEGER";

    private static final String[] CREATE_TABLES = {
            "CREATE TABLE server_data (_id INTEGER PRIMARY KEY, version TEXT, auth_methods TEXT, " +
                    "allow_weak_passwords INTEGER, eula_active INTEGER)",
            "CREATE TABLE branding_data (_id INTEGER PRIMARY KEY, server_url TEXT, changed_at INTEGER, " +
                    "downloaded_at INTEGER, product_name TEXT, primary_color TEXT, primary_dark_color TEXT, " +
                    "accent_color TEXT, colorize_ui_bars INTEGER, start_background TEXT, start_logo TEXT, " +
                    "start_ingredient_logo TEXT, drawer_header_logo TEXT, imprint_url TEXT, privacy_url TEXT, " +
                    "support_url TEXT)",
            "CREATE TABLE auth_data (_id INTEGER PRIMARY KEY, user_name TEXT, password TEXT, method TEXT, " +
                    "language TEXT)",
            "CREATE TABLE auth_token (_id INTEGER PRIMARY KEY, access_token TEXT, refresh_token TEXT)",
            "CREATE TABLE rooms (_id INTEGER PRIMARY KEY, name TEXT, client_version INTEGER, " +
                    "server_version INTEGER, parent_id INTEGER, parent_path TEXT, " + PERMISSION_COLUMNS + ")",
            "CREATE TABLE nodes (_id INTEGER PRIMARY KEY, type TEXT, name TEXT, extension TEXT, size INTEGER, " +
                    "client_version INTEGER, server_version INTEGER, count_children INTEGER, parent_id INTEGER, " +
                    "parent_path TEXT, hash TEXT, created_at TEXT, created_by TEXT, changed_at TEXT, " +
                    "changed_by TEXT, classification INTEGER, notes TEXT, count_upload_shares INTEGER, " +
                    "count_download_shares INTEGER, is_encrypted INTEGER, is_favorite INTEGER, " +
                    "download_status INTEGER, has_thumbnail INTEGER, " + PERMISSION_COLUMNS + ")",
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, path TEXT, name TEXT, extension TEXT, " +
                    "server_version INTEGER, hash TEXT)",
            "CREATE TABLE uploads (_id INTEGER PRIMARY KEY, batch_id INTEGER, parent_id INTEGER, " +
                    "file_uri TEXT, file_name TEXT, classification INTEGER, status INTEGER, bytes_send INTEGER, " +
                    "bytes_total INTEGER, error_code INTEGER)",
            "CREATE TABLE downloads (_id INTEGER PRIMARY KEY, created_at INTEGER, status INTEGER, " +
                    "bytes_read INTEGER, bytes_total INTEGER, error_code INTEGER, is_pinned INTEGER)",
            "CREATE TABLE image_downloads (_id INTEGER PRIMARY KEY, created_at INTEGER, status INTEGER, " +
                    "bytes_read INTEGER, bytes_total INTEGER, error_code INTEGER)",
            "CREATE TABLE user (_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, email TEXT, " +
                    "needs_accept_eula INTEGER, needs_change_user_name INTEGER, needs_change_password INTEGER, " +
                    "has_encryption_enabled INTEGER)",
            "CREATE TABLE encryption_password (_id INTEGER PRIMARY KEY, password TEXT)"
    };

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "Creating database.");

        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }

        // Root rows: empty name and path (a search from the root matches "/%"), no parent, so
        // they are nobody's child
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("name", "");
        values.put("parent_path", "");
        db.insert("rooms", null, values);
        db.insert("nodes", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists
    }

}
