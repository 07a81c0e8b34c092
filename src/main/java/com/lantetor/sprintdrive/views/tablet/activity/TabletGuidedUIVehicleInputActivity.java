/*
 * Shows the vehicle input screen on tablets. onCreate sets the shared guided layout and opens a
 * TabletVehicleInputFragment in R.id.mainContent. Back and the home arrow both look at the
 * inherited fragmentStack. When it is empty, they start TabletGuidedUIMainActivity and finish this
 * one; otherwise the base back handling runs. Picking the sprint-list tab loads packages
 * asynchronously through GetPackagesTask and then replaces the top fragment with a sprint list.
 * Picking the dashboard tab returns to the main activity.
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
import com.lantetor.sprintdrive.views.tablet.fragment.TabletVehicleInputFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.asynctasks.GetPackagesTask;

import java.util.List;

public class TabletGuidedUIVehicleInputActivity extends TabletGuidedUIBaseActivity {
    public static final String TAG = TabletGuidedUIVehicleInputActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tablet_guided_ui);
        // The up arrow turned on here arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabletVehicleInputFragment fragment = new TabletVehicleInputFragment();
        openFragment(fragment, R.id.mainContent, TabletVehicleInputFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        // An empty fragmentStack means leaving the activity, so the main activity is started and
        // this one is finished so it does not stay on the back stack.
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
                    // When fragments are stacked, home just delegates to back.
                    onBackPressed();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void switchToTab(MainMenuTabTablet tab) {
        int tabIndex = tab.getView();

        // Tabs other than SPRINT_LIST and DASHBOARD fall through without any effect.
        if ((tabIndex == MainMenuTabTablet.SPRINT_LIST.getView())) {
            // The task uses the application context. The swap happens only in onPostExecute, after
            // the fetched list is set on the new sprint list fragment.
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
