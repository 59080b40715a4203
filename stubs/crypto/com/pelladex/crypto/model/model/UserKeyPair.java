// Small replacement for the client crypto library (com.pelladex.crypto), which no registry serves.
package com.pelladex.crypto.model.model;

/**
 * A user's key pair.
 */
public class UserKeyPair {

    private UserPrivateKey mUserPrivateKey;
    private UserPublicKey mUserPublicKey;

    public UserPrivateKey getUserPrivateKey() {
        return mUserPrivateKey;
    }

    public void setUserPrivateKey(UserPrivateKey userPrivateKey) {
        mUserPrivateKey = userPrivateKey;
    }

    public UserPublicKey getUserPublicKey() {
        return mUserPublicKey;
    }

    public void setUserPublicKey(UserPublicKey userPublicKey) {
        mUserPublicKey = userPublicKey;
    }

}
