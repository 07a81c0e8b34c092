/*
 * Hosts the tablet UI: a drawer menu whose items map to MainMenuTabTablet entries, each opening a
 * fragment in the main content area or, for log out and badge, running an action. onResume starts
 * the background services and schedules them again, registers for offered-load broadcasts, starts
 * the pusher service and selects the initial tab; onPause undoes the registration and the pusher
 * start in reverse order. The sprint list tab first loads packages from the local database on a
 * background task. A showedOffer flag, cleared through the offer fragment's callback, keeps
 * repeated offer broadcasts from opening more than one offer screen.
 */
package com.lantetor.sprintdrive.views.tablet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.IActionBarDrawerToggleOwner;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DriverInfoModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.pusher.PusherService;
import com.lantetor.sprintdrive.services.pusher.PusherServiceBroadcast;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.TypefaceOxygenRegularSpan;
import com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletAboutFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletDashboardFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletExpressPickupFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletIncidentReportFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletOfferLoadListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletProfileFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletSettingsFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletSprintListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletOfferLoadListFragmentCallback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

public class TabletMainActivity extends BaseSprintDriveMainActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        ITabletOfferLoadListFragmentCallback,
        IActionBarDrawerToggleOwner,
        ITabbedTabletView {

    protected DrawerLayout dlRoot;
    protected NavigationView nvMainMenu;
    protected ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Index of the tab now shown; -1 until the first selectTab, so that call is never skipped.
     */
    private int currentTab;
    /**
     * True from the first offered-load broadcast until the offer fragment reports that it stopped;
     * later broadcasts are ignored meanwhile.
     */
    private boolean showedOffer;
    private PusherService pusherService;

    /**
     * Stays null until renderUserDetails finds a driver profile, so other code must null-check it.
     */
    private ImageView ivDriverPhoto;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tablet);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        dlRoot = findViewById(R.id.dlRoot);
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this,
                dlRoot,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // ActionBarDrawerToggle uses this listener only while its drawer indicator is disabled; it
        // routes the toolbar's up arrow through onBackPressed, which closes an open drawer before
        // going back.
        actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabletMainActivity.this.onBackPressed();
            }
        });
        dlRoot.setDrawerListener(actionBarDrawerToggle);
        // Called after the toggle is attached, so the toolbar icon matches whether the drawer is
        // already open.
        actionBarDrawerToggle.syncState();
        nvMainMenu = findViewById(R.id.nvMainMenu);
        nvMainMenu.setNavigationItemSelectedListener(this);
        setMenuTypeface();

        TextView tvInitializing = findViewById(R.id.tvInitializing);
        FontUtils.setTypeFaceForViews(new TextView[] {tvInitializing}, new TextView[]{}, new TextView[]{});
        renderUserDetails();
        // Set here rather than in onResume, so resuming keeps the current tab and selectTab skips
        // reopening it.
        currentTab = -1;
        UserInteractionTimer.getInstance(this).tick();
        pusherService = new PusherService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleServices();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Paired with the unregister in onPause; offers only arrive while the activity is in the
        // foreground.
        localBroadcastManager.registerReceiver(offeredLoadBr, new IntentFilter(PusherServiceBroadcast.SHOW_OFFERED_LOAD.getValue()));
        if(pusherService != null) {
            pusherService.init();
        }
        // Runs on every resume; because selectTab returns early when the tab is already current,
        // this only opens a fragment the first time or after the current tab changed.
        MainMenuTabTablet initialTab = getInitialTab();
        nvMainMenu.setCheckedItem(initialTab.getView());
        selectTab(initialTab);
    }

    @Override
    protected void onPause() {
        // Stops the pusher service and the receiver before the superclass pause.
        if(pusherService != null) {
            pusherService.deInit();
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(offeredLoadBr);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (dlRoot.isDrawerOpen(nvMainMenu)) {
            dlRoot.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Applies the regular font to each listed menu title, including the two group headers, by
     * replacing the title with a SpannableString that carries the span over its whole length; an
     * id missing from the menu is skipped.
     */
    private void setMenuTypeface() {
        Menu menu = nvMainMenu.getMenu();
        int[] menuItems = {
                R.id.nav_group_driver,
                R.id.nav_dashboard,
                R.id.nav_sprints,
                R.id.nav_incident_report,
                R.id.nav_profile,
                R.id.nav_group_warehouse,
                R.id.nav_express_pickup,
                R.id.nav_settings,
                R.id.nav_about,
                R.id.nav_logout
        };
        for (int i = 0; i < menuItems.length; i++) {
            MenuItem menuItem = menu.findItem(menuItems[i]);
            if (menuItem != null) {
                SpannableString spannableString = new SpannableString(menuItem.getTitle());
                spannableString.setSpan(new TypefaceOxygenRegularSpan("", appData.getFontData().regular), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                menuItem.setTitle(spannableString);
                switch (menuItems[i]){
                    case R.id.nav_express_pickup:
                        break;
                }
            }
        }
    }

    /**
     * Fills the drawer header with the driver's name, location and photo from appData; with no
     * header view or no driver profile the labels keep their layout text.
     */
    private void renderUserDetails() {
        View headerView = nvMainMenu.getHeaderView(0);
        if (headerView != null) {
            TextView tvDriverName = headerView.findViewById(R.id.tvDriverName);
            tvDriverName.setTypeface(appData.getFontData().regular);
            TextView tvLocationName = headerView.findViewById(R.id.tvLocationName);
            tvLocationName.setTypeface(appData.getFontData().regular);

            if (appData.getDriver_profile() != null) {
                if (appData.getDriver_profile().driver_info != null) {
                    // Name is joined as first name, one space, last name, e.g. "Ann" and "Lee"
                    // give "Ann Lee".
                    tvDriverName.setText(appData.getDriver_profile().driver_info.first_name + " " + appData.getDriver_profile().driver_info.last_name);
                }
                tvLocationName.setText(appData.getDriver_profile().location_info.location_name);


                ivDriverPhoto = headerView.findViewById(R.id.ivDriverPhoto);
                // The default avatar is set first so it shows while Picasso loads, and stays if no
                // photo is available.
                ivDriverPhoto.setImageResource(R.drawable.user_48_c2c2c2);
                DriverInfoModel driverInfoModel = appData.getDriver_profile().driver_info;
                if(driverInfoModel != null) {
                    String driverPhoto = driverInfoModel.driver_photo;
                    // The photo is only loaded when the profile names a photo and a local file
                    // path is known; the image itself is read from that local file, not from the
                    // profile's value.
                    if(driverPhoto != null) {
                        if(appData.getDriverPhotoPath() != null) {
                            int ivSize = (int) getResources().getDimension(R.dimen.menu_photo_size);
                            // Both cache policies are turned off so the file is read again each
                            // time, letting a new photo written to the same path appear; a failed
                            // load falls back to the default avatar.
                            Picasso.with(getApplicationContext())
                                    .load(Uri.fromFile(new File(appData.getDriverPhotoPath())))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .resize(ivSize, ivSize)
                                    .centerCrop()
                                    .error(R.drawable.user_48_c2c2c2)
                                    .into(ivDriverPhoto);
                        }
                    }
                }
            }
        }
    }

    private void showLogoffDialog() {
        // The action runs only on Yes; No leaves the session and the current tab as they are.
        DialogUtils.showConfirmationDialog(this, getString(R.string.dialog_title_warning), "Log Off", getString(R.string.button_yes),
                getString(R.string.button_no), new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        logOff();
                        // The photo view only exists once a driver profile was rendered
                        if (ivDriverPhoto != null) {
                            // Clears the header photo so the next driver does not see the previous
                            // one.
                            ivDriverPhoto.setImageResource(R.drawable.user_48_c2c2c2);
                        }
                        Intent intent = new Intent(TabletMainActivity.this, SplashScreenActivity.class);
                        startActivity(intent);
                        // Finishing here removes this activity from the back stack, so Back from
                        // the splash screen cannot return to it.
                        finish();
                    }

                    @Override
                    public void onNoPress() {

                    }
                });
    }

    /**
     * The sprint list is the start tab only when all four hold: clocked in, a vehicle id, a load
     * list id and a finished vehicle checklist. For example, clocked in with a vehicle but the
     * checklist not done gives DASHBOARD.
     */
    private MainMenuTabTablet getInitialTab() {
        if(appData.is_clocked_in() && appData.getVehicle_id() != null && appData.getVehicle_load_list_id() != null && appData.isVehicleChecklistDone()) {
            return MainMenuTabTablet.SPRINT_LIST;
        }
        return MainMenuTabTablet.DASHBOARD;
    }

    /**
     * Linear search over all tabs by menu item id; any id that matches no tab, such as a group
     * header, falls back to DASHBOARD.
     */
    private MainMenuTabTablet getTabForId(int id) {
        for(MainMenuTabTablet tab : MainMenuTabTablet.values()) {
            if(tab.getView() == id) {
                return tab;
            }
        }
        return MainMenuTabTablet.DASHBOARD;
    }

    /**
     * Opens the fragment for a tab unless it is already current. Log out and badge return before
     * currentTab changes, so they can be chosen again and the shown tab stays recorded as before.
     */
    private void selectTab(MainMenuTabTablet tab) {

        int index = tab.getIndex();
        if(currentTab == index) {
            return;
        }
        
        Fragment fragment = null;
        String tag = null;

        int view = tab.getView();


        if(view == MainMenuTabTablet.LOG_OUT.getView()) {
            showLogoffDialog();
            return;
        } else if (view == MainMenuTabTablet.BADGE.getView()) {
            showBadge();
            return;
        } else if(view == MainMenuTabTablet.DASHBOARD.getView()) {
            fragment = new TabletDashboardFragment();
            tag = TabletDashboardFragment.TAG;
        } else if (view == MainMenuTabTablet.SPRINT_LIST.getView()) {
            // The sprint list fragment is opened once the packages are loaded
            showProgress(getString(R.string.label_loader_getting_load_list));
            // Recorded before the task runs, so further taps on the sprint list while packages
            // load return early and start no second task.
            currentTab = index;
            GetPackagesTask task = new GetPackagesTask();
            task.execute();
            return;
        } else if(view == MainMenuTabTablet.INCIDENT_REPORT.getView()) {
            fragment = new TabletIncidentReportFragment();
            tag = TabletIncidentReportFragment.TAG;
        } else if (view == MainMenuTabTablet.PROFILE.getView()) {
            fragment = new TabletProfileFragment();
            tag = TabletProfileFragment.TAG;
        } else if (view == MainMenuTabTablet.EXPRESS_PICKUP.getView()) {
            fragment = new TabletExpressPickupFragment();
            tag = TabletExpressPickupFragment.TAG;
        } else if (view == MainMenuTabTablet.SETTINGS.getView()) {
            fragment = new TabletSettingsFragment();
            tag = TabletSettingsFragment.TAG;
        } else if (view == MainMenuTabTablet.ABOUT.getView()) {
            fragment = new TabletAboutFragment();
            tag = TabletAboutFragment.TAG;
        }
        currentTab = index;
        // Any tab not matched above leaves fragment and tag null and they are passed to
        // openFragment as they are.
        openFragment(fragment, R.id.mainContent, tag, false, null);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes for every item, including log out, before the tab is handled.
        dlRoot.closeDrawer(GravityCompat.START);
        int id = item.getItemId();

        MainMenuTabTablet tab = getTabForId(id);
        selectTab(tab);
        // NavigationView marks the item as selected only when true is returned, so log out never
        // stays highlighted.
        return id != R.id.nav_logout;
    }

    @Override
    public void onStopTabletOfferLoadListFragment() {
        // Called by the offer fragment when it stops, letting the next broadcast open a new offer
        // screen.
        showedOffer = false;
    }

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return actionBarDrawerToggle;
    }

    @Override
    public void switchToTab(MainMenuTabTablet tab) {
        nvMainMenu.setCheckedItem(tab.getView());
        selectTab(tab);
    }

    private void showOfferLoad() {
        // Relies on the inherited active flag; when inactive, nothing is opened but showedOffer
        // stays true until the offer fragment's callback clears it.
        if (!active) {
            return;
        }

        // An offer fragment already in the manager under its tag means one is on screen, so no
        // second copy is stacked.
        if (getSupportFragmentManager().findFragmentByTag(TabletOfferLoadListFragment.TAG) != null) {
            return;
        }
        runOnUiThread(showOfferRunnable);
    }

    /**
     * Starts BgServicesStarter once now, then asks AlarmManager to restart it about every fifteen
     * minutes, waking the device if needed.
     */
    private void scheduleServices() {
        Intent game_schedule = new Intent(this, BgServicesStarter.class);
        this.startService(game_schedule);

        // Restart the background services periodically
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(), BgServicesStarter.class);
        // With the same request code, intent and no flags, each resume gets an equal
        // PendingIntent, so the new repeating alarm replaces the earlier one instead of adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                REQUEST_CODE_SCHEDULE_ALARM, notificationIntent, 0);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    /**
     * Opens the offer fragment with this activity as its callback; unlike the tab fragments it
     * passes true as the fourth argument to openFragment.
     */
    private Runnable showOfferRunnable = new Runnable() {
        @Override
        public void run() {
            TabletOfferLoadListFragment fragment = new TabletOfferLoadListFragment();
            fragment.setCallback(TabletMainActivity.this);
            openFragment(fragment, R.id.mainContent, TabletOfferLoadListFragment.TAG, true, null);
        }
    };

    /**
     * Reacts to the pusher service's show-offered-load broadcast; the flag is set before showing
     * so a burst of broadcasts yields one offer screen.
     */
    private BroadcastReceiver offeredLoadBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (showedOffer) {
                return;
            }
            showedOffer = true;
            showOfferLoad();
        }
    };

    /**
     * Reads the driver's packages off the main thread, then shows them in the sprint list
     * fragment; the progress shown in selectTab is hidden when it finishes.
     */
    private class GetPackagesTask extends AsyncTask<Void, Void, List<PackageDataModel>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<PackageDataModel> doInBackground(Void... params) {
            SprintDriveDb db = SprintDriveDb.getInstance(getApplicationContext());
            // Both tracking log types must be present in the table as numeric strings; a missing
            // or non-numeric entry makes parseLong throw and the task fails.
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            Long log_pick_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
            Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
            AppData appData = AppData.getInstance();
            // The picked-up type id goes in the first array and the delivered type id in the
            // second, for the current user's driver id.
            List<PackageDataModel> packages = db.getPackages(
                    appData.getUserData().driver_id,
                    new Long[]{log_pick_up},
                    new Long[]{log_delivered},
                    null
            );
            return packages;
        }

        @Override
        protected void onPostExecute(List<PackageDataModel> packageDataModels) {
            super.onPostExecute(packageDataModels);
            // Runs on the main thread, so the progress can be hidden and the fragment opened
            // directly with the loaded list.
            hideProgress();

            TabletSprintListFragment fragment = new TabletSprintListFragment();
            fragment.setPacks(packageDataModels);
            openFragment(fragment, R.id.mainContent, TabletSprintListFragment.TAG, false, null);
        }
    }


}
