/*
 * Declares one switch that turns a view's badge display on or off.
 */
package com.lantetor.sprintdrive.views.phone;

public interface IBadgedPhoneView {

    void setEnableBadge(boolean enableBadge);
}
