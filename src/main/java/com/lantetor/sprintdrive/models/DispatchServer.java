package com.lantetor.sprintdrive.models;

/**
 * class to manage different API methods for validating dispatches
 */
public enum DispatchServer {
    /**
     * Each server maps to the API action name used to validate one of its packages.
     */
    FEDEX("validate_fedex_package"),
    DHL("validate_dhl_package"),
    BERGEN("validate_bergen_package");

    private String action;
    private DispatchServer(String action) {
        this.action = action;
    }
    public String getAction() {
        return this.action;
    }
}
