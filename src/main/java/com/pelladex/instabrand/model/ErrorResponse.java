/*
 * Carries the code, message, debug details and error code of an error body; toString prints all
 * four and quotes the two strings.
 */
package com.pelladex.instabrand.model;

public class ErrorResponse {
    public Integer code;
    public String message;
    public String debugInfo;
    public Integer errorCode;

    @Override
    public String toString() {
        return "ErrorResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", debugInfo='" + debugInfo + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }
}
