/*
 * Pairs a versioned private key with the user's public key container; PrivateKeyContainer carries
 * its own version string.
 */
package com.pelladex.rest.model;

public class UserKeyPairContainer {
    public PrivateKeyContainer privateKeyContainer;
    public UserPublicKeyContainer publicKeyContainer;

    public static class PrivateKeyContainer {
        public String version;
        public String privateKey;
    }
}
