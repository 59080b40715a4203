/*
 * Each public parse method fixes the meaning of five HTTP statuses for one kind of call and hands
 * them to parseError. parseError first reads the error body through parseErrorBody and checks it
 * for a known errorCode. Only if none matches does it fall back on the status and the caller's
 * five values. A response passes through one parse method only, because reading the body consumes
 * it.
 */
package com.pelladex.rest.parser;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.ErrorResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

import static com.pelladex.rest.PelladexResponseCode.*;

/**
 * Maps failed responses to PelladexResponseCode. An errorCode in the error body (see below) wins;
 * else the HTTP status decides: each parse method names what 400, 401, 403, 404 and 409 mean for
 * its call (null keeps the standard meaning), 507 is SERVER_INSUFFICIENT_STORAGE and any other
 * status SERVER_UNKNOWN_ERROR. An empty or non-JSON body counts as no body.
 */
public class PelladexErrorParser {

    /**
     * Used only by the debug log in parseErrorBody.
     */
    private static final String LOG_TAG = PelladexErrorParser.class.getSimpleName();

    // Error body codes that tell apart failures sharing an HTTP status (status * 100 + n)
    private static final int ERROR_INVALID_AUTH_METHOD = 40001;
    private static final int ERROR_INVALID_LANGUAGE = 40002;
    private static final int ERROR_AD_DOMAIN_MISSING = 40003;
    /**
     * The 401xx codes report lock and expiry states that the status alone would reduce to
     * AUTH_UNAUTHORIZED or the caller's unauthorized value.
     */
    private static final int ERROR_USER_TEMPORARY_LOCKED = 40101;
    private static final int ERROR_USER_LOCKED = 40102;
    private static final int ERROR_USER_EXPIRED = 40103;
    /**
     * The 403xx codes become PRECONDITION_ codes, which outrank any forbidden value a parse method
     * passes.
     */
    private static final int ERROR_MUST_ACCEPT_EULA = 40301;
    private static final int ERROR_MUST_CHANGE_USER_NAME = 40302;
    private static final int ERROR_MUST_CHANGE_PASSWORD = 40303;

    /* Authentication and user account */

    public static PelladexResponseCode parseStandardError(Response response) {
        // With all five values null, 400 gives VALIDATION_UNKNOWN_ERROR, 401 AUTH_UNAUTHORIZED,
        // 403 PERMISSION_ERROR, and both 404 and 409 SERVER_UNKNOWN_ERROR.
        return parseError(response, null, null, null, null, null);
    }

    public static PelladexResponseCode parseLoginError(Response response) {
        // Only 401 changes meaning, to wrong credentials; a lock or expiry body code such as
        // ERROR_USER_LOCKED still wins over it.
        return parseError(response, null, AUTH_INVALID_USERNAME_PASSWORD, null, null, null);
    }

    public static PelladexResponseCode parseUserAccountError(Response response) {
        // Here 404 means the user is missing and 409 means the user already exists.
        return parseError(response, null, null, null, SERVER_USER_NOT_FOUND,
                SERVER_USER_ALREADY_EXISTS);
    }

    /* Keys */

    public static PelladexResponseCode parseUserKeyPairQueryError(Response response) {
        return parseError(response, null, null, null, SERVER_USER_KEY_PAIR_NOT_FOUND, null);
    }

    public static PelladexResponseCode parseFileKeyQueryError(Response response) {
        // The 404 meaning differs from parseMissingFileKeysQueryError: here the key is missing,
        // there the file is.
        return parseError(response, null, null, PERMISSION_READ_ERROR, SERVER_FILE_KEY_NOT_FOUND,
                null);
    }

    public static PelladexResponseCode parseMissingFileKeysQueryError(Response response) {
        return parseError(response, null, null, PERMISSION_READ_ERROR, SERVER_FILE_NOT_FOUND, null);
    }

    public static PelladexResponseCode parseSetFileKeysError(Response response) {
        return parseError(response, null, null, PERMISSION_UPDATE_ERROR, SERVER_FILE_NOT_FOUND,
                null);
    }

    /* Nodes */

