/*
 * Defines the names used by the client's local SQLite store as string constants: one nested holder
 * per table, each giving the table name, its column names and one or more projection arrays. Every
 * holder implements BaseColumns, so the inherited _ID constant names the row-id column and is the
 * first entry of every projection. No holder keeps state or has behavior, so code that creates,
 * fills or queries these tables can take each name from here and spell it in one place. Some
 * column strings recur across tables, such as parent_id and the permission flags in rooms and
 * nodes, but each holder declares its own copy.
 */
package com.pelladex.client.data;

import android.provider.BaseColumns;

/**
 * Groups the per-table holders; the outer class itself carries no constants.
 */
public class DbContract {

    /**
     * The only constructor is private, so the outer class cannot be created from outside; only its
     * static members are used.
     */
    private DbContract() {
    }

    /**
     * Columns of the server_data table, covering the server's version, auth methods, weak-password
     * setting and EULA flag.
     */
    public static class ServerDataEntry implements BaseColumns {

        public static final String TABLE = "server_data";

        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_AUTH_METHODS = "auth_methods";
        public static final String COLUMN_ALLOW_WEAK_PASSWORDS = "allow_weak_passwords";
        public static final String COLUMN_EULA_ACTIVE = "eula_active";

        /**
         * Lists _ID and then the four columns in declaration order; a cursor queried with this
         * array returns columns in this order, so any read by position depends on it.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_VERSION,
                COLUMN_AUTH_METHODS,
                COLUMN_ALLOW_WEAK_PASSWORDS,
                COLUMN_EULA_ACTIVE
        };

        /**
         * A protected constructor keeps code outside the package and outside subclasses from
         * creating a holder, which only exists for its static fields; the same pattern repeats for
         * each table below.
         */
        protected ServerDataEntry() {
        }
    }

    /**
     * Columns of the branding_data table: the server URL it belongs to, change and download times,
     * product name, three colors, a UI-bar flag, four image columns and three URL columns.
     */
    public static class BrandingDataEntry implements BaseColumns {

        public static final String TABLE = "branding_data";

        public static final String COLUMN_SERVER_URL = "server_url";
        public static final String COLUMN_CHANGED_AT = "changed_at";
        public static final String COLUMN_DOWNLOADED_AT = "downloaded_at";
        public static final String COLUMN_PRODUCT_NAME = "product_name";
        public static final String COLUMN_PRIMARY_COLOR = "primary_color";
        public static final String COLUMN_PRIMARY_DARK_COLOR = "primary_dark_color";
        public static final String COLUMN_ACCENT_COLOR = "accent_color";
        public static final String COLUMN_COLORIZE_UI_BARS = "colorize_ui_bars";
        public static final String COLUMN_START_BACKGROUND = "start_background";
        public static final String COLUMN_START_LOGO = "start_logo";
        public static final String COLUMN_START_INGREDIENT_LOGO = "start_ingredient_logo";
        public static final String COLUMN_DRAWER_HEADER_LOGO = "drawer_header_logo";
        public static final String COLUMN_IMPRINT_URL = "imprint_url";
        public static final String COLUMN_PRIVACY_URL = "privacy_url";
        public static final String COLUMN_SUPPORT_URL = "support_url";

        /**
         * Holds _ID plus all fifteen branding columns, sixteen entries in total, in declaration
         * order.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_SERVER_URL,
                COLUMN_CHANGED_AT,
                COLUMN_DOWNLOADED_AT,
                COLUMN_PRODUCT_NAME,
                COLUMN_PRIMARY_COLOR,
                COLUMN_PRIMARY_DARK_COLOR,
                COLUMN_ACCENT_COLOR,
                COLUMN_COLORIZE_UI_BARS,
                COLUMN_START_BACKGROUND,
                COLUMN_START_LOGO,
                COLUMN_START_INGREDIENT_LOGO,
                COLUMN_DRAWER_HEADER_LOGO,
                COLUMN_IMPRINT_URL,
                COLUMN_PRIVACY_URL,
                COLUMN_SUPPORT_URL
        };

        protected BrandingDataEntry() {
        }
    }

    /**
     * Columns of the auth_data table: user name, password, method and language.
     */
    public static class AuthDataEntry implements BaseColumns {

        public static final String TABLE = "auth_data";

        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_PASSWORD = "password";
        public static final String COLUMN_METHOD = "method";
        public static final String COLUMN_LANGUAGE = "language";

