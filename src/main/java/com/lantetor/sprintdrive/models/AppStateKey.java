/*
 * Defines shared string constants that serve as keys for app state values such as battery,
 * location, API and load-list details.
 */
package com.lantetor.sprintdrive.models;

/**
 * Each key is a distinct string, so changing one cuts off access to anything kept under the old
 * string.
 */
public class AppStateKey {
    public static final String BATTERY_LEVEL = "2591b4d77e2e370688cc6ba609c3e307";
    public static final String IS_CHARGING = "0b1904cf49749fa343d4d8a62fb6c7e2";
    public static final String CURRENT_ADDRESS = "278960a30016d2b24d874016ce7dcde3";
    public static final String API_MODE = "806abac1b2648582eb6369d5e939a8a4";
    public static final String API_PATH = "27007c65e20c45476ec388711a7cabf7";
    public static final String CLIENTS_NAME = "bc72ca2b3cb1ff136be70562bdfd8d27";
    public static final String VEHICLE_LOAD_LIST_ID = "0b9e367e89abf8a6af120ddb8eaebc86";
    public static final String ROUTE_CODE = "ff17a56bc3dfe6d0619eba7df8185251";
    public static final String DID_GRAB_LOAD_LIST = "ddd5afa907c0d5196fe1d08d5c768b39";
    public static final String LAST_LOCATION = "3dbb1513cd4a6ac945eaf9902ad38767";
    public static final String LAST_SHOWN_CHECK_DETAILS = "d97aff38f4ba6e7e9b9ab575b42aef23";
}
