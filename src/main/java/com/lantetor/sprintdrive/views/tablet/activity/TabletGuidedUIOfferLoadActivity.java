/*
 * Shows the offer-load list on tablets. onCreate sets the shared guided layout and opens a
 * TabletGuidedUIOfferLoadListFragment in R.id.mainContent. Back and the action-bar home button
 * both look at the inherited fragmentStack. When it is empty, they start
 * TabletGuidedUIMainActivity and finish this activity; otherwise the base back handling pops. The
 * sprint-list tab swaps the top fragment for a sprint list only after GetPackagesTask returns
 * packages. The dashboard tab goes back to the main activity.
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
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUIOfferLoadListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUISprintListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.asynctasks.GetPackagesTask;

import java.util.List;

public class TabletGuidedUIOfferLoadActivity extends TabletGuidedUIBaseActivity {
    public static final String TAG = TabletGuidedUIOfferLoadActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tablet_guided_ui);
        // The up arrow enabled here is handled under android.R.id.home below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabletGuidedUIOfferLoadListFragment fragment = new TabletGuidedUIOfferLoadListFragment();
        openFragment(fragment, R.id.mainContent, TabletGuidedUIOfferLoadListFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        // Zero stacked fragments means this screen is the last one, so back leaves for the main
        // activity. finish() keeps this activity off the back stack.
        if (fragmentStack.size() == 0) {
            Intent windowIntent = new Intent(TabletGuidedUIOfferLoadActivity.this, TabletGuidedUIMainActivity.class);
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
                    // Home with fragments stacked reuses the back logic rather than leaving the
                    // activity.
                    onBackPressed();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void switchToTab(MainMenuTabTablet tab) {
        int tabIndex = tab.getView();

        // Tabs other than SPRINT_LIST and DASHBOARD are ignored.
        if ((tabIndex == MainMenuTabTablet.SPRINT_LIST.getView())) {
            // The task receives the application context, not the activity. No fragment is replaced
            // until onPostExecute gets the list, and that list is handed to the new fragment
            // through setPacks before the swap.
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
