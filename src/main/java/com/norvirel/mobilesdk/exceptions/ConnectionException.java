package com.norvirel.mobilesdk.exceptions;

/**
 * Thrown when a scan is asked for while no network is available.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
