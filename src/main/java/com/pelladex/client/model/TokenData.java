/*
 * Holds an access token and an optional refresh token. The one-argument constructor delegates with
 * a null refresh token, so callers must check getRefreshToken for null.
 */
package com.pelladex.client.model;

/**
 * The session token. The refresh token is only set for OAuth sessions.
 */
public class TokenData {

    private String mAccessToken;
    private String mRefreshToken;

    public TokenData(String accessToken) {
        this(accessToken, null);
    }

    public TokenData(String accessToken, String refreshToken) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

}
