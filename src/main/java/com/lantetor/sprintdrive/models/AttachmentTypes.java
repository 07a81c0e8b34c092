/*
 * Lists the attachment kinds for package tracking logs. Each constant's string value is its own
 * name.
 */
package com.lantetor.sprintdrive.models;

/**
 * PackageTrackingLogs attachment types
 */
public enum AttachmentTypes {
    SIGNATURE("SIGNATURE"),
    PHOTO("PHOTO"),
    INCIDENT_REPORT("INCIDENT_REPORT");

    private String value;
    AttachmentTypes(String value) {
        this.value = value;
    }
    public String getValue() {
        return this.value;
    }
}
