/*
 * Shows an incident-report fragment and returns the user to the screen that opened it. onCreate
 * reads an optional source-window string from the launching intent before installing
 * PhoneIncidentReportFragment. When fragmentStack is empty, back and Up both start
 * PhoneGuidedUIMainActivity by default, or PhoneGuidedUISprintListActivity when that string
 * matches the sprint-list fragment's TAG, and then finish. When fragments are on the stack, back
 * pops them the usual way.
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
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUISprintListFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneIncidentReportFragment;

public class PhoneGuidedUIIncidentReportActivity extends PhoneGuidedUIBaseActivity {

    public final static String TAG = PhoneGuidedUIIncidentReportActivity.class.getSimpleName();
    /**
     * Callers set this extra to name the screen they came from; it is compared without regard to
     * case against PhoneGuidedUISprintListFragment.TAG.
     */
    public static final String EXTRA_SOURCE_WINDOW = "EXTRA_SOURCE_WINDOW";

    /**
     * This is null when the intent lacks the extra. Only the sprint-list TAG changes the
     * destination: for example "phoneguideduisprintlistfragment" in any case returns to the sprint
     * list, while null or any other value returns to the main activity.
     */
    private String sourceWindow;

    // =============================================================================================
    // Public overridden methods
    // =============================================================================================
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            sourceWindow = intent.getStringExtra(EXTRA_SOURCE_WINDOW);
        }

        setContentView(R.layout.activity_phone_guided_ui);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PhoneIncidentReportFragment fragment = new PhoneIncidentReportFragment();
        openFragment(fragment, R.id.mainContent, PhoneIncidentReportFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        // The default destination is built first and replaced only on a match, so a missing extra
        // can never leave the intent unset.
        if (fragmentStack.size() == 0) {
            Intent intent = new Intent(PhoneGuidedUIIncidentReportActivity.this, PhoneGuidedUIMainActivity.class);
            if (sourceWindow != null && sourceWindow.equalsIgnoreCase(PhoneGuidedUISprintListFragment.TAG)) {
                intent = new Intent(PhoneGuidedUIIncidentReportActivity.this, PhoneGuidedUISprintListActivity.class);
            }
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This repeats the destination choice from onBackPressed so that Up and back leave to
            // the same screen.
            if (fragmentStack.size() == 0) {
                Intent intent = new Intent(PhoneGuidedUIIncidentReportActivity.this, PhoneGuidedUIMainActivity.class);
                if (sourceWindow != null && sourceWindow.equalsIgnoreCase(PhoneGuidedUISprintListFragment.TAG)) {
                    intent = new Intent(PhoneGuidedUIIncidentReportActivity.this, PhoneGuidedUISprintListActivity.class);
                }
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

    }

    @Override
    public void setEnableBadge(boolean show) {

    }

}
