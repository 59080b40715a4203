/*
 * Collects the app's fixed values in one place: date patterns, time and size units, codes for
 * nodes, statuses and preferences, and lists of file extensions used to sort files into kinds.
 * Most values sit in nested interfaces, whose fields are implicitly public static final, and the
 * rest are in a few enums. Several values are written to preferences as raw numbers or strings by
 * PelladexSettings, such as the layout ordinal, the app icon code and the root node id. Changing
 * one of those values changes how data that is already stored will be read.
 */
package com.pelladex.client;

public class PelladexConstants
{
    // Date constants
    public static final String DATE_FORMAT_DB = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Underscores and hyphens take the place of spaces and colons, so the formatted text can be
     * used inside a file name.
     */
    public static final String DATE_FORMAT_FILE = "yyyy-MM-dd_HH-mm-ss";
    /**
     * MMM gives the month's abbreviated name in the formatter's locale, so the text differs
     * between languages.
     */
    public static final String DATE_FORMAT_VIEW_LONG = "d. MMM yyyy, HH:mm";
    public static final String DATE_FORMAT_VIEW_SHORT = "d. MMM yyyy";

    /**
     * Time units are in milliseconds, so MINUTE is 60,000 and HOUR is 3,600,000; both int products
     * fit before they widen to long.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * 1000;
    public static final long HOUR = 60 * 60 * 1000;
    /**
     * Size units are decimal, so MB is 1,000,000 and GB is 1,000,000,000 bytes rather than powers
     * of 1024.
     */
    public static final long KB = 1000;
    public static final long MB = 1000 * KB;
    public static final long GB = 1000 * MB;

    /**
     * In OAuth bearer usage, this word goes before the access token in an Authorization header.
     */
    public static final String OAUTH_TOKEN_TYPE = "Bearer";

    // Signature permission (declared in the manifest) that the senders of the app's events hold
    public static final String PERMISSION_EVENT = "com.roedlcloud.rdox.permission.EVENT";

    public interface NodeIds
    {
        /**
         * Also the default camera upload folder id in PelladexSettings.
         */
        long ROOT = 0;
    }

    public interface NodeTypes
    {
        String /* NodeType */ ROOT = "root";
        String /* NodeType */ FOLDER = "folder";
        String /* NodeType */ FILE = "file";
        String /* NodeType */ ROOM = "room";
    }

    public interface NodeClassification
    {
        int PUBLIC = 1;
        int INTERNAL = 2;
        int CONFIDENTIAL = 3;
        int STRICTLY_CONFIDENTIAL = 4;
    }

    public interface ResolutionStrategy
    {
        String /* ResolutionStrategy */ AUTO_RENAME = "autorename";
        String /* ResolutionStrategy */ OVERWRITE = "overwrite";
        String /* ResolutionStrategy */ FAIL = "fail";
    }

    public interface OAuthGrantTypes
    {
        String PASSWORD = "password";
        String AUTHORIZATION_CODE = "authorization_code";
        String IMPLICIT = "implicit";
        String REFRESH_TOKEN = "refresh_token";
    }

    public interface AuthMethods
    {
        String SQL = "sql";
        String AD = "active_directory";
    }

    public interface SystemConfigs
    {
        String EULA_ACTIVE = "eula_active";
        String ALLOW_WEAK_PASSWORDS = "allow_system_global_weak_password";
    }

    public interface WebUiPaths
    {
        String SHARE_DOWNLOAD_LINK = "/#/public/shares-downloads";
    }

    public interface ServerUrls
    {
        String HEROES = "https://heroes.pelladex.com";
        String TEAM = "https://pelladex.team";
    }

    /**
     * Job ids and notification ids are separate id spaces, so job 1 here and notification 1 below
     * do not clash.
     */
    public interface JobIds
    {
        // Job id camera upload
        int CAMERA_OBSERVER = 1;
    }

    /**
     * Android treats a notification posted with an id already in use as a replacement, so each
     * value here must stay distinct.
     */
    public interface NotificationIds
    {
        // Notification id for upload service
        int UPLOAD_NOTIFIER = 1;

        // Notification id for camera upload
        int CAMERA_UPLOAD_NOTIFIER = 2;

        // Notification id for document provider
        int DOCUMENT_PROVIDER_NOTIFIER = 3;

        // Notification id for audio player
        int AUDIO_PLAYER_NOTIFIER = 4;
    }

