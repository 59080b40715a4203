package com.pelladex.client;

import android.annotation.SuppressLint;
import android.util.Log;

import com.pelladex.client.model.TokenData;
import com.pelladex.client.util.CryptoUtils;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.OAuthAuthToken;
import com.pelladex.rest.parser.OAuthErrorParser;

import java.io.IOException;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Refresh is driven by the expiry of the current token rather than by a fixed check interval.
 */
@SuppressLint("DefaultLocale")
public class OAuthTokenRefresher extends TokenRefresher {
    private static final String LOG_TAG = OAuthTokenRefresher.class.getSimpleName();

    // Refresh auth token shortly before it expires
    private static final long EXPIRE_TOLERANCE = 1000L * 5L;

    // Expire time of current auth token
    private long mExpireTime = 0L;

    public OAuthTokenRefresher(PelladexApplication application) {
        super(application);
    }

    /**
     * Runs when now >= mExpireTime - 5,000 ms. mExpireTime starts at 0, so the first call always
     * refreshes. For example, expiresIn 300 stored at time t gives mExpireTime t + 300,000; the
     * next refresh is allowed from t + 295,000.
     */
    @Override
    public synchronized void refresh(TokenData tokenData) {
        // Refresh only if current auth token expires soon
        if ((mExpireTime - EXPIRE_TOLERANCE) <= System.currentTimeMillis()) {
            // Select Pelladex service
            mService = mApplication.getPelladexService();

            Log.d(LOG_TAG, "Trying to refresh auth token.");

            // Missing token data returns without a broadcast, and mExpireTime is unchanged.
            if (tokenData == null) {
                return;
            }

            try {
                // Get current pelladex auth token
                String currentAuthToken = tokenData.getAccessToken();
                String oAuthRefreshToken = tokenData.getRefreshToken();

                String newOAuthAccessToken;
                long newOAuthExpiresInMillis;
                String newOAuthRefreshToken;

                // Repeats the refresh while the server returns the same access token with at most
                // EXPIRE_TOLERANCE left. It leaves on a different token or on one with more than 5
                // s remaining. An interrupt during the sleep ends the refresh without storing
                // anything or broadcasting.
                while (true) {
                    // Refresh OAuth auth token at server
                    OAuthAuthToken newAuthToken = refreshAuthToken(oAuthRefreshToken);
                    newOAuthAccessToken = newAuthToken.accessToken;
                    // expiresIn is in seconds and is converted to milliseconds for the tolerance
                    // and expiry arithmetic. For example, 3600 becomes 3,600,000.
                    newOAuthExpiresInMillis = newAuthToken.expiresIn * 1000L;
                    newOAuthRefreshToken = newAuthToken.refreshToken;

                    // Check if a new auth token was received
                    if (!ObjectUtils.equals(currentAuthToken, newOAuthAccessToken)) {
                        Log.d(LOG_TAG, "A new auth token was created.");
                        break;
                    }

                    // Old token is returned as new token
                    if (newOAuthExpiresInMillis > EXPIRE_TOLERANCE) {
                        Log.d(LOG_TAG, "Auth token is still valid.");
                        break;
                    }

                    Log.d(LOG_TAG, "Old auth token is still valid. Trying again in 1 second.");

                    // Wait for generation of a valid auth token
                    Thread.sleep(PelladexConstants.SECOND);
                }

                // Replace old auth token with refreshed one
                mApplication.storeTokenData(new TokenData(newOAuthAccessToken, newOAuthRefreshToken));

                // Remember expire time
                mExpireTime = System.currentTimeMillis() + newOAuthExpiresInMillis;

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

    private OAuthAuthToken refreshAuthToken(String oAuthRefreshToken) throws InterruptedException, RefreshException {
        // Get OAuth client data
        String encryptedOAuthClientId = mApplication.getResources().getString(R.string.oauth_client_id);
        String encryptedOAuthClientSecret = mApplication.getResources().getString(R.string.oauth_client_secret);

        // Client id and secret are kept encrypted in resources and decrypted on every refresh to
        // build the Basic auth header.
        String oAuthClientId = CryptoUtils.decrypt(encryptedOAuthClientId);
        String oAuthClientSecret = CryptoUtils.decrypt(encryptedOAuthClientSecret);

        // Get basic auth header value with OAuth client data
        String oAuthBasicAuthHeader = Credentials.basic(oAuthClientId, oAuthClientSecret);

        // Prepare adapter
        Call<OAuthAuthToken> call =
                mService.refreshOAuthToken(oAuthBasicAuthHeader, PelladexConstants.OAuthGrantTypes.REFRESH_TOKEN, oAuthRefreshToken);

        // Send request
        Response<OAuthAuthToken> response;
        // There is no SSL split here, so every I/O failure maps to the general network error code.
        try {
            // In case of interruption an InterruptedException is thrown
            // In case of network problems (e.g. no DNS or bad HTTPS certs) an IOException is thrown
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            // Catch all network errors as general network errors
            // -> no retry, no detailed reasons
            String message = "Server communication failed at OAuth token refresh!";
            throw new RefreshException(message, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        // Failures from the token endpoint are mapped by OAuthErrorParser, not PelladexErrorParser.
        if (!response.isSuccessful()) {
            // In case of all errors -> throw exception

            PelladexResponseCode errorCode = OAuthErrorParser.parseOAuthRefreshError(response);
            String message = String.format("OAuth token refresh failed with '%d'!", errorCode.getNumber());
            throw new RefreshException(message, errorCode);
        }

        // Get body of auth data
        return response.body();
    }
}
