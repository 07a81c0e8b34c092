/*
 * Handlers for grab and view presses, each given the pressed item's list position.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters.controller;

public interface IPhoneOfferLoadListFragmentAdapterController {
    void onPressGrab(int pos);
    void onPressView(int pos);
}
