/*
 * Request body carrying the current password and the new one.
 */
package com.pelladex.rest.model;

public class ChangePasswordRequest {
    public String oldPassword;
    public String newPassword;
}
