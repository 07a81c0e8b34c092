/*
 * Wraps the wire strings of three server actions; getValue returns the string passed to each
 * constant.
 */
package com.lantetor.sprintdrive.api;

public enum  SprintDriveAPIActions {
    LOGIN_DRIVER("login_driver"),
    GET_PACKAGE_TRACKING_LOG_TYPES("get_package_tracking_log_types"),
    GET_DELIVERY_NOTES("get_delivery_notes");

    private String value;
    SprintDriveAPIActions(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
