/*
 * Request body listing the ids of the nodes to delete.
 */
package com.pelladex.rest.model;

public class DeleteNodeRequest {
    public Long[] nodeIds;
}
