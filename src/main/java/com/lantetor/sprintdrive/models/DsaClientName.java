/*
 * Holds a single constant, the uppercase client name ANTECH, and nothing else.
 */
package com.lantetor.sprintdrive.models;

public final class DsaClientName {

    public static final String ANTECH = "ANTECH";
}
