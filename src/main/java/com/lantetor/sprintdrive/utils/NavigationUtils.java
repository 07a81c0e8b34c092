/*
 * Decides whether a main-menu tab may be opened; every case in the switch yields true, so the
 * result is true for any tab.
 */
package com.lantetor.sprintdrive.utils;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;

public class NavigationUtils {

    public static final boolean canGoToScreen(BaseSprintDriveActivity act, MainMenuTab tab, boolean showToast){
        boolean canGo = true;
        AppData.getInstance();
        // Express pickup, sprint list and edit sprint have their own cases, but each sets canGo to
        // true just like the default.
        switch (tab){
            case EXPRESS_PICKUP:
                canGo = true;
                break;
            case SPRINT_LIST:
            case EDIT_SPRINT:
                canGo = true;
                break;
            default:
                canGo = true;
                break;
        }
        return canGo;
    }
}
