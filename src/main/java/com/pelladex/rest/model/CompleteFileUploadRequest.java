/*
 * Request body that finishes a file upload under the given name.
 */
package com.pelladex.rest.model;

/**
 * resolutionStrategy is "overwrite", "autorename" or "fail"; fileKey is set only in encrypted
 * rooms.
 */
public class CompleteFileUploadRequest {
    public String fileName;
    public String resolutionStrategy;
    public FileKeyContainer fileKey;
}
