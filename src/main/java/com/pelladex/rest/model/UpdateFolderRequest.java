/*
 * Request body carrying a folder's new name.
 */
package com.pelladex.rest.model;

public class UpdateFolderRequest {
    public String name;
}
