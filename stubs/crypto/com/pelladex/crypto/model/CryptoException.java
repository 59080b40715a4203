// Small replacement for the client crypto library (com.pelladex.crypto), which no registry serves.
package com.pelladex.crypto.model;

/**
 * A failed crypto operation. A bad GCM tag has spongycastle's InvalidCipherTextException as
 * cause.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

}
