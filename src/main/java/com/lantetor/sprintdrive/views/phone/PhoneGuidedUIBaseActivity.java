/*
 * Shared base for guided phone screens. It records fragments added to the back stack in the
 * inherited fragmentStack and backMap. When back is pressed with nothing recorded, it returns to
 * PhoneGuidedUIMainActivity and finishes. It can also jump to the incident report screen by
 * posting a reusable runnable to the UI thread, but only while the activity is active.
 */
package com.lantetor.sprintdrive.views.phone;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.IActionBarDrawerToggleOwner;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIIncidentReportActivity;

public abstract class PhoneGuidedUIBaseActivity extends BaseSprintDriveActivity
        implements IActionBarDrawerToggleOwner, ITabbedPhoneView, IBadgedPhoneView {
    private ShowIncidentReportRunnable showIncidentReportRunnable = new ShowIncidentReportRunnable();

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // In this class, only openFragment with addToBackStack true adds to fragmentStack. A
        // screen whose fragments were all opened without it goes straight back to the main
        // activity.
        if (fragmentStack.size() == 0) {
            Intent intent = new Intent(this, PhoneGuidedUIMainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void showIncidentReport(String sourceWindow) {
        if (!active) {
            return;
        }
        // One runnable instance is reused. A second call before the first run overwrites
        // sourceWindow, so both runs use the latest value.
        showIncidentReportRunnable.setSourceWindow(sourceWindow);
        runOnUiThread(showIncidentReportRunnable);
    }

    @Override
    public void openFragment(final Fragment fragment, int containerViewId, final String tag, boolean addToBackStack,
            String sourceTag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(containerViewId, fragment, tag);
        if (addToBackStack) {
            // The back-stack name joins the source and the tag, so sourceTag "list" and tag
            // "detail" give "list_detail". A null sourceTag gives "null_detail".
            String backTag = sourceTag + "_" + tag;
            ft.addToBackStack(backTag);
            fragmentStack.add(tag);
            backMap.put(tag, backTag);
        }
        ft.commit();
    }

    private class ShowIncidentReportRunnable implements Runnable {
        private String sourceWindow;

        public void setSourceWindow(String sourceWindow) {
            this.sourceWindow = sourceWindow;
        }

        @Override
        public void run() {
            Intent intent = new Intent(PhoneGuidedUIBaseActivity.this, PhoneGuidedUIIncidentReportActivity.class);
            // With a null source the extra is left out, so the incident report screen sees no
            // EXTRA_SOURCE_WINDOW at all.
            if (sourceWindow != null) {
                intent.putExtra("EXTRA_SOURCE_WINDOW", sourceWindow);
            }
            PhoneGuidedUIBaseActivity.this.startActivity(intent);
            PhoneGuidedUIBaseActivity.this.finish();
        }
    }
}
