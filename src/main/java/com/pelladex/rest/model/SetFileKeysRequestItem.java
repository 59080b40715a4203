/*
 * One entry holding the file key for one file and one user.
 */
package com.pelladex.rest.model;

public class SetFileKeysRequestItem {
    public Long fileId;
    public Long userId;
    public FileKeyContainer fileKey;
}
