/*
 * Pairs each main-menu entry with a fixed position number and a menu item resource id. Code can
 * then move between menu ids, positions and entries without separate lookup tables.
 */
package com.lantetor.sprintdrive.views.phone;

import com.lantetor.sprintdrive.R;

public enum MainMenuTab {

    DASHBOARD(0, R.id.nav_dashboard),
    SPRINT_LIST(1, R.id.nav_sprints),
    EDIT_SPRINT(2, R.id.nav_edit_sprints),
    INCIDENT_REPORT(3, R.id.nav_incident_report),
    PROFILE(4, R.id.nav_profile),
    BADGE(5, R.id.nav_badge),
    EXPRESS_PICKUP(6, R.id.nav_express_pickup),
    SETTINGS(7, R.id.nav_settings),
    ABOUT(8, R.id.nav_about),
    LOG_OUT(9, R.id.nav_logout),
    ASSOCIATE_PACKAGES(10, R.id.nav_associate_packages),
    TRANSFER_PACKAGES(11, R.id.nav_transfer_packages),
    ROUTE_SELECTION(12, R.id.nav_routes);

    /**
     * Indexes run from 0 to 12 in declaration order, so each one equals the constant's ordinal().
     * Nothing enforces this, so inserting a constant means renumbering the rest.
     */
    private int index;
    private int view;

    MainMenuTab(int index, int view) {
        this.index = index;
        this.view = view;
    }

    public int getIndex() {
        return this.index;
    }

    public int getView() {
        return this.view;
    }
}
