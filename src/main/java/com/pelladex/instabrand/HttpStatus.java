package com.pelladex.instabrand;

/**
 * The HTTP statuses InstabrandErrorParser tells apart. Any other status maps to UNKNOWN.
 */
public enum HttpStatus {

    UNKNOWN(0),
    BAD_REQUEST(400),
    NOT_FOUND(404);

    private final int mValue;

    HttpStatus(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Never returns null: an unlisted status gives UNKNOWN.
     */
    public static HttpStatus valueOf(int value) {
        for (HttpStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
