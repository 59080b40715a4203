/*
 * Response carrying the id of a started upload.
 */
package com.pelladex.rest.model;

public class FileUpload {
    public String uploadId;
}
