/*
 * Checked exception from a node fetch. It carries the id of the node that failed and the response
 * code saying why, both fixed in the constructor.
 */
package com.pelladex.client.service.node;

import com.pelladex.rest.PelladexResponseCode;

/**
 * Carries the node whose fetch failed and the response code telling why.
 */
public class NodeFetchException extends Exception {

    private final long mNodeId;
    private final PelladexResponseCode mCode;

    public NodeFetchException(String message, long nodeId, PelladexResponseCode code) {
        super(message);
        mNodeId = nodeId;
        mCode = code;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public PelladexResponseCode getCode() {
        return mCode;
    }
}
