/*
 * Main guided phone screen: a ViewPager of adapter pages kept in step with action-bar tabs, titled
 * with the driver's full name. While resumed, it starts the background services and re-arms their
 * repeating alarm. It also listens through LocalBroadcastManager for idle-timeout and offered-load
 * broadcasts and keeps the pusher service initialised, and onPause undoes the receivers and the
 * pusher setup. An idle timeout shows the badge only when badges are enabled and the idle-timeout
 * setting is on. An offered load, the incident report menu item and a confirmed log-off each start
 * another activity and finish this one.
 */
package com.lantetor.sprintdrive.views.phone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.IActionBarDrawerToggleOwner;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.pusher.PusherService;
import com.lantetor.sprintdrive.services.pusher.PusherServiceBroadcast;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimerBroadcast;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIIncidentReportActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIOfferLoadActivity;
import com.lantetor.sprintdrive.views.phone.adapters.PhoneGuidedUIMainActivityAdapter;

public class PhoneGuidedUIMainActivity extends BaseSprintDriveMainActivity
        implements ActionBar.TabListener, IActionBarDrawerToggleOwner, IBadgedPhoneView {

    /**
     * Intent extra holding the pager page to open on resume. If it is absent or 0, the pager stays
     * where it is.
     */
    public static final String START_TAB = "com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity.START_TAB";
    private final String TAG = PhoneGuidedUIMainActivity.class.getSimpleName();
    private PhoneGuidedUIMainActivityAdapter adapter;
    private ViewPager viewPager;
    private PusherService pusherService;
    /**
     * Set true at the end of onCreate. Other views can clear it through setEnableBadge to suppress
     * the timeout badge.
     */
    private boolean enableBadge;
    private BroadcastReceiver timeoutBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!enableBadge) {
                return;
            }
            // The setting is read on every broadcast, so changing it takes effect without
            // registering the receiver again.
            AppSettingsModel appSettings = AppSettingsModel.getInstance(PhoneGuidedUIMainActivity.this);
            if (appSettings.isIdleTimeoutEnableValue()) {
                showBadge();
            }
        }
    };
    private BroadcastReceiver offeredLoadBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // showOfferLoad itself drops the request when the activity is not active.
            showOfferLoad();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_phone_guided);

        Log.d(TAG, "onCreate");

        // Created once per activity instance. Its init and deInit calls are paired with onResume
        // and onPause.
        pusherService = new PusherService(this);

        adapter = new PhoneGuidedUIMainActivityAdapter(getSupportFragmentManager(), this);
        // Requires appData's driver profile and its driver_info to be loaded already, because
        // renderTitle reads them directly.
        renderTitle();
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Initialize the ViewPager and set an adapter
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        // When swiping between tabs, select the corresponding tab.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Add tabs
        for (int i = 0; i < adapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by the adapter.
            // Also specify this Activity object, which implements the TabListener interface, as the
            // listener for when this tab is selected.

            TextView tabTitle = new TextView(this);
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.font_common_white));
            tabTitle.setGravity(Gravity.CENTER);
            tabTitle.setText(adapter.getPageTitle(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            tabTitle.setLayoutParams(params);

            // Tabs are added in adapter order, so tab position i matches pager page i, which both
            // sync directions rely on.
            actionBar.addTab(actionBar.newTab()
                    .setCustomView(tabTitle)
                    .setTabListener(this));
        }

        enableBadge = true;
        UserInteractionTimer.getInstance(this).tick();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so BgServicesStarter is started again and the alarm is re-armed
        // each time the screen returns.
        scheduleServices();

        // Receivers are registered here and unregistered in onPause, so broadcasts sent while
        // paused are simply missed.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager
                .registerReceiver(timeoutBr, new IntentFilter(UserInteractionTimerBroadcast.UPDATE_DATA.getValue()));
        localBroadcastManager
                .registerReceiver(offeredLoadBr,
                        new IntentFilter(PusherServiceBroadcast.SHOW_OFFERED_LOAD.getValue()));

        if (pusherService != null) {
            pusherService.init();
        }
        // START_TAB is read from the launching intent on every resume. A value of 2 reopens page 2
        // each time the activity returns, even if the user switched tabs meanwhile.
        int startTab = getIntent().getIntExtra(START_TAB, 0);
        Log.d(TAG, "startTab=" + startTab);
        if (startTab > 0) {
            viewPager.setCurrentItem(startTab);
        }
    }

    @Override
    protected void onPause() {
        // Teardown runs in the reverse order of onResume: pusher first, then the receivers, then
        // super.onPause.
        if (pusherService != null) {
            pusherService.deInit();
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(timeoutBr);
        localBroadcastManager.unregisterReceiver(offeredLoadBr);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_guided_phone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // These ids are the MainMenuTab menu ids. Any other item goes to the superclass.
        switch (id) {
            case R.id.nav_incident_report:
                showIncidentReport();
                return true;
            case R.id.nav_badge:
                // The menu path shows the badge without the enableBadge and idle-timeout checks
                // that timeoutBr applies.
                showBadge();
                return true;
            case R.id.nav_logout:
                showLogoffDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab position equals pager page because the tabs were added in adapter order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void setEnableBadge(boolean enableBadge) {
        this.enableBadge = enableBadge;
    }

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return null;
    }

    private void showLogoffDialog() {
        // Only the yes button acts. Pressing no closes the dialog and leaves the session as it
        // was.
        DialogUtils.showConfirmationDialog(this, getString(R.string.dialog_title_warning),
                "Log Off", getString(R.string.button_yes), getString(R.string.button_no),
                new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        // logOff runs before the splash screen starts, and this activity finishes
                        // so that back cannot return to it.
                        logOff();
                        Intent intent = new Intent(PhoneGuidedUIMainActivity.this, SplashScreenActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onNoPress() {
                    }
                });
    }

    private void renderTitle() {
        ActionBar actionBar = getSupportActionBar();
        // The two names are joined with one space, and a null part shows up as the text "null".
        String fullName =
                appData.getDriver_profile().driver_info.first_name + " " + appData.getDriver_profile().driver_info.last_name;
        actionBar.setTitle(FontUtils.getRegularFormattedText(fullName));
    }

    private void scheduleServices() {
        // start up services for first time
        Intent intent = new Intent(this, BgServicesStarter.class);
        // The services are started directly, in addition to the alarm scheduled below.
        startService(intent);

        // With RTC_WAKEUP and a start time of now, the first trigger is due at once and wakes the
        // device. The inexact repeating alarm lets the system batch later triggers around the
        // interval.
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(), BgServicesStarter.class);
        // Flags 0 with the fixed REQUEST_CODE_SCHEDULE_ALARM give back the same PendingIntent on
        // each resume. setInexactRepeating therefore replaces the previous schedule instead of
        // adding another.
        PendingIntent pendingIntent =
                PendingIntent.getService(getApplicationContext(), REQUEST_CODE_SCHEDULE_ALARM, notificationIntent, 0);

        // sent every 15 minutes
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                pendingIntent);
    }

    /**
     * The runnable is kept in a field, so every request posts the same instance.
     */
    private Runnable showOfferLoadRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(PhoneGuidedUIMainActivity.this, PhoneGuidedUIOfferLoadActivity.class);
            startActivity(intent);
            finish();
        }
    };

    protected void showOfferLoad() {
        // active is inherited. When it is false the request is dropped, not deferred.
        if (!active) {
            return;
        }
        Log.d(TAG, "showOfferLoad");
        // Callable from any thread: runOnUiThread runs the runnable at once on the UI thread, or
        // posts it there otherwise.
        runOnUiThread(showOfferLoadRunnable);
    }

    private Runnable showIncidentReportRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(PhoneGuidedUIMainActivity.this, PhoneGuidedUIIncidentReportActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Uses the same active guard as showOfferLoad. Unlike the base class version, it sends no
     * source window extra.
     */
    private void showIncidentReport() {
        if (!active) {
            return;
        }
        runOnUiThread(showIncidentReportRunnable);
    }
}
