/*
 * One notification that the offer load list fragment has stopped.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletOfferLoadListFragmentCallback {
    void onStopTabletOfferLoadListFragment();
}
