/*
 * Holds an encrypted file key together with its iv, tag and version, all as strings.
 */
package com.pelladex.rest.model;

public class FileKeyContainer {
    public String key;
    public String iv;
    public String tag;
    public String version;
}
