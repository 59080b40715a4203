/*
 * Request body that starts a file upload under a parent node.
 */
package com.pelladex.rest.model;

public class CreateFileUploadRequest {
    public Long parentId;
    public String name;
    public Integer classification;
}
