/*
 * Enumerates the results the client can report, pairing a signed number with a string resource for
 * its text. Positive numbers are successes, 0 is unknown, -1 is cancellation and lower values are
 * errors. The errors fall into numeric bands that the is...Error methods test. getErrorCode turns
 * a number back into a constant.
 */
package com.pelladex.rest;

public enum PelladexResponseCode {

    UNKNOWN(0, R.string.R0),
    SUCCESS(1, R.string.S1),
    /**
     * The success variants reuse the generic success text, so a caller that only shows the text
     * cannot tell them apart from SUCCESS.
     */
    AUTH_TOKEN_CREATED(200, R.string.S1),
    AUTH_TOKEN_STILL_VALID(201, R.string.S1),

    // General
    CANCELLATION(-1, R.string.C1),
    ERROR(-2, R.string.E1),

    // Connection
    NETWORK_UNKNOWN_ERROR(-100, R.string.E100),
    NETWORK_NO_ACCESS(-101, R.string.E101),
    NETWORK_COMMUNICATION_ERROR(-102, R.string.E102),
    NETWORK_COMMUNICATION_INSECURE(-103, R.string.E103),

    // Database
    DATABASE_UNKNOWN_ERROR(-120, R.string.E120),

    // Content provider
    PROVIDER_UNKNOWN_ERROR(-130, R.string.E130),
    PROVIDER_NODE_NOT_FOUND(-131, R.string.E131),
    PROVIDER_ROOM_NOT_FOUND(-132, R.string.E132),
    PROVIDER_FOLDER_NOT_FOUND(-133, R.string.E133),
    PROVIDER_FILE_NOT_FOUND(-134, R.string.E134),

    // File system
    FS_UNKNOWN_ERROR(-150, R.string.E150),
    FS_FOLDER_NOT_FOUND(-151, R.string.E151),
    FS_FILE_NOT_FOUND(-152, R.string.E152),
    FS_FILE_READ_FAILED(-153, R.string.E153),
    FS_FILE_WRITE_FAILED(-154, R.string.E154),
    FS_FILE_CORRUPT(-155, R.string.E155),
    FS_NOT_ENOUGH_FREE_SPACE(-156, R.string.E156),

    // Permissions
    PERMISSION_NO_READ_EXTERNAL(-170, R.string.E170),
    PERMISSION_NO_WRITE_EXTERNAL(-171, R.string.E171),

    // Cryptography
    CRYPTO_UNKNOWN_ERROR(-190, R.string.E190),
    CRYPTO_KEY_PAIR_NOT_SET(-191, R.string.E191),
    CRYPTO_KEY_PAIR_GENERATION_FAILED(-192, R.string.E192),
    CRYPTO_PASSWORD_NOT_SET(-193, R.string.E193),
    CRYPTO_PASSWORD_INVALID(-194, R.string.E194),
    CRYPTO_ENCRYPTION_FAILED(-195, R.string.E195),
    CRYPTO_DECRYPTION_FAILED(-196, R.string.E196),
    CRYPTO_BAD_MAC(-197, R.string.E197),
    CRYPTO_COPY_MOVE_NOT_ALLOWED(-198, R.string.E198),
    CRYPTO_SHARE_LINK_NOT_SUPPORTED(-199, R.string.E199),

    // OAuth service
    OAUTH_UNKNOWN_ERROR(-210, R.string.E210),
    OAUTH_CLIENT_UNAUTHORIZED(-211, R.string.E211),
    OAUTH_GRANT_TYPE_NOT_SUPPORTED(-212, R.string.E212),
    OAUTH_AUTHORIZATION_FAILED(-213, R.string.E213),
    OAUTH_AUTHORIZATION_INVALID(-214, R.string.E214),
    OAUTH_AUTHORIZATION_CODE_INVALID(-215, R.string.E215),
    OAUTH_REFRESH_TOKEN_INVALID(-216, R.string.E216),

    // Authentication service
    AUTH_UNKNOWN_ERROR(-300, R.string.E300),
    AUTH_UNAUTHORIZED(-301, R.string.E301),
    AUTH_INVALID_USERNAME_PASSWORD(-302, R.string.E302),
    AUTH_INVALID_METHOD(-303, R.string.E303),
    AUTH_INVALID_LANGUAGE(-304, R.string.E304),
    AUTH_AD_DOMAIN_MISSING(-305, R.string.E305),
    AUTH_USER_TEMPORARY_LOCKED(-306, R.string.E306),
    AUTH_USER_LOCKED(-307, R.string.E307),
    AUTH_USER_EXPIRED(-308, R.string.E308),

