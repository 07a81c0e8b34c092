/*
 * Hosts the debug screen. On creation it puts a PhoneDebugMainFragment into the main content
 * container and registers itself as that fragment's callback. Leaving the screen, by back or by
 * the action bar's up arrow, asks the fragment whether the background service settings changed. If
 * they did, a warning alert is shown, and once it is dismissed an alarm relaunches the splash
 * screen just after the process exits. Otherwise the splash screen is started directly and this
 * activity finishes.
 */
package com.lantetor.sprintdrive.views.phone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.IActionBarDrawerToggleOwner;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDebugMainFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDebugFragmentCallback;

public class PhoneDebugActivity extends BaseSprintDriveActivity
        implements IActionBarDrawerToggleOwner, IPhoneDebugFragmentCallback {

    public static final String TAG = PhoneDebugActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_guided_ui);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PhoneDebugMainFragment fragment = new PhoneDebugMainFragment();
        fragment.setCallback(this);
        // The fragment is kept off the back stack and tagged, so onBackPressed can find it again
        // by PhoneDebugMainFragment.TAG.
        openFragment(fragment, R.id.mainContent, PhoneDebugMainFragment.TAG, false, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The fragment is looked up by tag instead of being held in a field. If it is not attached
        // the lookup gives null, and the plain splash route is taken.
        PhoneDebugMainFragment fragment =
                (PhoneDebugMainFragment) getSupportFragmentManager().findFragmentByTag(PhoneDebugMainFragment.TAG);
        if ((fragment != null) && fragment.hasBgServicesSettingsChanged()) {
            restartApp();
        } else {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow follows the same path as the hardware back button, including the
            // restart check.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        // This screen has no navigation drawer, so it supplies no toggle.
        return null;
    }

    @Override
    public void onBgServicesSettingsChanged() {
    }

    private void restartApp() {
        DialogUtils.displayAlert(this, getString(R.string.dialog_title_warning),
                getString(R.string.dialog_message_bg_service_settings_changed), getString(R.string.button_ok),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent mStartActivity = new Intent(PhoneDebugActivity.this, SplashScreenActivity.class);
                        int mPendingIntentId = 123456;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code, so repeated restarts schedule a single launch.
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(PhoneDebugActivity.this, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager)PhoneDebugActivity.this.getSystemService(Context.ALARM_SERVICE);
                        // An RTC alarm does not wake the device. The launch falls due 100 ms from
                        // now, after System.exit below has ended the process, and AlarmManager
                        // delivers it from the system side.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                });
    }

}
