/*
 * An immutable snapshot that is filled in one constructor call. The auth methods array is stored
 * and returned as the same reference, so a caller that changes its elements changes what later
 * callers see.
 */
package com.pelladex.client.model;

/**
 * What the server reports about itself: version, offered auth methods and password/EULA rules.
 */
public class ServerData {

    private String mVersion;
    private String[] mAuthMethods;
    private boolean mAllowWeakPasswords;
    private boolean mEulaActive;

    public ServerData(String version, String[] authMethods, boolean allowWeakPasswords,
                      boolean eulaActive) {
        mVersion = version;
        mAuthMethods = authMethods;
        mAllowWeakPasswords = allowWeakPasswords;
        mEulaActive = eulaActive;
    }

    public String getVersion() {
        return mVersion;
    }

    public String[] getAuthMethods() {
        return mAuthMethods;
    }

    public boolean isAllowWeakPasswords() {
        return mAllowWeakPasswords;
    }

    public boolean isEulaActive() {
        return mEulaActive;
    }

}
