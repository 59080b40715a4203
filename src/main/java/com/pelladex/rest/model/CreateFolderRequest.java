/*
 * Request body that creates a folder under parentId.
 */
package com.pelladex.rest.model;

public class CreateFolderRequest {
    public Long parentId;
    public String name;
}
