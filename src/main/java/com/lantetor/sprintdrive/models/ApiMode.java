/*
 * API modes; each getValue() returns the same text as name().
 */
package com.lantetor.sprintdrive.models;

public enum ApiMode {
    TEST("TEST"),
    DEMO("DEMO"),
    LIVE("LIVE");

    private String value;

    ApiMode(String mode) {
        value = mode;
    }

    public String getValue() {
        return value;
    }
}
