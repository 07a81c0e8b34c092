/*
 * Default values for the AppStateKey entries API_PATH and DID_GRAB_LOAD_LIST.
 */
package com.lantetor.sprintdrive.models;

public class AppStateKeyDefault {
    public static final String API_PATH = "api.php";
    public static final boolean DID_GRAB_LOAD_LIST = false;
}
