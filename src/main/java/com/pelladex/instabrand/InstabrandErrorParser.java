/*
 * Turns a failed HTTP response from the branding endpoints into an InstabrandResponseCode by
 * switching on its status. The two branding queries share one mapping: 404 becomes
 * SERVER_BRANDING_NOT_FOUND and any other status becomes SERVER_UNKNOWN_ERROR.
 */
package com.pelladex.instabrand;

import com.pelladex.rest.HttpStatus;

import retrofit2.Response;

public class InstabrandErrorParser {

    public static InstabrandResponseCode parseBrandingInfoQueryError(Response response) {
        InstabrandResponseCode code;
        int httpCode = response.code();

        switch (HttpStatus.valueOf(httpCode)) {
            case NOT_FOUND:
                code = InstabrandResponseCode.SERVER_BRANDING_NOT_FOUND;
                break;
            default:
                code = InstabrandResponseCode.SERVER_UNKNOWN_ERROR;
        }

        return code;
    }

    public static InstabrandResponseCode parseBrandingQueryError(Response response) {
        InstabrandResponseCode code;
        int httpCode = response.code();

        switch (HttpStatus.valueOf(httpCode)) {
            case NOT_FOUND:
                code = InstabrandResponseCode.SERVER_BRANDING_NOT_FOUND;
                break;
            default:
                code = InstabrandResponseCode.SERVER_UNKNOWN_ERROR;
        }

        return code;
    }

    /**
     * Takes the raw OkHttp response rather than a Retrofit one. 400 maps to
     * VALIDATION_UNKNOWN_ERROR, 404 to SERVER_BRANDING_FILE_NOT_FOUND, and anything else, such as
     * 500, to SERVER_UNKNOWN_ERROR.
     */
    public static InstabrandResponseCode parseFileDownloadError(okhttp3.Response response) {
        InstabrandResponseCode code;
        int httpCode = response.code();

        switch (HttpStatus.valueOf(httpCode)) {
            case BAD_REQUEST:
                code = InstabrandResponseCode.VALIDATION_UNKNOWN_ERROR;
                break;
            case NOT_FOUND:
                code = InstabrandResponseCode.SERVER_BRANDING_FILE_NOT_FOUND;
                break;
            default:
                code = InstabrandResponseCode.SERVER_UNKNOWN_ERROR;
        }

        return code;
    }

}
