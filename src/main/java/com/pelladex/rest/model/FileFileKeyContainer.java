/*
 * Wraps one FileKeyContainer under the field name fileKeyContainer.
 */
package com.pelladex.rest.model;

public class FileFileKeyContainer {
    public FileKeyContainer fileKeyContainer;
}
