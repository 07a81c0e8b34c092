// Stand-in for Firebase Performance Monitoring's Trace (the library can't be had here): times the
// span from start to stop and, when stopped, logs its name, duration and attributes.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startTime >= 0) {
            Log.i("FirebasePerformance", "trace " + name + " " + (SystemClock.elapsedRealtime() - startTime)
                    + " ms " + attributes);
            startTime = -1;
        }
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }
}