        /**
         * Holds _ID and the four auth columns, five entries in declaration order.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_USER_NAME,
                COLUMN_PASSWORD,
                COLUMN_METHOD,
                COLUMN_LANGUAGE
        };

        protected AuthDataEntry() {
        }
    }

    /**
     * Columns of the auth_token table, holding an access token and a refresh token.
     */
    public static class AuthTokenEntry implements BaseColumns {

        public static final String TABLE = "auth_token";

        public static final String COLUMN_ACCESS_TOKEN = "access_token";
        public static final String COLUMN_REFRESH_TOKEN = "refresh_token";

        /**
         * Holds three entries; the trailing comma after the last one is legal Java and adds no
         * element.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_ACCESS_TOKEN,
                COLUMN_REFRESH_TOKEN,
        };

        protected AuthTokenEntry() {
        }
    }

    /**
     * Columns of the rooms table: name, client and server versions, parent identity, and ten
     * permission flags whose strings match those in NodeEntry.
     */
    public static class RoomEntry implements BaseColumns {

        public static final String TABLE = "rooms";

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_CLIENT_VERSION = "client_version";
        public static final String COLUMN_SERVER_VERSION = "server_version";
        /**
         * The parent id and parent path columns together place a room under its parent; NodeEntry
         * uses the same two column strings.
         */
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_PARENT_PATH = "parent_path";
        /**
         * The permission group starts here and runs to delete_recycle_bin, ten columns in all.
         */
        public static final String COLUMN_MANAGE = "manage";
        public static final String COLUMN_READ_NODE = "read_node";
        public static final String COLUMN_CREATE_NODE = "create_node";
        public static final String COLUMN_CHANGE_NODE = "change_node";
        public static final String COLUMN_DELETE_NODE = "delete_node";
        public static final String COLUMN_MANAGE_UL_SHARE = "manage_ul_share";
        public static final String COLUMN_MANAGE_DL_SHARE = "manage_dl_share";
        public static final String COLUMN_READ_RECYCLE_BIN = "read_recycle_bin";
        public static final String COLUMN_RESTORE_RECYCLE_BIN = "restore_recycle_bin";
        public static final String COLUMN_DELETE_RECYCLE_BIN = "delete_recycle_bin";

        /**
         * Holds _ID and all fifteen room columns, sixteen entries; the trailing comma adds no
         * element.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_NAME,
                COLUMN_CLIENT_VERSION,
                COLUMN_SERVER_VERSION,
                COLUMN_PARENT_ID,
                COLUMN_PARENT_PATH,
                COLUMN_MANAGE,
                COLUMN_READ_NODE,
                COLUMN_CREATE_NODE,
                COLUMN_CHANGE_NODE,
                COLUMN_DELETE_NODE,
                COLUMN_MANAGE_UL_SHARE,
                COLUMN_MANAGE_DL_SHARE,
                COLUMN_READ_RECYCLE_BIN,
                COLUMN_RESTORE_RECYCLE_BIN,
                COLUMN_DELETE_RECYCLE_BIN,
        };

        protected RoomEntry() {
        }
    }

    /**
     * Columns of the nodes table, which has three projections. Each projection selects a different
     * subset, so a caller must pick the one holding every column it will read.
     */
    public static class NodeEntry implements BaseColumns {

        public static final String TABLE = "nodes";

        /**
         * Columns from type to has_thumbnail describe the node itself; none of them belongs to the
         * permission group below.
         */
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EXTENSION = "extension";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_CLIENT_VERSION = "client_version";
        public static final String COLUMN_SERVER_VERSION = "server_version";
        public static final String COLUMN_COUNT_CHILDREN = "count_children";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_PARENT_PATH = "parent_path";
        public static final String COLUMN_HASH = "hash";
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_CREATED_BY = "created_by";
        public static final String COLUMN_CHANGED_AT = "changed_at";
        public static final String COLUMN_CHANGED_BY = "changed_by";
        public static final String COLUMN_CLASSIFICATION = "classification";
        public static final String COLUMN_NOTES = "notes";
        public static final String COLUMN_COUNT_UPLOAD_SHARES = "count_upload_shares";
        public static final String COLUMN_COUNT_DOWNLOAD_SHARES = "count_download_shares";
        public static final String COLUMN_IS_ENCRYPTED = "is_encrypted";
        public static final String COLUMN_IS_FAVORITE = "is_favorite";
        public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
        public static final String COLUMN_HAS_THUMBNAIL = "has_thumbnail";

