/*
 * Response body read when a request fails; its boxed code is null, not 0, when absent.
 */
package com.pelladex.rest.model;

/**
 * Body of a failed response. errorCode, when sent, tells apart failures that share an HTTP
 * status (see PelladexErrorParser).
 */
public class ErrorResponse {
    public Integer errorCode;
}
