/*
 * Local-broadcast action names, each built by appending the constant's string to a fixed
 * package-qualified prefix.
 */
package com.lantetor.sprintdrive.services.useractivity;

public enum UserInteractionTimerBroadcast {
    UPDATE_DATA(""),
    ;

    private String value;

    UserInteractionTimerBroadcast(String value) {
        this.value = "com.lantetor.sprintdrive.services.useractivity.UserInteractionTimerBroadcast." + value;
    }

    public String getValue() {
        return value;
    }
}
