/*
 * Base activity that restarts the app when a UI-mode change broadcast arrives. The receiver is
 * registered with LocalBroadcastManager in onStart and unregistered in onStop, so only started
 * activities react. On receipt it shows a warning. When that warning is dismissed, it schedules
 * SplashScreenActivity through AlarmManager and ends the process.
 */
package com.lantetor.sprintdrive.views;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

public class BaseSprintDriveMainActivity extends BaseSprintDriveActivity {

    /**
     * Senders must broadcast this action through LocalBroadcastManager; global broadcasts are not
     * received here.
     */
    public static final String BROADCAST_UI_MODE_CHANGE = "com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity.BROADCAST_UI_MODE_CHANGE";

    @Override
    protected void onStart() {
        super.onStart();

        // make sure that application will reload activities when UI mode will change
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(uiModeChangeBr, new IntentFilter(BROADCAST_UI_MODE_CHANGE));
    }

    @Override
    protected void onStop() {

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Unregistered before super.onStop to pair with the onStart registration, so a stopped
        // activity neither reacts nor leaks the receiver.
        localBroadcastManager.unregisterReceiver(uiModeChangeBr);

        super.onStop();
    }

    private BroadcastReceiver uiModeChangeBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // inform user that application will restart
            DialogUtils.displayAlert(
                    BaseSprintDriveMainActivity.this,
                    getString(R.string.dialog_title_warning),
                    getString(R.string.dialog_message_ui_settings_changes),
                    getString(R.string.button_ok),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            Intent mStartActivity = new Intent(BaseSprintDriveMainActivity.this, SplashScreenActivity.class);
                            int mPendingIntentId = 123456;
                            // FLAG_CANCEL_CURRENT replaces any pending intent with the same
                            // request code, so repeated dismissals still schedule one launch.
                            PendingIntent mPendingIntent = PendingIntent.getActivity(BaseSprintDriveMainActivity.this, mPendingIntentId, mStartActivity,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // An RTC alarm fires at wall-clock time 100 ms from now without waking
                            // the device. System.exit then kills the process, and the alarm starts
                            // the splash screen in a new one.
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                            System.exit(0);
                        }
                    });
        }
    };
}
