package com.pelladex.client;

import android.annotation.SuppressLint;
import android.util.Log;

import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.PelladexAuthToken;
import com.pelladex.rest.model.LoginRequest;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * DefaultLocale is suppressed because the error messages are built with String.format("%d")
 * without an explicit locale. Those messages only go to the log.
 */
@SuppressLint("DefaultLocale")
public class PelladexTokenRefresher extends  TokenRefresher {
    private static final String LOG_TAG = PelladexTokenRefresher.class.getSimpleName();

    // Minimum interval between auth token checks
    private static final long CHECK_INTERVAL = 1000L * 60L;

    /**
     * Starts at 0 so the first call always checks. It is set only after a successful check or
     * login, so a failed or interrupted attempt leaves the next call unthrottled.
     */
    private long mRefreshTime = 0L;

    public PelladexTokenRefresher(PelladexApplication application) {
        super(application);
    }

    /**
     * Contacts the server at most once per CHECK_INTERVAL. For example, after a success at time t,
     * calls before t + 60,000 ms return without any network traffic. Synchronized so concurrent
     * callers wait and then see the updated mRefreshTime.
     */
    @Override
    public synchronized void refresh(TokenData tokenData) {
        // Check only if check interval exceeded
        if ((mRefreshTime + CHECK_INTERVAL) <= System.currentTimeMillis()) {
            // Select Pelladex service
            mService = mApplication.getPelladexService();

            Log.d(LOG_TAG, "Trying to refresh auth token.");

            // Missing token data returns silently. No broadcast is sent and mRefreshTime is
            // unchanged, so the next call tries again.
            if (tokenData == null) {
                return;
            }

            try {
                // Get current pelladex auth token
                String currentAuthToken = tokenData.getAccessToken();

                // Check auth token at server
                boolean isAuthTokenValid = checkAuthToken(currentAuthToken);

                if (isAuthTokenValid) {
                    Log.d(LOG_TAG, "Auth token was still valid.");
                }

                // Only a 401 from the check leads here. It triggers a login with the stored
                // credentials; all other check failures arrive as RefreshException.
                if (!isAuthTokenValid) {
                    AuthData authData = mApplication.getAuthData();

                    // If auth token is invalid -> login again
                    PelladexAuthToken newAuthToken = autoLogin(authData);

                    Log.d(LOG_TAG, "A new auth token was created.");
                    // This flow stores only an access token, with no refresh token.
                    mApplication.storeTokenData(new TokenData(newAuthToken.token));
                }

                // Remember refresh time
                mRefreshTime = System.currentTimeMillis();

                // Send success broadcast
                sendSuccessBroadcast();
            } catch (InterruptedException e) {
                // Special case -> ignore
            } catch (RefreshException e) {
                Log.e(LOG_TAG, "Auth token refresh failed!");
                Log.e(LOG_TAG, e.getMessage());

                // Send error broadcast
                sendErrorBroadcast(e.getCode());
            }
        }
    }

    /*
    Helpers
     */

    private boolean checkAuthToken(String authToken) throws InterruptedException, RefreshException {
        // Initialize result
        boolean isValid = false;

        // Prepare adapter
        Call<Void> call = mService.checkLogin(authToken);

        // Send request
        Response<Void> response;
        // SSLHandshakeException is an IOException, so its catch must stay before the general one
        // to keep the separate insecure-communication code.
        try {
            // In case of interruption an InterruptedException is thrown
            // In case of network problems (e.g. no DNS or bad HTTPS certs) an IOException is thrown
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (SSLHandshakeException e) {
            // Catch special case of wrong HTTPS certificates
            String message = "Server communication became insecure at auth token check!";
            throw new RefreshException(message, PelladexResponseCode.NETWORK_COMMUNICATION_INSECURE);
        } catch (IOException e) {
            // Catch all other network errors as general network errors
            // -> no retry, no detailed reasons
            String message = "Server communication failed at auth token check!";
            throw new RefreshException(message, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        // In case of unauthorized access
        if (response.code() == HttpStatus.UNAUTHORIZED.value()) {
            // Token is invalid -> no exception, result stays false
        } else if (!response.isSuccessful()) {
            // In case of all other errors -> throw exception

            PelladexResponseCode errorCode = PelladexErrorParser.parseStandardError(response);
            String message = String.format("Check of auth token failed with '%d'!", errorCode.getNumber());
            throw new RefreshException(message, errorCode);
        } else {
            // Set result if token is valid
            isValid = true;
        }

        // False only for a 401. Every other non-2xx response has already thrown.
        return isValid;
    }

    /**
     * Never returns on failure; it throws instead. Missing auth data fails with AUTH_UNKNOWN_ERROR
     * without contacting the server. Non-2xx responses are mapped by parseLoginError.
     */
    private PelladexAuthToken autoLogin(AuthData authData) throws InterruptedException, RefreshException {
        if (authData == null) {
            String message = "Stored auth data is invalid!";
            throw new RefreshException(message, PelladexResponseCode.AUTH_UNKNOWN_ERROR);
        }

        // Prepare JSON body
        LoginRequest request = new LoginRequest();
        request.login = authData.getUserName();
        request.password = authData.getPassword();
        request.authType = authData.getAuthMethod();
        // Use stored language
        request.language = authData.getLanguage();


        // Prepare adapter
        Call<PelladexAuthToken> call = mService.login(request);

        // Send request
        Response<PelladexAuthToken> response;
        // There is no separate SSL case here, so handshake failures during login report
        // NETWORK_COMMUNICATION_ERROR.
        try {
            // In case of interruption an InterruptedException is thrown
            // In case of network problems (e.g. no DNS or bad HTTPS certs) an IOException is thrown
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            // Catch all network errors as general network errors
            // -> no retry, no detailed reasons
            String message = "Server communication failed at auto login!";
            throw new RefreshException(message, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (!response.isSuccessful()) {
            // In case of all errors -> throw exception

            PelladexResponseCode errorCode = PelladexErrorParser.parseLoginError(response);
            String message = String.format("Auto login failed with '%d'!", errorCode.getNumber());
            throw new RefreshException(message, errorCode);
        }

        // Get auth data
        return response.body();
    }
}
