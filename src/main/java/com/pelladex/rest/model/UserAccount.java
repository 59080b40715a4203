/*
 * User account data: id, names, email, and flags for pending actions and for encryption.
 */
package com.pelladex.rest.model;

/**
 * The Boolean flags stay null when the server leaves them out.
 */
public class UserAccount {
    public Long id;
    public String firstName;
    public String lastName;
    public String email;
    public Boolean needsToAcceptEULA;
    public Boolean needsToChangeUserName;
    public Boolean needsToChangePassword;
    public Boolean isEncryptionEnabled;
}
