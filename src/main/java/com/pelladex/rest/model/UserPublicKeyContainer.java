/*
 * Holds a public key string and its version string as public fields.
 */
package com.pelladex.rest.model;

public class UserPublicKeyContainer {
    public String version;
    public String publicKey;
}
