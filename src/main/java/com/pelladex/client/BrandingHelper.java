/*
 * Resolves the app's colors, branding image files and help URLs from up to three sources in a
 * fixed order: the compile-time BRANDED flag with its color resources, then run-time BrandingData
 * passed to setBrandingData, then the default red and white resources. The primary, dark and
 * accent getters use all three steps, while the URL getters and the start button color use only
 * run-time data or the defaults. The UI bar methods build on these colors: hasWhiteUiBars chooses
 * plain white bars, and hasDarkUiBars checks the primary color's brightness to pick light or dark
 * toolbar text. Nothing is cached, so a later setBrandingData changes every result.
 */
package com.pelladex.client;

import android.graphics.Color;

import com.pelladex.client.model.BrandingData;

import java.io.File;

public class BrandingHelper {
	
	///////////////////////////////////////////////////////////////////////////
	// Member Variables
	///////////////////////////////////////////////////////////////////////////
	
	private PelladexApplication mApplication;
	/**
	 * Null until setBrandingData is called with data, and it can be set back to null; null means
	 * no run-time branding, so getters fall back to resources and the image getters return null.
	 */
	private BrandingData mBrandingData;
	
	///////////////////////////////////////////////////////////////////////////
	// Public Constructor
	///////////////////////////////////////////////////////////////////////////
	
	public BrandingHelper(PelladexApplication application) {
		mApplication = application;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Setters
	///////////////////////////////////////////////////////////////////////////
	
	public void setBrandingData(BrandingData brandingData) {
		mBrandingData = brandingData;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Public Interface
	///////////////////////////////////////////////////////////////////////////
	
	public boolean hasBuildTimeBranding() {
		return BuildConfig.BRANDED;
	}
	
	public boolean hasRunTimeBranding() {
		return mBrandingData != null;
	}
	
	public int getPrimaryColor() {
		// Build-time branding wins even when run-time data is set. Run-time color strings go
		// through Color.parseColor, which throws IllegalArgumentException for a string it cannot
		// parse.
		return hasBuildTimeBranding() ? getColor(R.color.app_color_primary) : (hasRunTimeBranding() ? convertColor(mBrandingData.getPrimaryColor()) : getColor(R.color.app_color_red_primary) );
	}
	
	public int getPrimaryDarkColor() {
		return hasBuildTimeBranding() ? getColor(R.color.app_color_primary_dark) : (hasRunTimeBranding() ? convertColor(mBrandingData.getPrimaryDarkColor()) : getColor(R.color.app_color_red_primary_dark) );
	}
	
	public int getAccentColor() {
		return hasBuildTimeBranding() ? getColor(R.color.app_color_accent) : (hasRunTimeBranding() ? convertColor(mBrandingData.getAccentColor()) : getColor(R.color.app_color_red_accent) );
	}

	public int getStartButtonBgColor() {
		// Unlike the other color getters, this one skips the build-time check, so a branded build
		// without run-time data uses the start button resource color.
		return hasRunTimeBranding() ? convertColor(mBrandingData.getPrimaryColor()) : getColor(R.color.start_button_bg_color);
	}
	
	public boolean hasDarkUiBars() {
		boolean hasDarkUiBars = false;
		if( hasBuildTimeBranding() ) {
			hasDarkUiBars = isDarkColor(getColor(R.color.app_color_primary));
		}
		else if(hasRunTimeBranding() && mBrandingData.isColorizeUiBars() ) {
			hasDarkUiBars = isDarkColor(getPrimaryColor());
		}
		return hasDarkUiBars;
	}
	
	public boolean hasWhiteUiBars() {
		// Bars are white only when there is no build-time branding and the run-time data is either
		// absent or does not ask for colored bars.
		boolean hasWhiteUiBars = true;
		if(hasBuildTimeBranding() ) {
			hasWhiteUiBars = false;
		}
		else if(hasRunTimeBranding() && mBrandingData.isColorizeUiBars() ) {
			hasWhiteUiBars = false;
		}
		return hasWhiteUiBars;
	}
	
	public int getStatusBarBgColor() {
		return hasWhiteUiBars() ? getColor(R.color.app_color_white_primary_dark) : getPrimaryDarkColor();
	}
	
	public int getToolBarBgColor() {
		return hasWhiteUiBars() ? getColor(R.color.app_color_white_primary) : getPrimaryColor();
	}
		
	public int getToolBarIconTextColor() {
		return hasDarkUiBars() ? getColor(R.color.action_bar_dark_text_color) : getColor(R.color.action_bar_light_text_color);
	}
	
	public File getStartBackgroundImage() {
		return mBrandingData == null ? null : getImage( mBrandingData.getStartBackground() );
	}
	
	public File getStartLogoImage() {
		return mBrandingData == null ? null : getImage( mBrandingData.getStartLogo() );
	}
	
	public File getStartIngredientLogoImage() {
		return mBrandingData == null ? null : getImage( mBrandingData.getStartIngredientLogo() );
	}

	public File getNavHeaderLogoImage() {
		return mBrandingData == null ? null : getImage( mBrandingData.getDrawerHeaderLogo() );
	}
	
	public String getImprintUrl() {
		return hasRunTimeBranding() ? mBrandingData.getImprintUrl() : getString( R.string.pref_imprint_url );
	}

	public String getPrivacyUrl() {
		return hasRunTimeBranding() ? mBrandingData.getPrivacyUrl() : getString( R.string.pref_privacy_url );
	}
	
	public String getSupportUrl() {
		return hasRunTimeBranding() ? mBrandingData.getSupportUrl() : getString( R.string.nav_help_feedback_url );
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Private Interface
	///////////////////////////////////////////////////////////////////////////
	
	@SuppressWarnings("deprecation")
	private int getColor(int resource) {
		return mApplication.getResources().getColor(resource);
	}
	
	private int convertColor(String colorStr) {
		return Color.parseColor(colorStr);
	}
	
	private File getImage(String imageName) {
		// The path is the app's files directory plus the branding subfolder plus the given name;
		// the file is not checked for existence, so callers get a File that may not exist.
		File dir = new File( mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.BRANDING );
		return new File( dir, imageName );
	}
	
	private String getString(int resource) {
		return mApplication.getResources().getString(resource);
	}

	private static boolean isDarkColor(int color) {
		// A luminance below 0.7 counts as dark and gets light toolbar text; white (1.0) is light,
		// and pure blue (about 0.11) is dark.
		return calculateLuminance(color) < 0.7;
	}

	private static double calculateLuminance(int color) {
	    int red = Color.red(color);
	    int blue = Color.blue(color);
	    int green = Color.green(color);
	    // Weighted sum of the 0–255 channels divided by 255, giving 0.0 for black up to 1.0 for
	    // white; for example pure red (255, 0, 0) gives 0.299.
	    return (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
	}

    
}
