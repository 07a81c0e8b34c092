/*
 * Shows the tablet sprint list once its packages are loaded. onCreate sets the sprint list layout,
 * applies a font to the initializing label, and starts GetPackagesTask. Only when the list reaches
 * onPostExecute does it open a TabletGuidedUISprintListFragment holding it in R.id.mainContent.
 * Back and home check the inherited fragmentStack: when it is empty, they start
 * TabletGuidedUIMainActivity and finish; otherwise the base back handling runs. Only the dashboard
 * tab has an effect here.
 */
package com.lantetor.sprintdrive.views.tablet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUISprintListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.asynctasks.GetPackagesTask;

import java.util.List;

public class TabletGuidedUISprintListActivity extends TabletGuidedUIBaseActivity {
    public static final String TAG = TabletGuidedUISprintListActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tablet_guided_sprint_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // tvInitializing belongs to activity_tablet_guided_sprint_list, which is set just above.
        // Calling findViewById before setContentView would return null.
        TextView tvInitializing = (TextView) findViewById(R.id.tvInitializing);

        // The label goes only in the first array; the other two are empty.
        FontUtils.setTypeFaceForViews(new TextView[]{tvInitializing}, new TextView[0], new TextView[0]);

        // Unlike the tab-switch loaders in the other activities, this task receives the activity
        // itself as its context.
        GetPackagesTask getPackagesTask = new GetPackagesTask(this) {
            @Override
            protected void onPostExecute(List<PackageDataModel> packList) {
                TabletGuidedUISprintListFragment tabletGuidedUISprintListFragment = new TabletGuidedUISprintListFragment();
                tabletGuidedUISprintListFragment.setPacks(packList);
                // The first fragment is opened only after loading finishes, so until then the
                // activity has placed no fragment in R.id.mainContent.
                openFragment(tabletGuidedUISprintListFragment, R.id.mainContent, TabletGuidedUISprintListFragment.TAG, false, null);
            }
        };

        getPackagesTask.execute();
    }

    @Override
    public void onBackPressed() {
        // Logs the stack depth so back navigation can be traced.
        Log.d(TAG, "onBackPressed fragmentStack.size=" + fragmentStack.size());

        if (fragmentStack.size() == 0) {
            Intent windowIntent = new Intent(TabletGuidedUISprintListActivity.this, TabletGuidedUIMainActivity.class);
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
                    // Home with fragments stacked falls through to onBackPressed, which pops
                    // through super.
                    onBackPressed();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void switchToTab(MainMenuTabTablet tab) {
        int tabIndex = tab.getView();

        // Every tab except DASHBOARD, including SPRINT_LIST, is ignored.
        if ((tabIndex == MainMenuTabTablet.DASHBOARD.getView())) {
            Intent windowIntent = new Intent(this, TabletGuidedUIMainActivity.class);
            startActivity(windowIntent);
            finish();
        }
    }
}
