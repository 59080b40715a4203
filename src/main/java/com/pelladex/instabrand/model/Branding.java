/*
 * Holds the full branding returned by getBranding: product name, links, contact addresses and
 * nested arrays of colors, images and texts.
 */
package com.pelladex.instabrand.model;

public class Branding {
    public String changed;
    public String changedAt;
    public String productName;
    public String supportUrl;
    public String privacyUrl;
    public String imprintUrl;
    public String emailSender;
    public String emailContact;
    public Boolean colorizeHeader;
    public BrandingColor[] colors;
    public BrandingImage[] images;
    public BrandingText[] texts;
}