        /**
         * These ten permission columns use the same strings as RoomEntry's, but only
         * PROJECTION_PERMISSION selects them; PROJECTION_ALL does not.
         */
        public static final String COLUMN_MANAGE = "manage";
        public static final String COLUMN_READ_NODE = "read_node";
        public static final String COLUMN_CREATE_NODE = "create_node";
        public static final String COLUMN_CHANGE_NODE = "change_node";
        public static final String COLUMN_DELETE_NODE = "delete_node";
        public static final String COLUMN_MANAGE_UL_SHARE = "manage_ul_share";
        public static final String COLUMN_MANAGE_DL_SHARE = "manage_dl_share";
        public static final String COLUMN_READ_RECYCLE_BIN = "read_recycle_bin";
        public static final String COLUMN_RESTORE_RECYCLE_BIN = "restore_recycle_bin";
        public static final String COLUMN_DELETE_RECYCLE_BIN = "delete_recycle_bin";

        /**
         * Holds _ID and the twenty-two descriptive columns, twenty-three entries. Despite its name
         * it leaves out all ten permission columns, so a cursor from it cannot be read for
         * permissions.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_TYPE,
                COLUMN_NAME,
                COLUMN_EXTENSION,
                COLUMN_SIZE,
                COLUMN_CLIENT_VERSION,
                COLUMN_SERVER_VERSION,
                COLUMN_COUNT_CHILDREN,
                COLUMN_PARENT_ID,
                COLUMN_PARENT_PATH,
                COLUMN_HASH,
                COLUMN_CREATED_AT,
                COLUMN_CREATED_BY,
                COLUMN_CHANGED_AT,
                COLUMN_CHANGED_BY,
                COLUMN_CLASSIFICATION,
                COLUMN_NOTES,
                COLUMN_COUNT_UPLOAD_SHARES,
                COLUMN_COUNT_DOWNLOAD_SHARES,
                COLUMN_IS_ENCRYPTED,
                COLUMN_IS_FAVORITE,
                COLUMN_DOWNLOAD_STATUS,
                COLUMN_HAS_THUMBNAIL
        };

        /**
         * A short subset of ten entries: _ID, type, name, extension, size, both versions, both
         * parent columns and is_encrypted. It leaves out counts, hashes, timestamps and
         * permissions.
         */
        public static final String[] PROJECTION_BASIC = {
                _ID,
                COLUMN_TYPE,
                COLUMN_NAME,
                COLUMN_EXTENSION,
                COLUMN_SIZE,
                COLUMN_CLIENT_VERSION,
                COLUMN_SERVER_VERSION,
                COLUMN_PARENT_ID,
                COLUMN_PARENT_PATH,
                COLUMN_IS_ENCRYPTED
        };

        /**
         * Holds _ID, the twenty descriptive columns up to is_favorite, and the ten permission
         * columns, thirty-one entries. Unlike PROJECTION_ALL it leaves out download_status and
         * has_thumbnail, so neither projection covers the other.
         */
        public static final String[] PROJECTION_PERMISSION = {
                _ID,
                COLUMN_TYPE,
                COLUMN_NAME,
                COLUMN_EXTENSION,
                COLUMN_SIZE,
                COLUMN_CLIENT_VERSION,
                COLUMN_SERVER_VERSION,
                COLUMN_COUNT_CHILDREN,
                COLUMN_PARENT_ID,
                COLUMN_PARENT_PATH,
                COLUMN_HASH,
                COLUMN_CREATED_AT,
                COLUMN_CREATED_BY,
                COLUMN_CHANGED_AT,
                COLUMN_CHANGED_BY,
                COLUMN_CLASSIFICATION,
                COLUMN_NOTES,
                COLUMN_COUNT_UPLOAD_SHARES,
                COLUMN_COUNT_DOWNLOAD_SHARES,
                COLUMN_IS_ENCRYPTED,
                COLUMN_IS_FAVORITE,
                COLUMN_MANAGE,
                COLUMN_READ_NODE,
                COLUMN_CREATE_NODE,
                COLUMN_CHANGE_NODE,
                COLUMN_DELETE_NODE,
                COLUMN_MANAGE_UL_SHARE,
                COLUMN_MANAGE_DL_SHARE,
                COLUMN_READ_RECYCLE_BIN,
                COLUMN_RESTORE_RECYCLE_BIN,
                COLUMN_DELETE_RECYCLE_BIN
        };

        protected NodeEntry() {
        }
    }

    /**
     * Columns of the files table: path, name, extension, server version and hash.
     */
    public static class FileEntry implements BaseColumns {

