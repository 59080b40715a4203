/*
 * Request body updating the account's login and its EULA acceptance.
 */
package com.pelladex.rest.model;

/**
 * Fields left null are not sent (Gson leaves out nulls), so the server keeps their values.
 */
public class UpdateUserAccountRequest {
    public String login;
    public Boolean acceptEULA;
}
