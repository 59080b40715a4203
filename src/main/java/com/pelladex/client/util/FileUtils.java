/*
 * Helpers for file names and types: they split a name into base name and lower-cased extension,
 * take the last segment of a path, and look up MIME types. Lookups go through Android's
 * MimeTypeMap in one direction and a comma-separated raw resource in the other. An extension can
 * also be classified as audio, image or video against the supported-extension lists. Most methods
 * return null for null or unmatched input instead of throwing.
 */
package com.pelladex.client.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    /**
     * Rooms and folders never get an extension, so a dotted folder name stays whole. nodeType must
     * not be null, because equals is called on it.
     */
    public static String[] getNameAndExtension(String nodeType, String name) {
        if (nodeType.equals(PelladexConstants.NodeTypes.ROOM) || nodeType.equals(PelladexConstants.NodeTypes.FOLDER)) {
            return new String[]{name, null};
        } else {
            return getNameAndExtension(name);
        }
    }

    public static String[] getNameAndExtension(String name) {
        String[] result;

        if (name == null) {
            result = new String[]{null, null};
        } else {
            String fileName;
            String fileExt = null;

            int extIdx = name.lastIndexOf(".");
            // A dot at index 0 (".profile") or at the end ("name.") does not separate an
            // extension; the whole name is returned with a null extension. Example: "Report.PDF"
            // gives {"Report", "pdf"}.
            if ((extIdx == -1) || (extIdx == 0) || (extIdx == (name.length() - 1))) {
                fileName = name;
            } else {
                fileName = name.substring(0, extIdx);
                fileExt = name.substring(extIdx + 1, name.length()).toLowerCase();
            }

            result = new String[]{fileName, fileExt};
        }

        return result;
    }

    public static String getExtensionFromName(String name) {
        String fileExt = null;

        if (name != null) {
            int extIdx = name.lastIndexOf(".");
            // Same rule as getNameAndExtension, but only the extension is returned:
            // "archive.tar.gz" gives "gz" and ".profile" gives null.
            if ((extIdx > 0) && (extIdx < (name.length() - 1))) {
                fileExt = name.substring(extIdx + 1).toLowerCase();
            }
        }

        return fileExt;
    }

    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType != null) {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        } else {
            return null;
        }
    }

    /**
     * Matching uses case-sensitive equals, and the lists are searched audio, then image, then
     * video, with the first hit winning. A null extension matches nothing and gives UNKNOWN.
     */
    public static PelladexConstants.FileType getFileTypeFromExtension(String extension) {
        for (String ext : PelladexConstants.SupportedFileExtensions.AUDIO) {
            if (ext != null && ext.equals(extension)) {
                return PelladexConstants.FileType.AUDIO;
            }
        }
        for (String ext : PelladexConstants.SupportedFileExtensions.IMAGE) {
            if (ext != null && ext.equals(extension)) {
                return PelladexConstants.FileType.IMAGE;
            }
        }
        for (String ext : PelladexConstants.SupportedFileExtensions.VIDEO) {
            if (ext != null && ext.equals(extension)) {
                return PelladexConstants.FileType.VIDEO;
            }
        }
        return PelladexConstants.FileType.UNKNOWN;
    }

    /**
     * A null MIME type, or one that MimeTypeMap has no extension for, becomes a null extension and
     * therefore UNKNOWN.
     */
    public static PelladexConstants.FileType getFileTypeFromMimeType(String mimeType) {
        String extension = getExtensionFromMimeType(mimeType);
        return getFileTypeFromExtension(extension);
    }

    /**
     * "dir/file.txt" gives "file.txt", "dir/" gives null and "file.txt" comes back unchanged.
     * filePath must not be null.
     */
    public static String getFileNameFromPath(String filePath) {
        String filename;

        int slashIndex = filePath.lastIndexOf("/");

        if (slashIndex >= 0) {
            if (slashIndex < filePath.length() - 1) {
                filename = filePath.substring(slashIndex + 1);
            } else {
                filename = null;
            }
        } else {
            filename = filePath;
        }

        return filename;
    }

    /**
     * Scans the raw mime_types resource line by line and returns the second field of the first
     * line whose first field exactly equals extension. It returns null when no line matches or
     * reading fails.
     */
    public static String determineMimeTypeFromExtension(Context context, String extension) {
        BufferedReader reader = null;

        try {
            String value;

            Resources resources = context.getResources();
            InputStream file = resources.openRawResource(R.raw.mime_types);

            reader = new BufferedReader(new InputStreamReader(file, "UTF8"));

            // each line maps an extension to a MIME type: "extension,mimeType"
            while ((value = reader.readLine()) != null) {
                String[] valueArray = value.split(",");
                if (valueArray[0].equals(extension)) {
                    // Returning from inside the try still runs the finally block, so the reader is
                    // closed on a match too.
                    return valueArray[1];
                }
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "File system IO error occurred at reading MIME types map.", e);
        } finally {
            // The reader is null when the failure happens before the BufferedReader is created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Error while closing streams!", e);
                }
            }
        }

        return null;
    }
}
