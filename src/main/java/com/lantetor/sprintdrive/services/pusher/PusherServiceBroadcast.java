/*
 * Holds the local broadcast action that PusherService sends; each value is this enum's full class
 * name, a dot and the suffix.
 */
package com.lantetor.sprintdrive.services.pusher;

public enum PusherServiceBroadcast {
    SHOW_OFFERED_LOAD("SHOW_OFFERED_LOAD");

    private String value;

    PusherServiceBroadcast(String value) {
        this.value = PusherServiceBroadcast.class.getName() + "." + value;
    }

    public String getValue() {
        return value;
    }
}
