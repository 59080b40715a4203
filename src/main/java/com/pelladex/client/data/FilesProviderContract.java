package com.pelladex.client.data;

import android.net.Uri;

/**
 * Content URIs of the app's own files, served by FilesProvider: files/uploads/<fileName> and
 * files/downloads/<nodeId>. The last path segment is the file name.
 */
public class FilesProviderContract {

    public final static String CONTENT_AUTHORITY = "com.roedlcloud.rdox.files";

    public final static Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Private constructor
    private FilesProviderContract() { }

    public static class Uploads {

        public static final String PATH = "uploads";

        // Prevents instantiation
        private Uploads() {
        }

        public static Uri buildUri(String fileName) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH).appendPath(fileName).build();
        }
    }

    public static class Downloads {

        public static final String PATH = "downloads";

        // Prevents instantiation
        private Downloads() {
        }

        public static Uri buildUri(long nodeId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH).appendPath(Long.toString(nodeId)).build();
        }
    }

}
