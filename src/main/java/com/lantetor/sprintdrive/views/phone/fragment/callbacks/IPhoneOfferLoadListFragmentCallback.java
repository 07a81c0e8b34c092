/*
 * Single no-argument notification the implementer receives when the offer load list fragment
 * stops.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneOfferLoadListFragmentCallback {
    void onStopPhoneOfferLoadListFragment();
}
