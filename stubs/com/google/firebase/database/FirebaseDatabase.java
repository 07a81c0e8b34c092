// Stand-in for Firebase Realtime Database's FirebaseDatabase (the library can't be had here): an
// in-process tree of values (maps, strings, numbers, booleans) that lives as long as the process.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final Map<String, Object> root = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, "").child(path);
    }
}
