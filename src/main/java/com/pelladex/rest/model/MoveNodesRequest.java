/*
 * Request body listing the ids of the nodes to move.
 */
package com.pelladex.rest.model;

public class MoveNodesRequest {
    public Long[] nodeIds;
}
