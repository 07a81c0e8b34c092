/*
 * Integer constants for the two finish-sprint modes: LANTETOR is 0, DSA is 1.
 */
package com.lantetor.sprintdrive.models;

public final class FinishSprintMode {
    public static final int LANTETOR = 0;
    public static final int DSA = 1;
}
