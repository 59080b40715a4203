/*
 * Turns a failed token refresh response into a response code. The body is read through
 * PelladexErrorParser.parseErrorBody, so it is consumed here and can't be read again. A missing
 * body or error field becomes the empty string, known OAuth error values map directly, and
 * anything else falls back on the HTTP status.
 */
package com.pelladex.rest.parser;

import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.OAuthErrorResponse;

import retrofit2.Response;

/**
 * Maps failed OAuth token responses to PelladexResponseCode by the OAuth error code in the body
 * ("error"); a 401 without one counts as an unauthorized client.
 */
public class OAuthErrorParser {

    public static PelladexResponseCode parseOAuthRefreshError(Response response) {
        OAuthErrorResponse errorResponse =
                PelladexErrorParser.parseErrorBody(response, OAuthErrorResponse.class);
        // A switch on a null String throws NullPointerException, so null becomes the empty string,
        // which matches no case and reaches default.
        String error = (errorResponse != null && errorResponse.error != null) ?
                errorResponse.error : "";

        switch (error) {
            case "invalid_grant":
                return PelladexResponseCode.OAUTH_REFRESH_TOKEN_INVALID;
            case "invalid_client":
            case "unauthorized_client":
                return PelladexResponseCode.OAUTH_CLIENT_UNAUTHORIZED;
            case "unsupported_grant_type":
                return PelladexResponseCode.OAUTH_GRANT_TYPE_NOT_SUPPORTED;
            default:
                // For example, body error "invalid_scope" with status 400 gives
                // OAUTH_UNKNOWN_ERROR, and the same body with status 401 gives
                // OAUTH_CLIENT_UNAUTHORIZED.
                return response.code() == HttpStatus.UNAUTHORIZED.value() ?
                        PelladexResponseCode.OAUTH_CLIENT_UNAUTHORIZED :
                        PelladexResponseCode.OAUTH_UNKNOWN_ERROR;
        }
    }
}
