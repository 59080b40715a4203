/*
 * Text content for one language, identified by its language tag.
 */
package com.pelladex.instabrand.model;

public class BrandingTextLanguage {
    public String languageTag;
    public String content;
}
