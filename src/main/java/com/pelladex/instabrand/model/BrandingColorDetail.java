/*
 * A single RGBA value for one typed variant of a color.
 */
package com.pelladex.instabrand.model;

public class BrandingColorDetail {
    public String rgba;
    public String type;
}
