/*
 * Tablet user profile activity whose only override, switchToTab, ignores every tab.
 */
package com.lantetor.sprintdrive.views.tablet.activity;

import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIBaseActivity;

public class TabletGuidedUIUserProfileActivity extends TabletGuidedUIBaseActivity {

    @Override
    public void switchToTab(MainMenuTabTablet tab) {

    }
}
