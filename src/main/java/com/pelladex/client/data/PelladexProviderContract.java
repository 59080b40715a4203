package com.pelladex.client.data;

import android.content.ContentUris;
import android.net.Uri;

public class PelladexProviderContract {

    // Components
    public final static String CONTENT_AUTHORITY = "com.roedlcloud.rdox.data";
    /**
     * Shared prefixes. Each table appends "/" and its PATH, which gives for example
     * vnd.android.cursor.dir/<authority>/rooms.
     */
    public final static String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + CONTENT_AUTHORITY;

    /**
     * The authority must equal the one under which PelladexProvider is declared, or resolver calls
     * will not reach it.
     */
    public final static Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Private constructor
    private PelladexProviderContract() { }

    private static Uri createContentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    /**
     * withAppendedId adds the id as the last path segment, so the rooms URI plus 5 gives
     * .../rooms/5. The provider reads the id back with ContentUris.parseId.
     */
    public static Uri buildUri(Uri contentUri, long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    public static class Rooms extends DbContract.RoomEntry {

        /**
         * The provider registers its matcher pattern from this constant, so changing it changes
         * the URI. The table name is the separate TABLE constant inherited from
         * DbContract.RoomEntry.
         */
        public static final String PATH = "rooms";

        /**
         * Built once, when the class is initialised.
         */
        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        // Prevents instantiation
        private Rooms() {
        }

        /**
         * Single-row URI: buildUri(3) gives rooms/3, which the provider limits to _id 3.
         */
        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    /**
     * Same pattern as Rooms. DocumentsProviderService updates node rows through Nodes.buildUri.
     */
    public static class Nodes extends DbContract.NodeEntry {

        public static final String PATH = "nodes";

        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        // Prevents instantiation
        private Nodes() {
        }

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    public static class Files extends DbContract.FileEntry {

        public static final String PATH = "files";

        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        // Prevents instantiation
        private Files() {
        }

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    public static class Uploads extends DbContract.UploadEntry {

        public static final String PATH = "uploads";

        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        // Prevents instantiation
        private Uploads() {
        }

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    /**
     * Same pattern. The _ID and status columns that DocumentsProviderService writes come from
     * DbContract.DownloadEntry.
     */
    public static class Downloads extends DbContract.DownloadEntry {

        public static final String PATH = "downloads";

        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        // Prevents instantiation
        private Downloads() {
        }

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }
    }

    public static class ImageDownloads extends DbContract.ImageDownloadEntry {

        /**
         * The MIME types below include this path verbatim, underscore and all.
         */
        public static final String PATH = "image_downloads";

        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        // Prevents instantiation
        private ImageDownloads() {
        }

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }
    }
}
