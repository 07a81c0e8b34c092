/*
 * Lets callers ask a tabbed tablet screen to switch to a given main-menu tab.
 */
package com.lantetor.sprintdrive.views.tablet;

public interface ITabbedTabletView {
    void switchToTab(MainMenuTabTablet tab);
}
