/*
 * Base for tablet guided-UI activities that supplies no drawer toggle and can replace the current
 * screen with the incident report activity. showIncidentReport stores the source window in one
 * reusable runnable and posts it to the UI thread; the runnable then starts the report activity
 * and finishes this one.
 */
package com.lantetor.sprintdrive.views.tablet;

import android.content.Intent;
import android.support.v7.app.ActionBarDrawerToggle;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.IActionBarDrawerToggleOwner;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIIncidentReportActivity;

public abstract class TabletGuidedUIBaseActivity extends BaseSprintDriveActivity implements IActionBarDrawerToggleOwner, ITabbedTabletView {
    private ShowIncidentReportRunnable showIncidentReportRunnable = new ShowIncidentReportRunnable();

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        // Returns null, so callers get no drawer toggle from these activities.
        return null;
    }

    /**
     * Show Incident Report Window
     *
     * @param sourceWindow entering window
     */
    public void showIncidentReport(String sourceWindow) {
        // Nothing happens while the inherited active flag is false.
        if (!this.active) {
            return;
        }
        // The runnable is shared, so a second call before the first runs overwrites the source
        // window both will use.
        this.showIncidentReportRunnable.setSourceWindow(sourceWindow);
        runOnUiThread(this.showIncidentReportRunnable);
    }

    private class ShowIncidentReportRunnable implements Runnable {
        private String sourceWindow;

        public void setSourceWindow(String sourceWindow) {
            this.sourceWindow = sourceWindow;
        }

        @Override
        public void run() {
            Intent i = new Intent(TabletGuidedUIBaseActivity.this, TabletGuidedUIIncidentReportActivity.class);
            // A null source window leaves the extra out instead of storing null.
            if (sourceWindow != null) {
                i.putExtra("EXTRA_SOURCE_WINDOW", sourceWindow);
            }
            startActivity(i);
            finish();
        }
    }
}
