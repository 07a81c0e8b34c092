package com.lantetor.sprintdrive.views.tablet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletDebugFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletDebugFragmentCallback;

/**
 * Tablet guided-UI screen hosting the debug fragment. Leaving it returns to the about page of the
 * main guided UI; changed background-service settings restart the app.
 */
public class TabletGuidedUIDebugActivity extends TabletGuidedUIBaseActivity implements ITabletDebugFragmentCallback {
    public static final String TAG = TabletGuidedUIDebugActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tablet_guided_ui);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabletDebugFragment fragment = new TabletDebugFragment();
        fragment.setCallback(this);
        openFragment(fragment, R.id.mainContent, TabletDebugFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        if (fragmentStack.size() == 0) {
            Intent windowIntent = new Intent(this, TabletGuidedUIMainActivity.class);
            windowIntent.putExtra(TabletGuidedUIMainActivity.START_TAB, 3);
            startActivity(windowIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment reports from its onStop, when this screen is being left, so the services start
     * again with the new settings in a fresh process.
     */
    @Override
    public void onBgServicesSettingsChanged() {
        UserDataUtils.restartApp(getApplicationContext());
    }

    @Override
    public void switchToTab(MainMenuTabTablet tab) {

    }
}
