/*
 * Holds one downloaded branding in plain mutable fields, each with a getter and a setter, and none
 * of them check their values, so any field may be null, zero or false. BrandingDownloadTask builds
 * an instance with the empty constructor and setters and then hands it to the application to
 * store. The full constructor sets every field in one call.
 */
package com.pelladex.client.model;

public class BrandingData {
    /**
     * The server the branding came from; the download task removes the stored branding when a
     * later download names a different URL.
     */
    private String mServerUrl;
    /**
     * Server change time in milliseconds, parsed as UTC. The task downloads again only when this
     * differs from the server's current value, so a stored 0 (never set, or an unparseable date)
     * against any parsed time forces a download.
     */
    private long mChangedAt;
    /**
     * Local clock time in milliseconds, set only after all four images were copied.
     */
    private long mDownloadedAt;

    private String mProductName;
    /**
     * The task fills the color fields with the result of BrandingUtils.getHexColor, and nothing
     * here checks their format.
     */
    private String mPrimaryColor;
    private String mPrimaryDarkColor;
    private String mAccentColor;
    private boolean mColorizeUiBars;
    /**
     * The image fields hold a file name, not a URL: the task sets each one to the name of the file
     * it wrote into the branding folder under the application's files directory.
     */
    private String mStartBackground;
    private String mStartLogo;
    private String mStartIngredientLogo;
    private String mDrawerHeaderLogo;
    /**
     * The link fields are copied as received and may be null.
     */
    private String mImprintUrl;
    private String mPrivacyUrl;
    private String mSupportUrl;
    
    /**
     * Leaves the strings null, both times 0 and the flag false until setters run.
     */
    public BrandingData() {

    }

    /**
     * Assigns each argument to its field in the declared order. Many neighbouring parameters are
     * Strings, so swapped arguments still compile.
     */
    public BrandingData(String serverUrl, long changedAt, long downloadedAt, String productName,
                        String primaryColor, String primaryDarkColor, String accentColor, boolean colorizeUiBars,
                        String startBackground, String startLogo, String startIngredientLogo, String drawerHeaderLogo,
                        String imprintUrl, String privacyUrl, String supportUrl) {
        mServerUrl = serverUrl;
        mChangedAt = changedAt;
        mDownloadedAt = downloadedAt;
        mProductName = productName;
        mPrimaryColor = primaryColor;
        mPrimaryDarkColor = primaryDarkColor;
        mAccentColor = accentColor;
        mColorizeUiBars = colorizeUiBars;
        mStartBackground = startBackground;
        mStartLogo = startLogo;
        mStartIngredientLogo = startIngredientLogo;
        mDrawerHeaderLogo = drawerHeaderLogo;
        mImprintUrl = imprintUrl;
        mPrivacyUrl = privacyUrl;
        mSupportUrl = supportUrl;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public long getChangedAt() {
        return mChangedAt;
    }

    public void setChangedAt(long changedAt) {
        mChangedAt = changedAt;
    }

    public long getDownloadedAt() {
        return mDownloadedAt;
    }

    public void setDownloadedAt(long downloadedAt) {
        mDownloadedAt = downloadedAt;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public String getPrimaryDarkColor() {
        return mPrimaryDarkColor;
    }

    public void setPrimaryDarkColor(String primaryDarkColor) {
        mPrimaryDarkColor = primaryDarkColor;
    }

    public String getAccentColor() {
        return mAccentColor;
    }

    public void setAccentColor(String accentColor) {
        mAccentColor = accentColor;
    }

    public boolean isColorizeUiBars() {
        return mColorizeUiBars;
    }

    public void setColorizeUiBars(boolean colorizeUiBars) {
        mColorizeUiBars = colorizeUiBars;
    }

    public String getStartBackground() {
        return mStartBackground;
    }

    public void setStartBackground(String startBackground) {
        mStartBackground = startBackground;
    }

    public String getStartLogo() {
        return mStartLogo;
    }

    public void setStartLogo(String startLogo) {
        mStartLogo = startLogo;
    }

    public String getStartIngredientLogo() {
        return mStartIngredientLogo;
    }

    public void setStartIngredientLogo(String startIngredientLogo) {
        mStartIngredientLogo = startIngredientLogo;
    }

    public String getDrawerHeaderLogo() {
        return mDrawerHeaderLogo;
    }

    public void setDrawerHeaderLogo(String drawerHeaderLogo) {
        mDrawerHeaderLogo = drawerHeaderLogo;
    }

    public String getImprintUrl() {
        return mImprintUrl;
    }

    public void setImprintUrl(String imprintUrl) {
        mImprintUrl = imprintUrl;
    }

    public String getPrivacyUrl() {
        return mPrivacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        mPrivacyUrl = privacyUrl;
    }

    public String getSupportUrl() {
        return mSupportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        mSupportUrl = supportUrl;
    }
}
