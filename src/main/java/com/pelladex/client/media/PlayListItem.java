/*
 * Immutable pair of a node id and its name; PlayerService looks items up by node id only.
 */
package com.pelladex.client.media;

/**
 * One audio file of the played folder.
 */
public class PlayListItem {
    private final long mNodeId;
    private final String mName;

    public PlayListItem(long nodeId, String name) {
        mNodeId = nodeId;
        mName = name;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public String getName() {
        return mName;
    }
}
