package com.norvirel.mobilesdk.exceptions;

/**
 * Thrown when a scan is asked for while the licence key is not validated.
 */
public class AuthorizationException extends Exception {

    public AuthorizationException(String message) {
        super(message);
    }
}
