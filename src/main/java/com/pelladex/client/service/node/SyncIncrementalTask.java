/*
 * Makes the full subtree sync incremental by changing only the test that decides whether a node
 * row gets written.
 */
package com.pelladex.client.service.node;

import com.pelladex.client.PelladexApplication;
import com.pelladex.rest.model.Node;

/**
 * Task that brings a room's subtree up to date from the version the room was last synced at: the
 * walk of SyncFullTask, writing only the nodes that are new or whose version moved, and deleting
 * those the server no longer has.
 */
public class SyncIncrementalTask extends SyncFullTask {

    public SyncIncrementalTask(PelladexApplication application) {
        super(application);
    }

    @Override
    protected boolean needsUpdate(Node node, Long localVersion, long startVersion) {
        // A node is written when it has no local row, when the versions differ, or when its branch
        // version is above the start; local 7, branch 7 and start 5 is still written.
        return localVersion == null || localVersion.longValue() != node.branchVersion
                || node.branchVersion > startVersion;
    }
}
