/*
 * Request body naming the login whose password is to be reset.
 */
package com.pelladex.rest.model;

public class ResetPasswordRequest {
    public String login;
}
