/*
 * Addon codes whose value strings all equal their constant names, so getValue() returns the same
 * text as name().
 */
package com.lantetor.sprintdrive.models;

public enum AddonCodes {

    PRIORITY("PRIORITY"),
    SIGN("SIGN"),
    PHOTO("PHOTO"),
    RUSH("RUSH"),
    IDVERIFICATION("IDVERIFICATION"),
    ADDRESS("ADDRESS");

    private String value;

    AddonCodes(String s) {
        this.value = s;
    }

    public String getValue() {
        return this.value;
    }
}
