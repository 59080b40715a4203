/*
 * Response listing the server's available authentication methods, each named by a string.
 */
package com.pelladex.rest.model;

public class AuthResources {
    public AuthMethod[] authMethods;

    public static class AuthMethod {
        public String name;
    }
}
