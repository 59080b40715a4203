/*
 * A plain mutable bean with one getter and one setter per field and no validation. The booleans
 * start as false and the id, server version and parent id start as 0 until they are set.
 */
package com.pelladex.client.model;

/**
 * A room as stored in the rooms table: its place in the tree, the server version its subtree was
 * synced at, and the user's permission flags in it.
 */
public class RoomData {

    private long mId;
    private String mName;
    /**
     * Stored as given; nothing here compares it with the versions of the room's nodes.
     */
    private long mServerVersion;
    /**
     * The parent id and parent path are set separately, and this class does not keep them
     * consistent with each other.
     */
    private long mParentId;
    private String mParentPath;
    /**
     * Each permission flag below is stored on its own; the class does not derive one flag from
     * another.
     */
    private boolean mManage;
    private boolean mReadNode;
    private boolean mCreateNode;
    private boolean mChangeNode;
    private boolean mDeleteNode;
    private boolean mManageUlShare;
    private boolean mManageDlShare;
    /**
     * The three recycle bin flags are independent, so a room may allow reading its recycle bin
     * without allowing restore or delete.
     */
    private boolean mReadRecycleBin;
    private boolean mRestoreRecycleBin;
    private boolean mDeleteRecycleBin;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getServerVersion() {
        return mServerVersion;
    }

    public void setServerVersion(long serverVersion) {
        mServerVersion = serverVersion;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public String getParentPath() {
        return mParentPath;
    }

    public void setParentPath(String parentPath) {
        mParentPath = parentPath;
    }

    public boolean isManage() {
        return mManage;
    }

    public void setManage(boolean manage) {
        mManage = manage;
    }

    public boolean isReadNode() {
        return mReadNode;
    }

    public void setReadNode(boolean readNode) {
        mReadNode = readNode;
    }

    public boolean isCreateNode() {
        return mCreateNode;
    }

    public void setCreateNode(boolean createNode) {
        mCreateNode = createNode;
    }

    public boolean isChangeNode() {
        return mChangeNode;
    }

    public void setChangeNode(boolean changeNode) {
        mChangeNode = changeNode;
    }

    public boolean isDeleteNode() {
        return mDeleteNode;
    }

    public void setDeleteNode(boolean deleteNode) {
        mDeleteNode = deleteNode;
    }

    public boolean isManageUlShare() {
        return mManageUlShare;
    }

    public void setManageUlShare(boolean manageUlShare) {
        mManageUlShare = manageUlShare;
    }

    public boolean isManageDlShare() {
        return mManageDlShare;
    }

    public void setManageDlShare(boolean manageDlShare) {
        mManageDlShare = manageDlShare;
    }

    public boolean isReadRecycleBin() {
        return mReadRecycleBin;
    }

    public void setReadRecycleBin(boolean readRecycleBin) {
        mReadRecycleBin = readRecycleBin;
    }

    public boolean isRestoreRecycleBin() {
        return mRestoreRecycleBin;
    }

    public void setRestoreRecycleBin(boolean restoreRecycleBin) {
        mRestoreRecycleBin = restoreRecycleBin;
    }

    public boolean isDeleteRecycleBin() {
        return mDeleteRecycleBin;
    }

    public void setDeleteRecycleBin(boolean deleteRecycleBin) {
        mDeleteRecycleBin = deleteRecycleBin;
    }
}
