/*
 * One branding image type with its files in several sizes.
 */
package com.pelladex.instabrand.model;

public class BrandingImage {
    public String type;
    public BrandingImageFile[] files;
}
