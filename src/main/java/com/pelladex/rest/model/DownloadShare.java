/*
 * Response holding the access key of a created download share.
 */
package com.pelladex.rest.model;

public class DownloadShare {
    public String accessKey;
}
