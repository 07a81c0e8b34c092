// Stand-in for Firebase Cloud Messaging's RemoteMessage (the library can't be had here): a push
// message's data entries.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /** Every string entry of extras becomes a data entry. */
    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
