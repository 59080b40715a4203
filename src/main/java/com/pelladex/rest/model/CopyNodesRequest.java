/*
 * Request body listing the ids of the nodes to copy.
 */
package com.pelladex.rest.model;

public class CopyNodesRequest {
    public Long[] nodeIds;
}
