/*
 * A node as sent by the server, with optional nested children for tree listings. Boxed fields stay
 * null when absent, unlike the primitive flags.
 */
package com.pelladex.rest.model;

/**
 * A room, folder or file (type "room", "folder" or "file"). parentId is null at the top level;
 * dates are ISO 8601 strings. The flags are false when the server leaves them out.
 */
public class Node {
    public Long id;
    public String type;
    public String name;
    public Long parentId;
    public String parentPath;
    public Long size;
    public String hash;
    public Long branchVersion;
    public String createdAt;
    public UserInfo createdBy;
    public String updatedAt;
    public UserInfo updatedBy;
    public Integer classification;
    public String notes;
    /**
     * The counts are boxed, so null means the value was not sent rather than zero.
     */
    public Integer cntChildren;
    public Integer cntUploadShares;
    public Integer cntDownloadShares;
    public boolean isEncrypted;
    public boolean isFavorite;
    /**
     * Null when not sent; inside it, every absent flag reads as false.
     */
    public Permissions permissions;
    /**
     * Nested Node objects, null when the response carries no children.
     */
    public Node[] children;

    public static class UserInfo {
        public String displayName;
    }

    public static class Permissions {
        public boolean manage;
        public boolean read;
        public boolean create;
        public boolean change;
        public boolean delete;
        public boolean manageUploadShare;
        public boolean manageDownloadShare;
        public boolean readRecycleBin;
        public boolean restoreRecycleBin;
        public boolean deleteRecycleBin;
    }
}
