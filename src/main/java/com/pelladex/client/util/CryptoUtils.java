/*
 * Every call to decrypt throws UnsupportedOperationException, whatever its input, so no caller
 * ever gets a value back.
 */
package com.pelladex.client.util;

/**
 * Decryption of values the app keeps hidden in its resources (OAuth client id and secret, read
 * only by OAuthTokenRefresher, which nothing creates). This build has no decoder for them.
 */
public class CryptoUtils {

    public static String decrypt(String encryptedString) {
        throw new UnsupportedOperationException("Decryption of hidden resource values is not available.");
    }

}
