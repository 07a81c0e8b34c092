// Stand-in for Firebase Realtime Database's DataSnapshot (the library can't be had here): the
// value a path held when it was read.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A map for a node with children, a plain value for a leaf, null for nothing. */
    public Object getValue() {
        return value;
    }
}
