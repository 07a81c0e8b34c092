/*
 * Lists the tablet main-menu entries, each pairing a zero-based position with the resource id of
 * its navigation item, so code can go from a tab to its index or to its menu view id.
 */
package com.lantetor.sprintdrive.views.tablet;

import com.lantetor.sprintdrive.R;

public enum MainMenuTabTablet {
    DASHBOARD(0, R.id.nav_dashboard),
    SPRINT_LIST(1, R.id.nav_sprints),
    INCIDENT_REPORT(2, R.id.nav_incident_report),
    PROFILE(3, R.id.nav_profile),
    BADGE(4, R.id.nav_badge),
    EXPRESS_PICKUP(5, R.id.nav_express_pickup),
    SETTINGS(6, R.id.nav_settings),
    ABOUT(7, R.id.nav_about),
    LOG_OUT(8, R.id.nav_logout);

    /**
     * Values run 0 to 8 in declaration order, so each index equals the constant's ordinal.
     */
    private int index;
    private int view;

    MainMenuTabTablet(int index, int view) {
        this.index = index;
        this.view = view;
    }

    public int getIndex() {
        return index;
    }

    public int getView() {
        return view;
    }
}
