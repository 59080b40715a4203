/*
 * One image file size and the URL to fetch it from.
 */
package com.pelladex.instabrand.model;

public class BrandingImageFile {
    public String size;
    public String url;
}
