// Small replacement for the client crypto library (com.pelladex.crypto), which no registry serves.
package com.pelladex.crypto.model.model;

/**
 * A file key whose key is RSA-OAEP encrypted for one user; IV, tag and version as in the plain key.
 */
public class EncryptedFileKey {

    private String mKey;
    private String mIv;
    private String mTag;
    private String mVersion;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getIv() {
        return mIv;
    }

    public void setIv(String iv) {
        mIv = iv;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

}
