// Small replacement for the client crypto library (com.pelladex.crypto), which no registry serves.
package com.pelladex.crypto.model.model;

/**
 * A block of plain data.
 */
public class PlainDataContainer {

    private byte[] mContent;

    public PlainDataContainer(byte[] content) {
        mContent = content;
    }

    public byte[] getContent() {
        return mContent;
    }

}
