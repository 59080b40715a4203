/*
 * A mutable bean that is filled field by field through setters. Only the type, name, extension,
 * size and permission can be read back through this class; the other fields have setters but no
 * getters.
 */
package com.pelladex.client.model;

/**
 * A node row of the local database.
 */
public class NodeData {

    private long mId;
    private String mType;
    private String mName;
    private String mExtension;
    /**
     * Size as a long, 0 until it is set.
     */
    private long mSize;
    private long mVersion;
    private long mParentId;
    private String mParentPath;
    private String mHash;
    private String mCreatedAt;
    private String mCreatedBy;
    private String mChangedAt;
    private String mChangedBy;
    /**
     * Set through setEncrypted; this class has no getter for it.
     */
    private boolean mIsEncrypted;
    /**
     * Null until setPermission is called; the given object is stored by reference, so later
     * changes to it show through getPermission.
     */
    private NodePermissionData mPermission;

    public void setId(long id) {
        mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setVersion(long version) {
        mVersion = version;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public void setParentPath(String parentPath) {
        mParentPath = parentPath;
    }

    public void setHash(String hash) {
        mHash = hash;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public void setChangedAt(String changedAt) {
        mChangedAt = changedAt;
    }

    public void setChangedBy(String changedBy) {
        mChangedBy = changedBy;
    }

    public void setEncrypted(boolean isEncrypted) {
        mIsEncrypted = isEncrypted;
    }

    public NodePermissionData getPermission() {
        return mPermission;
    }

    public void setPermission(NodePermissionData permission) {
        mPermission = permission;
    }
}
