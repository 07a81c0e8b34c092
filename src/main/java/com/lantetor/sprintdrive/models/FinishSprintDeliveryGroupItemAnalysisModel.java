/*
 * Holds unfinished and scanned counts and a noAddons flag that starts true.
 */
package com.lantetor.sprintdrive.models;

public class FinishSprintDeliveryGroupItemAnalysisModel {
    public boolean noAddons = true;
    public int unfinished;
    public int scanned;
}
