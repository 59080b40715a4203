/*
 * Response body with two arrays, one of file key wrappers and one of user public key wrappers.
 */
package com.pelladex.rest.model;

/**
 * The file keys the requester holds and the users who still lack one.
 */
public class MissingFileKeys {
    public FileFileKeyContainer[] files;
    public UserUserPublicKeyContainer[] users;
}
