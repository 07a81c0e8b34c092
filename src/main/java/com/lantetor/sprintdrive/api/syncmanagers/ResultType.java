package com.lantetor.sprintdrive.api.syncmanagers;

/**
 * Values of the "result" field in the server's replies. Callers compare with equalsIgnoreCase.
 */
public enum ResultType {
    SUCCESS("success"),
    YES("yes");

    private String value;

    ResultType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
