/*
 * Hosts a debug fragment and decides how to leave it. onCreate installs PhoneDebugFragment under
 * its TAG with this activity as callback. Back and the Up button both go to closeActivity once
 * fragmentStack is empty, and otherwise use the normal back handling. closeActivity looks the
 * fragment up by that TAG; if it reports changed background-service settings, an alert's dismissal
 * schedules a relaunch of SplashScreenActivity and ends the process, otherwise
 * PhoneGuidedUIMainActivity is started with a start-tab extra.
 */
package com.lantetor.sprintdrive.views.phone.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDebugFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDebugFragmentCallback;

public class PhoneGuidedUIDebugActivity extends PhoneGuidedUIBaseActivity implements IPhoneDebugFragmentCallback {

    public final static String TAG = PhoneGuidedUIDebugActivity.class.getSimpleName();

    // =============================================================================================
    // Public overridden methods
    // =============================================================================================
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_guided_ui);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The TAG lets closeActivity find this fragment again through the fragment manager, and
        // the callback is set before openFragment so the fragment can reach this activity from the
        // start.
        PhoneDebugFragment fragment = new PhoneDebugFragment();
        fragment.setCallback(PhoneGuidedUIDebugActivity.this);
        openFragment(fragment, R.id.mainContent, PhoneDebugFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        // With nothing on fragmentStack there is nothing to pop, so leaving goes through
        // closeActivity and its settings check rather than a plain finish.
        if (fragmentStack.size() == 0) {
            closeActivity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up mirrors back with the same empty-stack test; returning true marks the item as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            if (fragmentStack.size() == 0) {
                closeActivity();
            } else {
                onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // =============================================================================================
    // Interface methods
    // =============================================================================================
    @Override
    public void onBgServicesSettingsChanged() {

    }

    /**
     * These callbacks do nothing here; closeActivity asks the fragment through
     * hasBgServicesSettingsChanged instead.
     */
    @Override
    public void switchToTab(MainMenuTab tab) {

    }

    @Override
    public void setEnableBadge(boolean show) {

    }

    // =============================================================================================
    // Private methods
    // =============================================================================================
    private void closeActivity() {
        PhoneDebugFragment fragment = (PhoneDebugFragment) getSupportFragmentManager().findFragmentByTag(PhoneDebugFragment.TAG);
        // A fragment not found by its tag is treated like unchanged settings, so the user simply
        // returns to the main activity.
        if (fragment != null && fragment.hasBgServicesSettingsChanged()) {
            restartApp();
        } else {
            Intent profileIntent = new Intent(PhoneGuidedUIDebugActivity.this, PhoneGuidedUIMainActivity.class);
            // The key is a full string literal and must match the key PhoneGuidedUIMainActivity
            // reads; 3 is the tab value passed to it.
            profileIntent.putExtra("com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity.START_TAB", 3);
            startActivity(profileIntent);
            finish();
        }
    }
    private void restartApp() {
        DialogUtils.displayAlert(this, getString(R.string.dialog_title_warning), getString(R.string.dialog_message_bg_service_settings_changed), getString(R.string.button_ok), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Schedule a relaunch of the splash screen shortly, then kill the process
                Intent mStartActivity = new Intent(PhoneGuidedUIDebugActivity.this, SplashScreenActivity.class);
                int mPendingIntentId = 123456;
                PendingIntent mPendingIntent = PendingIntent.getActivity(PhoneGuidedUIDebugActivity.this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager mgr = (AlarmManager) PhoneGuidedUIDebugActivity.this.getSystemService(Context.ALARM_SERVICE);
                // The alarm fires 100 ms of wall-clock time later. It has to be registered before
                // System.exit, because nothing runs after that call.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                System.exit(0);
            }
        });

    }
}
