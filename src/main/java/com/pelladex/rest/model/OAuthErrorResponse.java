/*
 * Parsed body of a failed OAuth token call.
 */
package com.pelladex.rest.model;

/**
 * Body of a failed OAuth token request; error holds a code such as "invalid_grant".
 */
public class OAuthErrorResponse {
    public String error;
}
