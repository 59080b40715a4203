/*
 * Request body carrying a batch of file keys to set.
 */
package com.pelladex.rest.model;

public class SetFileKeysRequest {
    public SetFileKeysRequestItem[] items;
}
