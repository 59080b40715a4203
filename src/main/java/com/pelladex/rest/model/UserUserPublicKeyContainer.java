/*
 * Ties an id to a public key container, as public fields.
 */
package com.pelladex.rest.model;

public class UserUserPublicKeyContainer {
    public Long id;
    public UserPublicKeyContainer publicKeyContainer;
}