    // Preconditions
    PRECONDITION_UNKNOWN_ERROR(-320, R.string.E320),
    PRECONDITION_MUST_ACCEPT_EULA(-321, R.string.E321),
    PRECONDITION_MUST_CHANGE_USER_NAME(-322, R.string.E322),
    PRECONDITION_MUST_CHANGE_PASSWORD(-323, R.string.E323),

    // Parameter validation
    VALIDATION_UNKNOWN_ERROR(-330, R.string.E330),
    VALIDATION_NOT_A_ROOM(-331, R.string.E331),
    VALIDATION_NOT_A_FOLDER(-332, R.string.E332),
    VALIDATION_NOT_A_FILE(-333, R.string.E333),
    VALIDATION_INVALID_TARGET_NODE(-334, R.string.E334),
    VALIDATION_BAD_FILE_NAME(-335, R.string.E335),
    VALIDATION_INVALID_FILE_CLASSIFICATION(-336, R.string.E336),
    VALIDATION_EXPIRATION_DATE_IN_PAST(-337, R.string.E337),
    VALIDATION_EXPIRATION_DATE_TOO_LATE(-338, R.string.E338),
    VALIDATION_FILE_KEY_MISSING(-339, R.string.E339),
    VALIDATION_FOLDER_FILE_ALREADY_EXISTS(-340, R.string.E340),
    VALIDATION_ROOM_ALREADY_EXISTS(-341, R.string.E341),
    VALIDATION_FOLDER_ALREADY_EXISTS(-342, R.string.E342),
    VALIDATION_FILE_ALREADY_EXISTS(-343, R.string.E343),
    VALIDATION_CAN_NOT_OVERWRITE_CONTAINER_NODE(-344, R.string.E344),
    VALIDATION_NODES_NOT_IN_SAME_PARENT(-345, R.string.E345),
    VALIDATION_PATH_TOO_LONG(-346, R.string.E346),
    VALIDATION_INVALID_USER_KEY_PAIR(-347, R.string.E347),
    VALIDATION_ROOM_NOT_ENCRYPTED(-348, R.string.E348),
    VALIDATION_SOURCE_ROOM_NOT_ENCRYPTED(-349, R.string.E349),
    VALIDATION_TARGET_ROOM_NOT_ENCRYPTED(-350, R.string.E350),

    // Permissions
    PERMISSION_ERROR(-360, R.string.E360),
    PERMISSION_SHARE_ERROR(-361, R.string.E361),
    PERMISSION_READ_ERROR(-362, R.string.E362),
    PERMISSION_CREATE_ERROR(-363, R.string.E363),
    PERMISSION_UPDATE_ERROR(-364, R.string.E364),

    // Server
    SERVER_UNKNOWN_ERROR(-400, R.string.E400),
    SERVER_NODE_NOT_FOUND(-401, R.string.E401),
    SERVER_FOLDER_FILE_NOT_FOUND(-402, R.string.E402),
    SERVER_ROOM_NOT_FOUND(-403, R.string.E403),
    SERVER_FOLDER_NOT_FOUND(-404, R.string.E404),
    SERVER_FILE_NOT_FOUND(-405, R.string.E405),
    SERVER_TARGET_NODE_NOT_FOUND(-406, R.string.E406),
    SERVER_TARGET_ROOM_FOLDER_NOT_FOUND(-407, R.string.E407),
    SERVER_TARGET_ROOM_NOT_FOUND(-408, R.string.E408),
    SERVER_TARGET_FOLDER_NOT_FOUND(-409, R.string.E409),
    SERVER_FILE_SEGMENT_NOT_FOUND(-410, R.string.E410),
    SERVER_FILE_SEGMENT_INVALID(-411, R.string.E411),
    SERVER_FILE_KEY_NOT_FOUND(-412, R.string.E412),
    SERVER_INSUFFICIENT_STORAGE(-413, R.string.E413),
    SERVER_USER_NOT_FOUND(-414, R.string.E414),
    SERVER_USER_ALREADY_APPROVED_EULA(-415, R.string.E415),
    SERVER_USER_CAN_NOT_CHANGE_NAME(-416, R.string.E416),
    SERVER_USER_ALREADY_EXISTS(-417, R.string.E417),
    SERVER_USER_CAN_NOT_CHANGE_PASSWORD(-418, R.string.E418),
    SERVER_USER_CAN_NOT_RESET_PASSWORD(-419, R.string.E419),
    SERVER_USER_RESET_PASSWORD_EVERY_5_MINUTES(-420, R.string.E420),
    SERVER_USER_KEY_PAIR_ALREADY_SET(-421, R.string.E421),
    SERVER_USER_KEY_PAIR_NOT_FOUND(-422, R.string.E422),
    SERVER_UPDATED(-423, R.string.E423),

