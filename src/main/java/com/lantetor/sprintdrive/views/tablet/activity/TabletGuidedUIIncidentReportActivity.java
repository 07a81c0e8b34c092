/*
 * Shows the incident report screen on tablets and returns to the screen that launched it. onCreate
 * copies EXTRA_SOURCE_WINDOW from the launching intent into sourceWindow, then opens a
 * TabletIncidentReportFragment in R.id.mainContent. Back and home follow the same rule. With an
 * empty inherited fragmentStack, the activity starts the sprint list activity if sourceWindow
 * names the sprint list fragment, otherwise the main activity, and then finishes. With fragments
 * stacked, the base back handling runs.
 */
package com.lantetor.sprintdrive.views.tablet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUISprintListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletIncidentReportFragment;

public class TabletGuidedUIIncidentReportActivity extends TabletGuidedUIBaseActivity {
    public static final String TAG = TabletGuidedUIIncidentReportActivity.class.getSimpleName();
    /**
     * Intent extra key. Its value is compared with TabletGuidedUISprintListFragment.TAG to choose
     * the exit target.
     */
    public static final String EXTRA_SOURCE_WINDOW = "EXTRA_SOURCE_WINDOW";

    /**
     * Stays null when there is no intent or no extra, and then exit goes to the main activity.
     */
    private String sourceWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            sourceWindow = intent.getStringExtra(EXTRA_SOURCE_WINDOW);
        }

        setContentView(R.layout.activity_tablet_guided_ui);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TabletIncidentReportFragment tabletIncidentReportFragment = new TabletIncidentReportFragment();
        openFragment(tabletIncidentReportFragment, R.id.mainContent, TabletIncidentReportFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        if (fragmentStack.size() == 0) {
            Intent windowIntent = new Intent(this, TabletGuidedUIMainActivity.class);

            // The main activity is the default target. Only a tag equal to the sprint list
            // fragment's TAG redirects, and because the match ignores case, the same text in upper
            // case also redirects. The null check keeps a missing extra from throwing.
            if (sourceWindow != null && sourceWindow.equalsIgnoreCase(TabletGuidedUISprintListFragment.TAG)) {
                windowIntent = new Intent(this, TabletGuidedUISprintListActivity.class);
            }

            startActivity(windowIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                if (fragmentStack.size() == 0) {
                    Intent windowIntent = new Intent(this, TabletGuidedUIMainActivity.class);

                    // Same exit rule as onBackPressed, so home and back lead to the same screen.
                    if (sourceWindow != null && sourceWindow.equalsIgnoreCase(TabletGuidedUISprintListFragment.TAG)) {
                        windowIntent = new Intent(this, TabletGuidedUISprintListActivity.class);
                    }

                    startActivity(windowIntent);
                    finish();
                } else {
                    // With fragments stacked, home just behaves like back.
                    onBackPressed();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void switchToTab(MainMenuTabTablet tab) {

    }
}
