package com.lantetor.sprintdrive.services.location;

public enum SprintDriveLocationServiceBroadcast {
    CONNECTED("CONNECTED"),
    CONNECT_FAILED("CONNECT_FAILED"),
    SUSPENDED("SUSPENDED"),
    DISCONNECTED("DISCONNECTED"),
    LOCATION_UPDATE("LOCATION_UPDATE");

    private String value;

    SprintDriveLocationServiceBroadcast(String value) {
        // Each constant's value is prefixed with this package, e.g. LOCATION_UPDATE gives
        // "com.lantetor.sprintdrive.services.location.LOCATION_UPDATE".
        this.value = "com.lantetor.sprintdrive.services.location." + value;
    }

    public String getValue() {
        return value;
    }
}
