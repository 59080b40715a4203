/*
 * Response of getBrandingInfo, carrying only the changedAt value of the branding.
 */
package com.pelladex.instabrand.model;

public class BrandingInfo {
    public String changedAt;
}