    public interface ThumbnailStatus
    {
        /** No thumbnail available. */
        int HAS_NO_THUMBNAIL = 0;

        /** Thumbnail available. */
        int HAS_THUMBNAIL = 1;

        /** Thumbnail refers to corrupted image file. */
        int CORRUPTED_IMAGE = -1;
    }

    /**
     * Downloads and uploads share codes 0 to 6, so the same number means the same stage in both;
     * only downloads have PINNED.
     */
    public interface DownloadStatus
    {
        int NONE = 0;

        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;

        int CANCELED = 4;

        int FINISHED = 5;
        int FAILED = 6;

        int PINNED = 7;
    }

    public interface UploadStatus
    {
        int NONE = 0;

        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;

        int CANCELED = 4;

        int FINISHED = 5;
        int FAILED = 6;
    }

    public enum SortMethod
    {
        NAME, EXTENSION, LAST_MODIFIED, SIZE_USED
    }

    public enum LayoutType
    {
        /**
         * PelladexSettings stores ordinal() and reads 0 as LIST and any other value as GRID, so
         * this order must not change.
         */
        LIST, GRID
    }

    public enum FileType
    {
        AUDIO, IMAGE, TEXT, VIDEO, UNKNOWN
    }

    public enum FileFilter
    {
        NONE, AUDIO, DOCUMENT, IMAGE, VIDEO
    }

    /**
     * PelladexSettings stores these codes as decimal strings, with "1" as the default, and parses
     * them back with Integer.parseInt.
     */
    public interface AppIcons
    {
        int DEFAULT = 1;
        int RED = 2;
        int WHITE = 3;
    }

    /**
     * PelladexSettings uses ALL as the default when no camera upload choice is stored.
     */
    public interface CameraUploadItems
    {
        String PHOTOS = "photos";
        String ALL = "all";
    }

    /**
     * These lists are narrower than the matching FileExtensions lists; for example, mid and tif
     * appear only there.
     */
    public interface SupportedFileExtensions
    {
        /**
         * Entries are lowercase with no leading dot, so an extension must be normalised the same
         * way before it is looked up. Each array is one shared mutable instance, so callers must
         * not write into it.
         */
        static String[] AUDIO = {"aac", "m4a", "mp3", "ogg", "wav"};
        static String[] IMAGE = {"bmp", "gif", "jpeg", "jpg", "png"};
        static String[] VIDEO = {"3gp", "m4v", "mkv", "mov", "mp4", "webm"};
    }

    public interface FileExtensions
    {
        static String[] AUDIO = {"aac", "m4a", "mid", "midi", "mp3", "mpa", "ogg", "voc", "wav", "wma"};
        static String[] IMAGE = {"bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff", "xcf"};
        static String[] EXCEL = {"xls", "xlsm", "xlsx"};
        static String[] PDF = {"pdf"};
        static String[] POWERPOINT = {"ppt", "pptm", "pptx"};
        static String[] TEXT = {"txt"};
        static String[] VIDEO = {"avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "ogg", "vob", "webm", "wmv"};
        static String[] WORD = {"doc", "docm", "docx"};
    }

    public interface FileCategories
    {
        /**
         * AUDIO, IMAGE and VIDEO repeat the FileExtensions lists, and DOCUMENT joins the WORD,
         * PDF, POWERPOINT, TEXT and EXCEL lists. Because ogg is in both AUDIO and VIDEO, the kind
         * given to an ogg file depends on which list is checked first.
         */
        static String[] AUDIO = {"aac", "m4a", "mid", "midi", "mp3", "mpa", "ogg", "voc", "wav", "wma"};
        static String[] DOCUMENT = {"doc", "docm", "docx", "pdf", "ppt", "pptm", "pptx", "txt", "xls", "xlsm", "xlsx"};
        static String[] IMAGE = {"bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff", "xcf"};
        static String[] TEXT = {"txt"};
        static String[] VIDEO = {"avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "ogg", "vob", "webm", "wmv"};
    }

    public interface FilePaths
    {
        /**
         * These are bare relative names with no separator, meant to be joined under a base
         * directory.
         */
        static String BRANDING = "branding";
        static String DOWNLOADS = "downloads";
        static String IMAGES = "images";
        static String THUMBNAILS = "thumbnails";
        static String UPLOADS = "uploads";
    }

}
