/*
 * Shows the driver profile fragment in a guided-UI screen and overrides Back so that, once no
 * stacked fragment is left, it opens the main activity on a given start tab and closes itself. Up
 * goes through the same Back handling.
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
import com.lantetor.sprintdrive.views.phone.fragment.PhoneUserProfileFragment;

/**
 * Hosts the driver's profile. Leaving it returns to the profile page of the main activity.
 */
public class PhoneGuidedUIUserProfileActivity extends PhoneGuidedUIBaseActivity {

    public final static String TAG = PhoneGuidedUIUserProfileActivity.class.getSimpleName();

    // =============================================================================================
    // Public overridden methods
    // =============================================================================================
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_guided_ui);
        // With the Up arrow shown, a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home and is then routed into onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        openFragment(new PhoneUserProfileFragment(), R.id.mainContent, PhoneUserProfileFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        // fragmentStack belongs to the base activity. Any stacked page is left to the base class,
        // and only an empty stack leaves this activity.
        if (fragmentStack.size() == 0) {
            // Back to the profile page this screen was opened from.
            Intent intent = new Intent(this, PhoneGuidedUIMainActivity.class);
            // The main activity receives 1 under START_TAB as its start tab.
            intent.putExtra(PhoneGuidedUIMainActivity.START_TAB, 1);
            startActivity(intent);
            // finish removes this screen, so Back from the newly started main activity does not
            // return here.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up takes the same path as Back: a stacked fragment pops, otherwise the main
            // activity opens.
            onBackPressed();
            // Returning true marks the home item as handled, so the base class does not act on it
            // as well.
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

    }

    /**
     * Badge requests do nothing on this screen, and neither do tab requests in switchToTab.
     */
    @Override
    public void setEnableBadge(boolean show) {

    }
}
