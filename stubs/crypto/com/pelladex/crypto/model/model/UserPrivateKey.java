// Small replacement for the client crypto library (com.pelladex.crypto), which no registry serves.
package com.pelladex.crypto.model.model;

/**
 * A user's RSA private key (PKCS#8), encrypted under the encryption password, as base64.
 */
public class UserPrivateKey {

    private String mVersion;
    private String mPrivateKey;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        mPrivateKey = privateKey;
    }

}
