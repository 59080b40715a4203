// Small replacement for the client crypto library (com.pelladex.crypto), which no registry serves.
package com.pelladex.crypto.model.model;

/**
 * A block of encrypted data; the GCM tag is set on the last block.
 */
public class EncryptedDataContainer {

    private byte[] mContent;
    private byte[] mTag;

    public EncryptedDataContainer(byte[] content, byte[] tag) {
        mContent = content;
        mTag = tag;
    }

    public byte[] getContent() {
        return mContent;
    }

    public byte[] getTag() {
        return mTag;
    }

}
