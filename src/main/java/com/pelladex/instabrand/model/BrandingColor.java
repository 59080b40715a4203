/*
 * One branding color type with its RGBA details per variant.
 */
package com.pelladex.instabrand.model;

public class BrandingColor {
    public String type;
    public BrandingColorDetail[] colorDetails;
}
