/*
 * Login request body with credentials, authentication type and language.
 */
package com.pelladex.rest.model;

public class LoginRequest {
    public String login;
    public String password;
    public String authType;
    public String language;
}
