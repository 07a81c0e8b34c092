/*
 * Lets an implementing class hand its ActionBarDrawerToggle to code needing it.
 */
package com.lantetor.sprintdrive;

import android.support.v7.app.ActionBarDrawerToggle;

public interface IActionBarDrawerToggleOwner {
    ActionBarDrawerToggle getActionBarDrawerToggle();
}