    public static PelladexResponseCode parseNodesQueryError(Response response) {
        return parseError(response, null, null, PERMISSION_READ_ERROR, SERVER_NODE_NOT_FOUND, null);
    }

    public static PelladexResponseCode parseRoomCreationError(Response response) {
        // Argument order is 400, 401, 403, 404, 409; a swap would silently change meanings without
        // a compile error, since all have the same type.
        return parseError(response, VALIDATION_BAD_FILE_NAME, null, PERMISSION_CREATE_ERROR,
                SERVER_TARGET_ROOM_NOT_FOUND, VALIDATION_ROOM_ALREADY_EXISTS);
    }

    public static PelladexResponseCode parseFolderCreationError(Response response) {
        return parseError(response, VALIDATION_BAD_FILE_NAME, null, PERMISSION_CREATE_ERROR,
                SERVER_TARGET_ROOM_FOLDER_NOT_FOUND, VALIDATION_FOLDER_ALREADY_EXISTS);
    }

    public static PelladexResponseCode parseUpdateRoomError(Response response) {
        return parseError(response, VALIDATION_BAD_FILE_NAME, null, PERMISSION_UPDATE_ERROR,
                SERVER_ROOM_NOT_FOUND, VALIDATION_ROOM_ALREADY_EXISTS);
    }

    public static PelladexResponseCode parseUpdateFolderError(Response response) {
        return parseError(response, VALIDATION_BAD_FILE_NAME, null, PERMISSION_UPDATE_ERROR,
                SERVER_FOLDER_NOT_FOUND, VALIDATION_FOLDER_ALREADY_EXISTS);
    }

    public static PelladexResponseCode parseUpdateFileError(Response response) {
        return parseError(response, VALIDATION_BAD_FILE_NAME, null, PERMISSION_UPDATE_ERROR,
                SERVER_FILE_NOT_FOUND, VALIDATION_FILE_ALREADY_EXISTS);
    }

    public static PelladexResponseCode parseShareFileError(Response response) {
        return parseError(response, null, null, PERMISSION_SHARE_ERROR, SERVER_NODE_NOT_FOUND, null);
    }

    public static PelladexResponseCode parseMarkFavoriteError(Response response) {
        return parseError(response, null, null, PERMISSION_READ_ERROR, SERVER_NODE_NOT_FOUND, null);
    }

    public static PelladexResponseCode parseNodeCopyError(Response response) {
        return parseError(response, VALIDATION_INVALID_TARGET_NODE, null, PERMISSION_CREATE_ERROR,
                SERVER_NODE_NOT_FOUND, VALIDATION_FOLDER_FILE_ALREADY_EXISTS);
    }

    public static PelladexResponseCode parseNodeMoveError(Response response) {
        // Unlike copy, 403 is left null, so a forbidden move reports the generic PERMISSION_ERROR.
        return parseError(response, VALIDATION_INVALID_TARGET_NODE, null, null,
                SERVER_NODE_NOT_FOUND, VALIDATION_FOLDER_FILE_ALREADY_EXISTS);
    }

    public static PelladexResponseCode parseNodeDeletionError(Response response) {
        // Only 404 gets its own meaning; a 403 on delete is the generic PERMISSION_ERROR.
        return parseError(response, null, null, null, SERVER_NODE_NOT_FOUND, null);
    }

    /* Download and upload */

    public static PelladexResponseCode parseFileDownloadError(Response response) {
        return parseError(response, null, null, PERMISSION_READ_ERROR, SERVER_FILE_NOT_FOUND, null);
    }

    public static PelladexResponseCode parseCreateFileUploadError(Response response) {
        return parseError(response, VALIDATION_BAD_FILE_NAME, null, PERMISSION_CREATE_ERROR,
                SERVER_TARGET_ROOM_FOLDER_NOT_FOUND, null);
    }

    public static PelladexResponseCode parseFileUploadError(Response response) {
        // For a segment upload, 400 means the segment is invalid, not that a name is bad.
        return parseError(response, SERVER_FILE_SEGMENT_INVALID, null, null,
                SERVER_FILE_SEGMENT_NOT_FOUND, null);
    }

