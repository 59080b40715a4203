/*
 * A bean of one node's permission flags, each false until its setter is called. Only the create
 * flag can be read back through this class.
 */
package com.pelladex.client.model;

/**
 * Permission flags of a node row.
 */
public class NodePermissionData {

    /**
     * Set through setId but never read here.
     */
    private long mId;
    private boolean mManage;
    private boolean mReadNode;
    private boolean mCreateNode;
    private boolean mChangeNode;
    private boolean mDeleteNode;

    public void setId(long id) {
        mId = id;
    }

    public void setManage(boolean manage) {
        mManage = manage;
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

    public void setChangeNode(boolean changeNode) {
        mChangeNode = changeNode;
    }

    public void setDeleteNode(boolean deleteNode) {
        mDeleteNode = deleteNode;
    }

}
