/*
 * Main tablet guided-UI screen: a ViewPager filled by TabletGuidedUIMainActivityAdapter, kept in
 * step with action-bar navigation tabs in both directions. On every resume it shows the driver's
 * name as title, starts background services and schedules them every fifteen minutes, listens for
 * local offered-load broadcasts and initialises the push service; onPause undoes the listener and
 * the push service. An offered-load broadcast or the incident report menu item replaces this
 * activity with the matching screen, and the log-off item asks for confirmation first.
 */
package com.lantetor.sprintdrive.views.tablet;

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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.IActionBarDrawerToggleOwner;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.pusher.PusherService;
import com.lantetor.sprintdrive.services.pusher.PusherServiceBroadcast;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIIncidentReportActivity;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIOfferLoadActivity;
import com.lantetor.sprintdrive.views.tablet.adapters.TabletGuidedUIMainActivityAdapter;

public class TabletGuidedUIMainActivity extends BaseSprintDriveMainActivity implements ActionBar.TabListener, IActionBarDrawerToggleOwner {
    /**
     * Intent extra holding the page index to open on resume; when it is missing or 0 the pager
     * keeps its current page.
     */
    public final static String START_TAB = "com.lantetor.sprintdrive.views.tablet.TabletGuidedUIMainActivity.START_TAB";

    private final String TAG = TabletGuidedUIMainActivity.class.getSimpleName();

    private ViewPager viewPager;
    private TabletGuidedUIMainActivityAdapter adapter;
    /**
     * One reusable runnable; each showIncidentReport call rewrites its source window before
     * posting it.
     */
    private ShowIncidentReportRunnable showIncidentReportRunnable = new ShowIncidentReportRunnable();
    private PusherService pusherService;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tablet_guided);

        // Created once here; its init and deInit are paired in onResume and onPause.
        pusherService = new PusherService(this);
        adapter = new TabletGuidedUIMainActivityAdapter(getSupportFragmentManager(), this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        // Tab navigation mode turns the action bar into the tab strip that mirrors the pager.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Swiping the pager selects the tab at the same position; onTabSelected does the reverse,
        // so both always show the same index.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab is added per adapter page, in order, so tab position i matches page i.
        for (int i=0; i<adapter.getCount(); i++) {
            TextView tabTitle = new TextView(this);
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.font_common_white));
            tabTitle.setGravity(Gravity.CENTER);
            tabTitle.setText(adapter.getPageTitle(i));
            // Each title fills its whole tab so the centred text sits in the middle of it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tabTitle.setLayoutParams(params);

            actionBar.addTab(
                    actionBar.newTab()
                    .setCustomView(tabTitle)
                    .setTabListener(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is rebuilt on every resume, so a changed profile name shows after returning.
        renderTitle();
        // Services are started right away and also put on a repeating alarm.
        scheduleServices();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onPause, so offered loads are only handled while
        // this screen is resumed.
        localBroadcastManager.registerReceiver(offeredLoadBr, new IntentFilter(PusherServiceBroadcast.SHOW_OFFERED_LOAD.getValue()));

        if (pusherService != null) {
            pusherService.init();
        }

        // Read from the launching intent on each resume; 0, which is also the default, is skipped,
        // so only a positive index moves the pager, e.g. START_TAB=3 opens page 3.
        int startTab = getIntent().getIntExtra(TabletGuidedUIMainActivity.START_TAB, 0);
        Log.d(TAG, "startTab=" + startTab);
        if (startTab > 0) {
            viewPager.setCurrentItem(startTab);
        }
    }

    @Override
    protected void onPause() {
        // Teardown runs before super.onPause, in the reverse order of the setup in onResume.
        if (pusherService != null) {
            pusherService.deInit();
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(offeredLoadBr);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_guided_tablet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Breaks rather than returns, so the item is also passed on to the superclass after
            // the switch is posted.
            case R.id.nav_incident_report:
                showIncidentReport(null);
                break;
            // Returns true to consume the event; the dialog decides what happens next.
            case R.id.nav_logout:
                showLogoffDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Moves the pager to the tapped tab; the pager listener then selects the tab that is
        // already selected.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return null;
    }

    /**
     * Joins first and last name from the stored driver profile with one space, e.g. "X" and "Y"
     * give "X Y", and sets it as the title in the regular font.
     */
    private void renderTitle() {
        ActionBar actionBar = getSupportActionBar();

        String fullName = appData.getDriver_profile().driver_info.first_name + " " + appData.getDriver_profile().driver_info.last_name;
        actionBar.setTitle(FontUtils.getRegularFormattedText(fullName));
    }

    private void showLogoffDialog() {
        // On yes, the session is logged off, the splash screen started and this activity finished,
        // in that order; on no nothing happens.
        DialogUtils.showConfirmationDialog(TabletGuidedUIMainActivity.this, getString(R.string.dialog_title_warning),
                "Log Off",
                getString(R.string.button_yes),
                getString(R.string.button_no),
                new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        logOff();

                        Intent splashIntent = new Intent(TabletGuidedUIMainActivity.this, SplashScreenActivity.class);
                        startActivity(splashIntent);

                        finish();
                    }

                    @Override
                    public void onNoPress() {

                    }
                });
    }

    /**
     * Starts BgServicesStarter now, then sets an inexact repeating wake-up alarm that starts it
     * again about every fifteen minutes from the current time.
     */
    private void scheduleServices() {
        Intent intent = new Intent(this, BgServicesStarter.class);
        startService(intent);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(), BgServicesStarter.class);
        // The same application context, intent and REQUEST_CODE_SCHEDULE_ALARM on later resumes
        // yield the same PendingIntent, so setting the alarm again replaces the earlier one
        // instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_SCHEDULE_ALARM, notificationIntent, 0);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    protected void showOfferLoad() {
        // Ignored unless the inherited active flag is set; otherwise the switch is posted to the
        // UI thread.
        if (!this.active) {
            return;
        }
        Log.d(TAG, "showOfferLoad");
        runOnUiThread(showOfferLoadRunnable);
    }

    /**
     * Any broadcast with the show-offered-load action triggers the switch; the intent's contents
     * are not read.
     */
    private BroadcastReceiver offeredLoadBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showOfferLoad();
        }
    };

    /**
     * Opens the offer load screen and finishes this one, so going back does not return here.
     */
    private Runnable showOfferLoadRunnable = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(TabletGuidedUIMainActivity.this, TabletGuidedUIOfferLoadActivity.class);
            startActivity(i);
            finish();
        }
    };

    /**
     * Show Incident Report Window
     *
     * @param sourceWindow entering window
     */
    public void showIncidentReport(String sourceWindow) {
        // Same pattern as the base guided-UI activity: the shared runnable's source window is
        // overwritten on each call.
        if (!this.active) {
            return;
        }
        this.showIncidentReportRunnable.setSourceWindow(sourceWindow);
        runOnUiThread(this.showIncidentReportRunnable);
    }

    private class ShowIncidentReportRunnable implements Runnable {
        private String sourceWindow;

        public void setSourceWindow(String sourceWindow) {
            this.sourceWindow = sourceWindow;
        }

        @Override
        public void run() {
            Intent i = new Intent(TabletGuidedUIMainActivity.this, TabletGuidedUIIncidentReportActivity.class);
            // The extra is only added for a non-null source window; the incident report menu item
            // passes null.
            if (sourceWindow != null) {
                i.putExtra("EXTRA_SOURCE_WINDOW", sourceWindow);
            }
            startActivity(i);
            finish();
        }
    }
}
