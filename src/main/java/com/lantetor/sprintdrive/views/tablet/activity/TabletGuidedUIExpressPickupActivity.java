/*
 * Shows the express pickup screen on tablets. onCreate sets the shared guided layout and opens a
 * TabletExpressPickupFragment in R.id.mainContent. Back and the action-bar home button both check
 * the inherited fragmentStack: when it is empty, the activity starts TabletGuidedUIMainActivity
 * and finishes; otherwise the base back handling runs. Choosing the sprint-list tab first loads
 * packages with GetPackagesTask and only then swaps the top fragment for a sprint list. Choosing
 * the dashboard tab returns to the main activity.
 */
package com.lantetor.sprintdrive.views.tablet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletExpressPickupFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUISprintListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.asynctasks.GetPackagesTask;

import java.util.List;

public class TabletGuidedUIExpressPickupActivity extends TabletGuidedUIBaseActivity {
    public static final String TAG = TabletGuidedUIExpressPickupActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tablet_guided_ui);
        // Turns on the up arrow; its clicks reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabletExpressPickupFragment fragment = new TabletExpressPickupFragment();
        openFragment(fragment, R.id.mainContent, TabletExpressPickupFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        // An empty fragmentStack means there is nothing left to pop here, so leaving goes to the
        // main activity. Calling finish() after startActivity removes this activity from the task
        // instead of leaving it underneath.
        if (fragmentStack.size() == 0) {
            Intent windowIntent = new Intent(this, TabletGuidedUIMainActivity.class);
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
                    startActivity(windowIntent);
                    finish();
                } else {
                    // With fragments on the stack, home does exactly what the back key does.
                    onBackPressed();
                }

                // Returning true consumes the home click so it is not handled a second time.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void switchToTab(MainMenuTabTablet tab) {
        int tabIndex = tab.getView();

        // Any tab other than SPRINT_LIST or DASHBOARD matches neither branch and does nothing.
        if ((tabIndex == MainMenuTabTablet.SPRINT_LIST.getView())) {
            GetPackagesTask getPackagesTask = new GetPackagesTask(getApplicationContext()) {
                @Override
                protected void onPostExecute(List<PackageDataModel> packList) {
                    TabletGuidedUISprintListFragment sprintListFragment = new TabletGuidedUISprintListFragment();
                    sprintListFragment.setPacks(packList);
                    replaceTopFragment(sprintListFragment, R.id.mainContent, TabletGuidedUISprintListFragment.TAG);
                }
            };
            getPackagesTask.execute();

        } else if ((tabIndex == MainMenuTabTablet.DASHBOARD.getView())) {
            Intent windowIntent = new Intent(this, TabletGuidedUIMainActivity.class);
            startActivity(windowIntent);
            finish();
        }
    }
}
