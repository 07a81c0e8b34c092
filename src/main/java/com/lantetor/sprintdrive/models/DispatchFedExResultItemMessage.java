package com.lantetor.sprintdrive.models;

/**
 * Class to manage fedex packages async data call result data item structure predefined messages
 */
public class DispatchFedExResultItemMessage {
    /**
     * Result text meaning the package is already assigned; note it is the string "false".
     */
    public static final String ALREADY_ASSIGNED = "false";

}
