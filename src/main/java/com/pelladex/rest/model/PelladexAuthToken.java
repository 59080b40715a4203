/*
 * Response holding a single authentication token string.
 */
package com.pelladex.rest.model;

public class PelladexAuthToken {
    public String token;
}
