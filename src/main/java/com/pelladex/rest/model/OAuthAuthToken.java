/*
 * Token response holding an access token and a refresh token.
 */
package com.pelladex.rest.model;

/**
 * expiresIn is the lifetime of the access token in seconds.
 */
public class OAuthAuthToken {
    public String accessToken;
    public Long expiresIn;
    public String refreshToken;
}
