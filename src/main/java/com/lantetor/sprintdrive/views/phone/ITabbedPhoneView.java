/*
 * Declares one request: ask a view to bring a given MainMenuTab forward.
 */
package com.lantetor.sprintdrive.views.phone;

public interface ITabbedPhoneView {

    void switchToTab(MainMenuTab tab);
}
