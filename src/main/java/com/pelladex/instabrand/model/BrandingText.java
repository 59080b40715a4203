/*
 * One branding text type with its content in each language.
 */
package com.pelladex.instabrand.model;

public class BrandingText {
    public String type;
    public BrandingTextLanguage[] languages;
}
