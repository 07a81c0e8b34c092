package com.lantetor.sprintdrive.models;

/**
 * Script path of the courier API for each ApiMode. Each value is a single path segment, because
 * Retrofit's @Path encodes a '/'.
 */
public enum ApiPath {
    LIVE("api.php"),
    TEST("api_test.php"),
    DEMO("api_demo.php");

    private String value;

    ApiPath(String path) {
        value = path;
    }

    public String getValue() {
        return value;
    }
}
