/*
 * Shows the vehicle checklist on tablets. onCreate sets the shared guided layout and opens a
 * TabletVehicleChecklistFragment in R.id.mainContent. Exits through back or the action-bar home
 * button depend on the inherited fragmentStack. When it is empty, they start
 * TabletGuidedUIMainActivity and finish; otherwise the base back handling runs. A sprint-list tab
 * loads packages with GetPackagesTask and replaces the top fragment with a sprint list once they
 * arrive. A dashboard tab returns to the main activity.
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
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUISprintListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletVehicleChecklistFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.asynctasks.GetPackagesTask;

import java.util.List;

public class TabletGuidedUIVehicleChecklistActivity extends TabletGuidedUIBaseActivity {
    public static final String TAG = TabletGuidedUIVehicleChecklistActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tablet_guided_ui);
        // Enables the up arrow, which onOptionsItemSelected receives as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabletVehicleChecklistFragment tabletVehicleChecklistFragment = new TabletVehicleChecklistFragment();
        openFragment(tabletVehicleChecklistFragment, R.id.mainContent, TabletVehicleChecklistFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        // With no fragments stacked, back leaves for the main activity. finish() makes sure this
        // checklist is not left beneath it.
        if (fragmentStack.size() == 0) {
            Intent windowIntent = new Intent(TabletGuidedUIVehicleChecklistActivity.this, TabletGuidedUIMainActivity.class);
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
                    // Home with fragments stacked is treated as back.
                    onBackPressed();
                }

                // True tells the framework the home click is consumed.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void switchToTab(MainMenuTabTablet tab) {
        int tabIndex = tab.getView();

        // Only SPRINT_LIST and DASHBOARD are handled; other tabs leave the screen unchanged.
        if ((tabIndex == MainMenuTabTablet.SPRINT_LIST.getView())) {
            // The replacement runs in onPostExecute, so the sprint list fragment is created, and
            // given the packages through setPacks, only after loading ends.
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
