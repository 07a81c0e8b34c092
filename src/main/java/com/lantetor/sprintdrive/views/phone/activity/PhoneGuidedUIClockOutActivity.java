/*
 * Shows the clock-out fragment as the content of a guided-UI screen with an Up arrow in the action
 * bar, and sends Up through the base activity's Back handling.
 */
package com.lantetor.sprintdrive.views.phone.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneClockOutFragment;

/**
 * Hosts the clock-out fragment. Leaving it, or clocking out, returns to the main activity.
 */
public class PhoneGuidedUIClockOutActivity extends PhoneGuidedUIBaseActivity {

    public final static String TAG = PhoneGuidedUIClockOutActivity.class.getSimpleName();

    // =============================================================================================
    // Public overridden methods
    // =============================================================================================
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_guided_ui);
        // With the Up arrow shown, a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is opened with the stack flag false and no parent tag, as the screen's root
        // rather than a stacked page.
        openFragment(new PhoneClockOutFragment(), R.id.mainContent, PhoneClockOutFragment.TAG, false, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up takes the same path as Back: a stacked fragment pops, otherwise the main
            // activity opens.
            onBackPressed();
            return true;
        } else {
            // Any other menu item goes to the base class.
            return super.onOptionsItemSelected(item);
        }
    }

    // =============================================================================================
    // Interface methods
    // =============================================================================================
    @Override
    public void switchToTab(MainMenuTab tab) {

    }

    /**
     * Badge requests do nothing here, and neither do tab requests in switchToTab.
     */
    @Override
    public void setEnableBadge(boolean show) {

    }
}