    public static PelladexResponseCode parseCompleteFileUploadError(Response response) {
        // Completing an upload can fail on the file name or on a name clash, so both 400 and 409
        // are set, while 403 stays generic.
        return parseError(response, VALIDATION_BAD_FILE_NAME, null, null,
                SERVER_FILE_SEGMENT_NOT_FOUND, VALIDATION_FILE_ALREADY_EXISTS);
    }

    /* Helpers */

    private static PelladexResponseCode parseError(Response response,
            PelladexResponseCode badRequest, PelladexResponseCode unauthorized,
            PelladexResponseCode forbidden, PelladexResponseCode notFound,
            PelladexResponseCode conflict) {
        // Error body first
        ErrorResponse errorResponse = parseErrorBody(response, ErrorResponse.class);
        // errorCode is checked against null, so it is a reference type; the check keeps the switch
        // from unboxing null.
        if (errorResponse != null && errorResponse.errorCode != null) {
            switch (errorResponse.errorCode) {
                case ERROR_INVALID_AUTH_METHOD:
                    return AUTH_INVALID_METHOD;
                case ERROR_INVALID_LANGUAGE:
                    return AUTH_INVALID_LANGUAGE;
                case ERROR_AD_DOMAIN_MISSING:
                    return AUTH_AD_DOMAIN_MISSING;
                case ERROR_USER_TEMPORARY_LOCKED:
                    return AUTH_USER_TEMPORARY_LOCKED;
                case ERROR_USER_LOCKED:
                    return AUTH_USER_LOCKED;
                case ERROR_USER_EXPIRED:
                    return AUTH_USER_EXPIRED;
                case ERROR_MUST_ACCEPT_EULA:
                    return PRECONDITION_MUST_ACCEPT_EULA;
                case ERROR_MUST_CHANGE_USER_NAME:
                    return PRECONDITION_MUST_CHANGE_USER_NAME;
                case ERROR_MUST_CHANGE_PASSWORD:
                    return PRECONDITION_MUST_CHANGE_PASSWORD;
                // An unknown code, for example 40999, breaks out to the status mapping instead of
                // returning.
                default:
                    break;
            }
        }

        // Then HTTP status
        switch (HttpStatus.valueOf(response.code())) {
            // Trace: a 409 with no known body code gives VALIDATION_FOLDER_FILE_ALREADY_EXISTS
            // from parseNodeCopyError, but SERVER_UNKNOWN_ERROR from parseNodesQueryError, which
            // passes null.
            case BAD_REQUEST:
                return badRequest != null ? badRequest : VALIDATION_UNKNOWN_ERROR;
            case UNAUTHORIZED:
                return unauthorized != null ? unauthorized : AUTH_UNAUTHORIZED;
            case FORBIDDEN:
                return forbidden != null ? forbidden : PERMISSION_ERROR;
            case NOT_FOUND:
                return notFound != null ? notFound : SERVER_UNKNOWN_ERROR;
            case CONFLICT:
                return conflict != null ? conflict : SERVER_UNKNOWN_ERROR;
            // 507 ignores the caller's values; every call reports full storage the same way.
            case INSUFFICIENT_STORAGE:
                return SERVER_INSUFFICIENT_STORAGE;
            // Every other status, for example 500, lands here.
            default:
                return SERVER_UNKNOWN_ERROR;
        }
    }

    /**
     * Reads the error body once. Returns null for a missing, empty or non-JSON body.
     */
    static <T> T parseErrorBody(Response response, Class<T> type) {
        // Retrofit gives no error body for a successful response, so such a response yields null
        // here.
        ResponseBody body = response.errorBody();
        if (body == null) {
            return null;
        }

        try {
            // string() reads and closes the whole body, and Gson returns null for empty input;
            // malformed JSON throws a JsonParseException subtype, caught below.
            return new Gson().fromJson(body.string(), type);
        } catch (IOException | JsonParseException e) {
            // Only a debug line is logged; callers then map by status alone.
            Log.d(LOG_TAG, "Error body could not be read.");
            return null;
        }
    }
}
