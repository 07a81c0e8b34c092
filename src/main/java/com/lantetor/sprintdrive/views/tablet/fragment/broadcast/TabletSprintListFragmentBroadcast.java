/*
 * A single broadcast action for the sprint list fragment, qualified with this enum's full class
 * name so it differs from other SELECT_UPDATE actions.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.broadcast;

public enum TabletSprintListFragmentBroadcast {
    SELECT_UPDATE("SELECT_UPDATE");

    private String value;

    TabletSprintListFragmentBroadcast(String value){
        this.value = "com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletSprintListFragmentBroadcast." + value;
    }

    public String getValue(){
        return this.value;
    }
}
