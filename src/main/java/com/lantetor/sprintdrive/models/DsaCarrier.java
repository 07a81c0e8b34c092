/*
 * Holds three lowercase carrier code strings as constants and no state.
 */
package com.lantetor.sprintdrive.models;

public final class DsaCarrier {

    public static final String FEDEX = "fedex";
    public static final String DHL = "dhl";
    public static final String BERGEN = "bergen";
}