    // Media errors
    MEDIA_PLAYBACK_ERROR(-500, R.string.E500),
    /**
     * The media band skips -501 and -502, so a lookup of either number falls back to ERROR.
     */
    MEDIA_UNSUPPORTED_DRM(-503, R.string.E503),
    MEDIA_DECODER_QUERY_FAILED(-504, R.string.E504),
    MEDIA_NO_SECURE_DECODER(-505, R.string.E505),
    MEDIA_NO_DECODER(-506, R.string.E506),
    MEDIA_DECODER_INSTANTIATING_FAILURE(-507, R.string.E507),
    MEDIA_FILE_DELETED(-508, R.string.E508),
    MEDIA_NOT_SUPPORTED(-509, R.string.E509);

    private int mNumber;
    /**
     * String resource id for the text of this code; the three success constants share one id.
     */
    private int mTextResId;

    PelladexResponseCode(int number, int textResId) {
        mNumber = number;
        mTextResId = textResId;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getTextResId() {
        return mTextResId;
    }

    public boolean isUnknown() {
        return mNumber == 0;
    }

    /**
     * Covers SUCCESS and both AUTH_TOKEN codes.
     */
    public boolean isSuccess() {
        return mNumber > 0;
    }

    public boolean isCancellation() {
        return mNumber == -1;
    }

    /**
     * Uses < -1 so that CANCELLATION is excluded; ERROR at -2 is the highest number that counts.
     */
    public boolean isError() {
        return mNumber < -1;
    }

    /**
     * Each band test includes its upper bound and excludes its lower one. This band holds the four
     * NETWORK codes from -100 to -103.
     */
    public boolean isNetworkError() {
        return mNumber <= -100 && mNumber > -110;
    }

    /**
     * Spans -120 to -149, so the PROVIDER codes from -130 to -134 also count as database errors.
     */
    public boolean isDatabaseError() {
        return mNumber <= -120 && mNumber > -150;
    }

    /**
     * Spans -150 to -169, which holds the FS codes.
     */
    public boolean isFileSystemError() {
        return mNumber <= -150 && mNumber > -170;
    }

    /**
     * Spans -170 to -189, which holds the two external-storage permission codes; the PERMISSION
     * codes from -360 to -364 lie outside it.
     */
    public boolean isPermissionError() {
        return mNumber <= -170 && mNumber > -190;
    }

    /**
     * Spans -190 to -209, which holds the CRYPTO codes.
     */
    public boolean isCryptoError() {
        return mNumber <= -190 && mNumber > -210;
    }

    /**
     * Spans -210 to -219, the band of the OAUTH codes.
     */
    public boolean isConfigError() {
        return mNumber <= -210 && mNumber > -220;
    }

    /**
     * Spans -300 to -329, so the PRECONDITION codes from -320 to -323 count here alongside the
     * AUTH codes.
     */
    public boolean isAuthError() {
        return mNumber <= -300 && mNumber > -330;
    }

    /**
     * Spans -330 to -399, which takes in the VALIDATION codes and also the PERMISSION codes from
     * -360 to -364.
     */
    public boolean isValidationError() {
        return mNumber <= -330 && mNumber > -400;
    }

    /**
     * Spans -400 to -499, which holds all SERVER codes.
     */
    public boolean isServerError() {
        return mNumber <= -400 && mNumber > -500;
    }

    /**
     * Spans -500 to -519, which holds all MEDIA codes. ERROR at -2 matches none of the band tests.
     */
    public boolean isMediaError() {
        return mNumber <= -500 && mNumber > -520;
    }

    /**
     * Scans all constants in order for an equal number. With no match, a positive value such as
     * 250 yields SUCCESS and a negative one such as -502 yields ERROR. 0 matches UNKNOWN, -1
     * matches CANCELLATION, and null gives UNKNOWN. null is checked first because comparing it
     * with an int would unbox it and throw a NullPointerException.
     */
    public static PelladexResponseCode getErrorCode(Integer number) {
        if (number != null) {
            for (PelladexResponseCode errorCode : PelladexResponseCode.values()) {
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
