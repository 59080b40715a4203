/*
 * Request body asking for a download share of one node.
 */
package com.pelladex.rest.model;

public class CreateDownloadShareRequest {
    public Long nodeId;
    public Boolean notifyCreator;
    public Boolean sendMail;
}
