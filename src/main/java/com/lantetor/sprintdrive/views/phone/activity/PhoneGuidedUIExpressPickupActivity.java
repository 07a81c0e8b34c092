package com.lantetor.sprintdrive.views.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneExpressPickupExtScannerMainFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneExpressPickupFragment;

/**
 * Hosts express pickup: the camera scanner, or the external scanner's screen when the built-in
 * scanner is off, as the classic main activity chooses.
 */
public class PhoneGuidedUIExpressPickupActivity extends PhoneGuidedUIBaseActivity {

    public final static String TAG = PhoneGuidedUIExpressPickupActivity.class.getSimpleName();

    // =============================================================================================
    // Public overridden methods
    // =============================================================================================
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_guided_ui);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (AppSettingsModel.getInstance(getApplicationContext()).shouldUseBuiltInScanner()) {
            openFragment(new PhoneExpressPickupFragment(), R.id.mainContent, PhoneExpressPickupFragment.TAG, false, null);
        } else {
            openFragment(new PhoneExpressPickupExtScannerMainFragment(), R.id.mainContent,
                    PhoneExpressPickupExtScannerMainFragment.TAG, false, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up takes the same path as Back: a stacked fragment pops, otherwise the main
            // activity opens.
            onBackPressed();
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
        // After a pickup the fragment asks for the sprint list or the dashboard, each a screen of
        // its own in the guided UI; any other tab leads to the dashboard.
        Intent intent = new Intent(this, tab == MainMenuTab.SPRINT_LIST
                ? PhoneGuidedUISprintListActivity.class : PhoneGuidedUIMainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void setEnableBadge(boolean show) {

    }
}
