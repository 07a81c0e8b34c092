/*
 * Single-method callback an adapter uses to report that its update has finished.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters.controller;

public interface IPhoneAssociatePackagesFragmentAdapterCallback {
    void onUpdateFinished();
}
