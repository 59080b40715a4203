/*
 * Holds a user's account fields together with flags that say which setup steps are still open and
 * whether encryption is on. Every value is set once by the constructor and only read afterwards
 * through the getters; the class has no setters.
 */
package com.pelladex.client.model;

/**
 * The logged-in user's account and the setup steps still due after login.
 */
public class UserData {

    private long mId;
    private String mFirstName;
    private String mLastName;
    private String mEMail;
    private boolean mNeedsToAcceptEula;
    private boolean mNeedsToChangeUserName;
    private boolean mNeedsToChangePassword;
    private boolean mHasEncryptionEnabled;

    /**
     * Arguments are stored as given, with no null or range checks, so a null name or e-mail comes
     * back unchanged from its getter.
     */
    public UserData(long id, String firstName, String lastName, String eMail,
                    boolean needsToAcceptEula, boolean needsToChangeUserName,
                    boolean needsToChangePassword, boolean hasEncryptionEnabled) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mEMail = eMail;
        mNeedsToAcceptEula = needsToAcceptEula;
        mNeedsToChangeUserName = needsToChangeUserName;
        mNeedsToChangePassword = needsToChangePassword;
        mHasEncryptionEnabled = hasEncryptionEnabled;
    }

    public long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEMail() {
        return mEMail;
    }

    public boolean needsToAcceptEula() {
        return mNeedsToAcceptEula;
    }

    public boolean needsToChangeUserName() {
        return mNeedsToChangeUserName;
    }

    public boolean needsToChangePassword() {
        return mNeedsToChangePassword;
    }

    public boolean hasEncryptionEnabled() {
        return mHasEncryptionEnabled;
    }

}
