/*
 * Response holding a token used for downloading.
 */
package com.pelladex.rest.model;

public class DownloadToken {
    public String token;
}
