/*
 * Enumerates branding result codes, each tied to a number whose sign classifies it: zero is
 * unknown, positive is success and negative is an error.
 */
package com.pelladex.instabrand;

public enum InstabrandResponseCode {

    UNKNOWN(0),
    SUCCESS(1),
    ERROR(-1),

    // Network
    NETWORK_UNKNOWN_ERROR(-100),
    NETWORK_NO_ACCESS(-101),
    NETWORK_HOST_NOT_FOUND(-102),
    NETWORK_COMMUNICATION_ERROR(-103),
    NETWORK_COMMUNICATION_INSECURE(-104),

    // Database
    DATABASE_UNKNOWN_ERROR(-110),

    // Filesystem
    FS_UNKNOWN_ERROR(-120),
    FS_FILE_NOT_FOUND(-121),
    FS_FILE_READ_FAILED(-122),
    FS_FILE_WRITE_FAILED(-123),
    FS_NOT_ENOUGH_FREE_SPACE(-124),

    // Branding
    BRANDING_INVALID(-130),

    // Parameter validation
    VALIDATION_UNKNOWN_ERROR(-200),

    // Server
    SERVER_UNKNOWN_ERROR(-210),
    SERVER_BRANDING_NOT_FOUND(-211),
    SERVER_BRANDING_FILE_NOT_FOUND(-212);

    private int mNumber;

    InstabrandResponseCode(int number) {
        mNumber = number;
    }

    public int getNumber() {
        return mNumber;
    }

    public boolean isUnknown() {
        return mNumber == 0;
    }

    public boolean isSuccess() {
        return mNumber > 0;
    }

    public boolean isError() {
        return mNumber < 0;
    }

    /**
     * Scans all constants for a matching number. An unmatched positive value, such as 7, yields
     * SUCCESS, and an unmatched negative one, such as -999, yields ERROR. 0 matches UNKNOWN, and
     * null also returns UNKNOWN.
     */
    public static InstabrandResponseCode getErrorCode(Integer number) {
        if (number != null) {
            for (InstabrandResponseCode errorCode : InstabrandResponseCode.values()) {
                if (errorCode.mNumber == number) {
                    return errorCode;
                }
            }

            return number > 0 ? SUCCESS : ERROR;
        } else {
            return UNKNOWN;
        }
    }

}
