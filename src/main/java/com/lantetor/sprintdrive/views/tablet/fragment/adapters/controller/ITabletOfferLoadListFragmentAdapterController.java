/*
 * Two handlers: one receives the pressed row's position, the other signals a refresh.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller;

public interface ITabletOfferLoadListFragmentAdapterController {
    public void onPressGrab(int position);
    public void onAdapterRefreshed();
}