        public static final String TABLE = "files";

        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EXTENSION = "extension";
        public static final String COLUMN_SERVER_VERSION = "server_version";
        public static final String COLUMN_HASH = "hash";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_PATH,
                COLUMN_NAME,
                COLUMN_EXTENSION,
                COLUMN_SERVER_VERSION,
                COLUMN_HASH
        };

        protected FileEntry() {
        }
    }

    /**
     * Columns of the uploads table: a batch id, the target parent, the source URI and file name,
     * classification, status, byte counts and an error code.
     */
    public static class UploadEntry implements BaseColumns {

        public static final String TABLE = "uploads";

        /**
         * The batch id column lets several upload rows share one value, unlike the per-row _ID.
         */
        public static final String COLUMN_BATCH_ID = "batch_id";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_FILE_URI = "file_uri";
        public static final String COLUMN_FILE_NAME = "file_name";
        public static final String COLUMN_CLASSIFICATION = "classification";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_BYTES_SEND = "bytes_send";
        public static final String COLUMN_BYTES_TOTAL = "bytes_total";
        public static final String COLUMN_ERROR_CODE = "error_code";

        /**
         * Holds _ID and all nine upload columns, ten entries in declaration order.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_BATCH_ID,
                COLUMN_PARENT_ID,
                COLUMN_FILE_URI,
                COLUMN_FILE_NAME,
                COLUMN_CLASSIFICATION,
                COLUMN_STATUS,
                COLUMN_BYTES_SEND,
                COLUMN_BYTES_TOTAL,
                COLUMN_ERROR_CODE
        };

        protected UploadEntry() {
        }
    }

    /**
     * Columns of the downloads table: creation time, status, a pinned flag, bytes read and total,
     * and an error code.
     */
    public static class DownloadEntry implements BaseColumns {

        public static final String TABLE = "downloads";

        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_IS_PINNED = "is_pinned";
        public static final String COLUMN_BYTES_READ = "bytes_read";
        public static final String COLUMN_BYTES_TOTAL = "bytes_total";
        public static final String COLUMN_ERROR_CODE = "error_code";

        /**
         * The order differs from the declarations: is_pinned is declared second but comes last
         * here, at index 6 of seven entries, so a positional read must use that index.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_CREATED_AT,
                COLUMN_STATUS,
                COLUMN_BYTES_READ,
                COLUMN_BYTES_TOTAL,
                COLUMN_ERROR_CODE,
                COLUMN_IS_PINNED
        };

        protected DownloadEntry() {
        }
    }

    /**
     * Columns of the image_downloads table; these match DownloadEntry's columns except that
     * is_pinned is absent.
     */
    public static class ImageDownloadEntry implements BaseColumns {

        public static final String TABLE = "image_downloads";

        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_BYTES_READ = "bytes_read";
        public static final String COLUMN_BYTES_TOTAL = "bytes_total";
        public static final String COLUMN_ERROR_CODE = "error_code";

        /**
         * Holds _ID and the five image-download columns, six entries; the trailing comma adds no
         * element.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_CREATED_AT,
                COLUMN_STATUS,
                COLUMN_BYTES_READ,
                COLUMN_BYTES_TOTAL,
                COLUMN_ERROR_CODE,
        };

        protected ImageDownloadEntry() {
        }
    }

    /**
     * Columns of the user table: first and last name, email, and four boolean-named flags for
     * EULA, user-name change, password change and encryption.
     */
    public static class UserEntry implements BaseColumns {

        public static final String TABLE = "user";

        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_NEEDS_ACCEPT_EULA = "needs_accept_eula";
        public static final String COLUMN_NEEDS_CHANGE_USER_NAME = "needs_change_user_name";
        public static final String COLUMN_NEEDS_CHANGE_PASSWORD = "needs_change_password";
        public static final String COLUMN_HAS_ENCRYPTION_ENABLED = "has_encryption_enabled";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_FIRST_NAME,
                COLUMN_LAST_NAME,
                COLUMN_EMAIL,
                COLUMN_NEEDS_ACCEPT_EULA,
                COLUMN_NEEDS_CHANGE_USER_NAME,
                COLUMN_NEEDS_CHANGE_PASSWORD,
                COLUMN_HAS_ENCRYPTION_ENABLED,
        };

        protected UserEntry() {
        }
    }

    /**
     * A table with the single column password beside _ID; its projection has two entries.
     */
    public static class EncryptionPasswordEntry implements BaseColumns {

        public static final String TABLE = "encryption_password";

        public static final String COLUMN_PASSWORD = "password";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_PASSWORD
        };

        protected EncryptionPasswordEntry() {
        }
    }

}
