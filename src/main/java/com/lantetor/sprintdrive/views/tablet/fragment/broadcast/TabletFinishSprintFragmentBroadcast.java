/*
 * Broadcast action names for the finish-sprint fragment; each constant carries a short name that
 * the constructor turns into a full action string.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.broadcast;

public enum TabletFinishSprintFragmentBroadcast {
    SCAN_UPDATE("SCAN_UPDATE"),
    SHOW_DELIVERY_NOTES("SHOW_DELIVERY_NOTES"),
    SHOW_ADD_NOTES("SHOW_ADD_NOTES"),
    SHOW_ADDONS("SHOW_ADDONS");

    private String value;

    TabletFinishSprintFragmentBroadcast(String value){
        // The prefix is this enum's fully qualified name, so SCAN_UPDATE becomes
        // "com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletFinishSprintFragmentBroadcast.SCAN_UPDATE".
        this.value = "com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletFinishSprintFragmentBroadcast." + value;
    }

    public String getValue(){
        return this.value;
    }
}
