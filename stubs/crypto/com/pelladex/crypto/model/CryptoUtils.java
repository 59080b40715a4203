// Small replacement for the client crypto library (com.pelladex.crypto), which no registry serves.
package com.pelladex.crypto.model;

import org.spongycastle.util.encoders.Base64;

/**
 * Base64 conversion of keys, IVs and tags.
 */
public class CryptoUtils {

    public static String byteArrayToString(byte[] bytes) {
        return Base64.toBase64String(bytes);
    }

    public static byte[] stringToByteArray(String string) {
        return Base64.decode(string);
    }

}
