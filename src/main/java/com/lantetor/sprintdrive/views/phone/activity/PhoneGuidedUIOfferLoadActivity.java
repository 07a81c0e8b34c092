/*
 * Hosts the offer-load list and switches the content area between it, the sprint list and the
 * sprint editor. onCreate installs PhoneGuidedUIOfferLoadListFragment with this activity as its
 * callback. switchToTab maps a MainMenuTab to one of three actions: replacing the top fragment,
 * opening the edit fragment, or popping back. Up with an empty fragmentStack opens
 * PhoneGuidedUIMainActivity and finishes; back keeps the inherited handling.
 */
package com.lantetor.sprintdrive.views.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneEditSprintsFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUIOfferLoadListFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUISprintListFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneOfferLoadListFragmentCallback;

public class PhoneGuidedUIOfferLoadActivity extends PhoneGuidedUIBaseActivity implements IPhoneOfferLoadListFragmentCallback {

    public final static String TAG = PhoneGuidedUIOfferLoadActivity.class.getSimpleName();

    // =============================================================================================
    // Public overridden methods
    // =============================================================================================
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_guided_ui);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PhoneGuidedUIOfferLoadListFragment fragment = new PhoneGuidedUIOfferLoadListFragment();
        // Registering the callback before openFragment lets the list fragment call into this
        // activity's interface methods.
        fragment.setCallback(PhoneGuidedUIOfferLoadActivity.this);
        openFragment(fragment, R.id.mainContent, PhoneGuidedUIOfferLoadListFragment.TAG, false, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (fragmentStack.size() == 0) {
                Intent intent = new Intent(this, PhoneGuidedUIMainActivity.class);
                startActivity(intent);
                finish();
            } else {
                onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // =============================================================================================
    // Interface methods
    // =============================================================================================
    @Override
    public void switchToTab(MainMenuTab tab) {
        // Tabs are compared by their getView() value, not by identity, so any two tabs that share
        // a view value are handled alike.
        int tabView = tab.getView();
        if (tabView == MainMenuTab.SPRINT_LIST.getView()) {
            // With nothing on fragmentStack, the first screen is replaced in place by a new sprint
            // list; otherwise back pops to whatever lies beneath.
            if (fragmentStack.size() == 0) {
                PhoneGuidedUISprintListFragment fragment = new PhoneGuidedUISprintListFragment();
                replaceTopFragment(fragment, R.id.mainContent, PhoneGuidedUISprintListFragment.TAG);
            } else {
                onBackPressed();
            }
        }
        if (tabView == MainMenuTab.EDIT_SPRINT.getView()) {
            PhoneEditSprintsFragment editSprintsFragment = new PhoneEditSprintsFragment();
            // The editor goes through openFragment, not replaceTopFragment, with true and the
            // sprint-list TAG, whereas onCreate passed false and null for the first screen.
            openFragment(editSprintsFragment, R.id.mainContent, PhoneEditSprintsFragment.TAG, true, PhoneGuidedUISprintListFragment.TAG);
        } else if (tabView == MainMenuTab.DASHBOARD.getView()) {
            // DASHBOARD only pops via onBackPressed; a tab matching none of the three values does
            // nothing.
            onBackPressed();
        }
    }

    @Override
    public void setEnableBadge(boolean show) {

    }

    @Override
    public void onStopPhoneOfferLoadListFragment() {

    }
}
