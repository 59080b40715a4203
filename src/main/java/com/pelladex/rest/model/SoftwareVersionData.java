/*
 * Response giving the server's REST API version as a string.
 */
package com.pelladex.rest.model;

public class SoftwareVersionData {
    public String restApiVersion;
}
