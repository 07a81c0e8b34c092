/*
 * Broadcast action names for the guided finish-sprint flow; each short name is qualified with this
 * enum's full class name.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.broadcast;

public enum TabletGuidedUIFinishSprintFragmentBroadcast {
    CHANGE_MODE("CHANGE_MODE"),
    PICKUP_ALL_SCANNED("PICKUP_ALL_SCANNED");

    private String value;

    TabletGuidedUIFinishSprintFragmentBroadcast(String value){
        // Example: CHANGE_MODE becomes the enum's full class name followed by ".CHANGE_MODE".
        this.value = "com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletGuidedUIFinishSprintFragmentBroadcast." + value;
    }

    public String getValue(){
        return this.value;
    }
}
