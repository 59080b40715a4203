/*
 * Holds the four values of a login. The constructor sets all of them once and they are only read
 * afterwards. Nothing is checked, so any of them may be null.
 */
package com.pelladex.client.model;

/**
 * Credentials of the logged-in user, kept for the silent re-login. After logout only the user
 * name is left.
 */
public class AuthData {

    private String mUserName;
    private String mPassword;
    private String mAuthMethod;
    private String mLanguage;

    public AuthData(String userName, String password, String authMethod, String language) {
        mUserName = userName;
        mPassword = password;
        mAuthMethod = authMethod;
        mLanguage = language;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAuthMethod() {
        return mAuthMethod;
    }

    public String getLanguage() {
        return mLanguage;
    }

}
