/*
 * Broadcast action names for the offer load list fragment, prefixed with this enum's full class
 * name.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.broadcast;

public enum TabletOfferLoadListFragmentBroadcast {
    SELECT_UPDATE("SELECT_UPDATE"),
    LOAD_LIST_ASSIGNED("LOAD_LIST_ASSIGNED");

    private String value;

    TabletOfferLoadListFragmentBroadcast(String value){
        // The prefix keeps SELECT_UPDATE here distinct from the SELECT_UPDATE action of the sprint
        // list enum.
        this.value = "com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletOfferLoadListFragmentBroadcast." + value;
    }

    public String getValue(){
        return this.value;
    }
}
