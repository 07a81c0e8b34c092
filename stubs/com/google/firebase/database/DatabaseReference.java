// Stand-in for Firebase Realtime Database's DatabaseReference (the library can't be had here): a
// path in the in-process tree of FirebaseDatabase. Keys may not hold '.', '#', '$', '[' or ']'.
// Objects are stored as maps of their public fields; single-value listeners are called on the
// main looper with the value the path then holds.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes a slash-separated path in the shared in-process map, locking on the database
 * object for each access.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String key : pathString.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Invalid Firebase Database path: " + pathString);
            }
            sb.append('/').append(key);
        }
        return new DatabaseReference(database, sb.toString());
    }

    /**
     * This setValue returns nothing and works synchronously, unlike the library, whose setValue
     * returns a Task.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        String[] keys = path.substring(1).split("/");
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (Map<String, Object>) next;
            }
            Object converted = convert(value);
            if (converted == null) {
                // Removing the last child leaves an empty map behind, whereas the real database
                // keeps no empty nodes.
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], converted);
            }
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object value;
                synchronized (database) {
                    value = database.root;
                    for (String key : path.substring(1).split("/")) {
                        value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
                    }
                    value = convert(value);
                }
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    /** A deep copy of value as maps and plain values. */
    private static Object convert(Object value) {
        // Numbers keep their Java type, so an Integer reads back as an Integer, whereas the
        // library reads whole numbers back as Long.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), convert(e.getValue()));
            }
            return map;
        }
        // Only public non-static fields are mapped, while the library also reads getters.
        for (Field f : value.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    Object v = convert(f.get(value));
                    if (v != null) {
                        map.put(f.getName(), v);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
