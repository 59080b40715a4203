/*
 * Holds a user id together with a file key container, as public fields.
 */
package com.pelladex.rest.model;

public class UserFileKeyContainer {
    public Long userId;
    public FileKeyContainer fileKey;
}
