// Stand-in for Firebase Realtime Database's DatabaseError (the library can't be had here): why a
// read was cancelled. The in-process tree cancels no read.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
