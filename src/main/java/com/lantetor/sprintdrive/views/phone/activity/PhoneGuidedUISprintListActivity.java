package com.lantetor.sprintdrive.views.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneEditSprintsFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUISprintListFragment;

/**
 * Hosts the sprint list. Its fragments ask for the edit screen, the list again or the dashboard.
 */
public class PhoneGuidedUISprintListActivity extends PhoneGuidedUIBaseActivity {

    public final static String TAG = PhoneGuidedUISprintListActivity.class.getSimpleName();

    // =============================================================================================
    // Public overridden methods
    // =============================================================================================
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_guided_ui);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        openFragment(new PhoneGuidedUISprintListFragment(), R.id.mainContent, PhoneGuidedUISprintListFragment.TAG, false, null);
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
        int tabView = tab.getView();
        if (tabView == MainMenuTab.EDIT_SPRINT.getView()) {
            PhoneEditSprintsFragment editSprintsFragment = new PhoneEditSprintsFragment();
            openFragment(editSprintsFragment, R.id.mainContent, PhoneEditSprintsFragment.TAG, true, PhoneGuidedUISprintListFragment.TAG);
        } else if (tabView == MainMenuTab.SPRINT_LIST.getView()) {
            // Only a stacked screen (the edit screen) asks for the list, so a back step shows it.
            onBackPressed();
        } else if (tabView == MainMenuTab.DASHBOARD.getView()) {
            startActivity(new Intent(this, PhoneGuidedUIMainActivity.class));
            finish();
        }
    }

    @Override
    public void setEnableBadge(boolean show) {

    }
}
