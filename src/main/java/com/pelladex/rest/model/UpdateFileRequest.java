/*
 * Request body carrying a file's new name.
 */
package com.pelladex.rest.model;

public class UpdateFileRequest {
    public String name;
}
