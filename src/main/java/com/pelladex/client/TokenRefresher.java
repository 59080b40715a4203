/*
 * Base for token refreshers: a subclass implements refresh, assigns mService before its requests,
 * and reports results through the application as a success broadcast or a failure broadcast
 * carrying a numeric error code.
 */
package com.pelladex.client;

import android.content.Intent;

import com.pelladex.client.model.TokenData;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;

public abstract class TokenRefresher {
    public static final String EVENT_AUTH_SUCCESS = "com.roedlcloud.rdox.event.AUTH_SUCCESS";
    public static final String EVENT_AUTH_FAILED = "com.roedlcloud.rdox.event.AUTH_FAILED";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    protected final PelladexApplication mApplication;
    /**
     * Left null here; each refresh must assign it before any request is made.
     */
    protected PelladexService mService;

    public TokenRefresher(PelladexApplication application) {
        mApplication = application;
    }

    public abstract void refresh(TokenData tokenData);

    protected void sendSuccessBroadcast() {
        Intent intent = new Intent(EVENT_AUTH_SUCCESS);
        mApplication.sendBroadcast(intent);
    }

    protected void sendErrorBroadcast(PelladexResponseCode code) {
        Intent intent = new Intent(EVENT_AUTH_FAILED);
        // Receivers get only the code's number under EXTRA_ERROR_CODE, not the enum itself.
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        mApplication.sendBroadcast(intent);
    }

    /**
     * Carries the response code that sendErrorBroadcast later puts into the failure intent.
     */
    protected static class RefreshException extends  Exception {
        private final PelladexResponseCode mCode;

        public RefreshException(String message, PelladexResponseCode code) {
            super(message);

            mCode = code;
        }

        public PelladexResponseCode getCode() {
            return  mCode;
        }
    }
}
