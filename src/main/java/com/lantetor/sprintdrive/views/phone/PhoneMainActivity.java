/*
 * Runs the phone app's main screen: a navigation drawer whose items swap fragments into
 * R.id.mainContent. Drawer taps go from onNavigationItemSelected through getTabForId to selectTab.
 * selectTab handles the badge, log-out and gated items itself, and otherwise opens the matching
 * fragment and records currentTab, so picking the current tab again does nothing. The lifecycle
 * methods work in pairs: onStart registers the local broadcast receivers and inits the pusher
 * service, and onStop undoes both; onResume and onPause do the same for the location-provider
 * receiver. Offer loads, tab switches and sprint-list data arrive through broadcasts or callbacks,
 * and each one is acted on only while the activity is active.
 */
package com.lantetor.sprintdrive.views.phone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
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
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.IActionBarDrawerToggleOwner;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.DriverInfoModel;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.SprintDriveLifeCycleObserver;
import com.lantetor.sprintdrive.services.location.SprintDriveLocationService;
import com.lantetor.sprintdrive.services.pusher.PusherService;
import com.lantetor.sprintdrive.services.pusher.PusherServiceBroadcast;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimerBroadcast;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.NavigationUtils;
import com.lantetor.sprintdrive.utils.TypefaceOxygenRegularSpan;
import com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneAboutFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneAssociatePackagesFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDashboardFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDsaRouteSelectionFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneEditSprintsFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneExpressPickupExtScannerMainFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneExpressPickupFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneIncidentReportFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneOfferLoadListFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneProfileFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneSettingsFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneSprintListFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneTransferPackagesMainMenuFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneOfferLoadListFragmentCallback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The interfaces let the drawer, the offer-load fragment and other components call back into this
 * activity to switch tabs, toggle the badge, reach the drawer toggle or report that the offer
 * screen stopped.
 */
public class PhoneMainActivity extends BaseSprintDriveMainActivity implements NavigationView.OnNavigationItemSelectedListener,
        IPhoneOfferLoadListFragmentCallback, IActionBarDrawerToggleOwner, ITabbedPhoneView, IBadgedPhoneView {

    private static final String TAG = PhoneMainActivity.class.getSimpleName();

    /**
     * The drawer menu. selectTab keeps its checked item in step with currentTab.
     */
    protected NavigationView nvMainMenu;

    protected DrawerLayout dlRoot;
    /**
     * Returned by getActionBarDrawerToggle, and its indicator is switched back on by
     * clearBackStack.
     */
    protected ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Assigned only when a driver profile exists while the header renders, so it can stay null;
     * the log-off path checks for that.
     */
    private ImageView ivDriverPhoto;

    // index of the currently selected tab, -1 when none is selected yet
    private int currentTab;

    /**
     * Set by offeredLoadBr and cleared only by onStopPhoneOfferLoadListFragment, so repeated offer
     * broadcasts are ignored while the offer screen is up.
     */
    private boolean showedOffer;

    /**
     * Created in onCreate, inited in every onStart and de-inited in every onStop, so it is live
     * only while the activity is started.
     */
    private PusherService pusherService;

    /**
     * Set to true in onCreate; other components can change it through setEnableBadge to stop timer
     * broadcasts from showing the badge.
     */
    private boolean enableBadge;

    /**
     * Listens for the user-interaction timer's update broadcast between onStart and onStop.
     */
    private BroadcastReceiver timeoutBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // skip when the badge is disabled
            if (!enableBadge) return;
            showBadge();
        }
    };

    /**
     * Listens for the pusher service's offered-load broadcast between onStart and onStop.
     */
    private BroadcastReceiver offeredLoadBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // show the offer only once until the offer screen stops
            if (showedOffer) return;
            showedOffer = true;
            showOfferLoad();
        }
    };

    /**
     * Registered on the activity context, not the local broadcast manager, because the
     * providers-changed action is a system broadcast; it is live only between onResume and
     * onPause.
     */
    private BroadcastReceiver locProviderChangedBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "locProviderChangedBr");
            checkLocationService();
        }
    };

    /**
     * The callback is set so that, when the fragment stops, onStopPhoneOfferLoadListFragment can
     * reset showedOffer. This passes true as the fourth openFragment argument, while selectTab
     * passes false.
     */
    private Runnable showOfferLoadRunnable = new Runnable() {
        @Override
        public void run() {
            PhoneOfferLoadListFragment fragment = new PhoneOfferLoadListFragment();
            fragment.setCallback(PhoneMainActivity.this);
            openFragment(fragment, R.id.mainContent, PhoneOfferLoadListFragment.TAG, true, null);
        }
    };

    /**
     * The dismiss listener is empty, so closing the alert only dismisses it and leaves the current
     * screen as it was.
     */
    private Runnable showFeatureNotAvailableRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.displayAlert(PhoneMainActivity.this, getString(R.string.dialog_title_error),
                    getString(R.string.error_message_feature_not_availale),
                    getString(R.string.button_ok), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
        }
    };


    /**
     * Passed to SprintListViewData.update by preloadLoadListData; it opens the sprint list once
     * the data has loaded instead of before.
     */
    private ISprintListViewDataCallback sprintListViewDataCallback = new ISprintListViewDataCallback() {
        @Override
        public void onUpdateData() {
            // prevent opening screen when screen was not intended to be opened
            if (!active) return;
            // load data for initial screen
            selectTab(MainMenuTab.SPRINT_LIST);
        }
    };

    /**
     * Posted by onBackPressed so a back press while the drawer is open only closes the drawer.
     */
    private Runnable closeDrawerRunnable = new Runnable() {
        @Override
        public void run() {
            dlRoot.closeDrawer(Gravity.START);
        }
    };

    /**
     * One instance is reused by switchToTab, and run selects whichever tab was set last before it
     * executed.
     */
    private class SwitchTabRunnable implements Runnable {

        private MainMenuTab tab;

        public void setTab(MainMenuTab tab) {
            this.tab = tab;
        }

        @Override
        public void run() {
            selectTab(tab);
        }
    }

    private SwitchTabRunnable switchTabRunnable = new SwitchTabRunnable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The steps run in a fixed order: the toolbar and drawer must exist before the menu is
        // styled and the header filled, and currentTab must be reset before the first selectTab so
        // that call is not skipped as a repeat.
        super.onCreate(savedInstanceState);
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_phone);

        // set layout
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        dlRoot = (DrawerLayout) findViewById(R.id.dlRoot);
        // The drawer open and close overrides only call super, so they behave exactly like the
        // stock toggle.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                dlRoot, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle calls this listener when its drawer indicator is disabled, so the toolbar's
        // up arrow then acts as back instead of opening the drawer.
        actionBarDrawerToggle.setToolbarNavigationClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        dlRoot.setDrawerListener(actionBarDrawerToggle);
        // Syncs the toggle icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        nvMainMenu = (NavigationView) findViewById(R.id.nvMainMenu);
        nvMainMenu.setNavigationItemSelectedListener(this);

        setMenuTypeface();
        renderUserDetails();

        // initial state: no tab selected yet
        currentTab = -1;
        enableBadge = true;
        MainMenuTab initialTab = getInitialTab();
        // The initial item is checked up front, so the menu shows the right selection even while
        // the sprint list data is still loading.
        nvMainMenu.setCheckedItem(initialTab.getView());

        // for the sprint list, load the data first;
        // select tab will be called when the data returns
        if (initialTab == MainMenuTab.SPRINT_LIST) {
            // For the sprint list, selectTab runs later from sprintListViewDataCallback, and only
            // if the activity is still active then.
            preloadLoadListData();
        } else {
            selectTab(initialTab);
        }

        // tick
        UserInteractionTimer.getInstance(this).tick();


        // set push notifications
        pusherService = new PusherService(this);

        // set lifecycle observer
        getLifecycle().addObserver(new SprintDriveLifeCycleObserver(TAG));
    }

    @Override
    protected void onStart() {
        // Starts every time the activity becomes visible, so background scheduling and pusher init
        // are repeated after each return from the background.
        super.onStart();

        // schedule maintenance service
        scheduleServices();

        // register broadcast listeners
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The filters use the broadcast action strings from the timer and pusher enums; onStop
        // must unregister the same two receiver instances.
        localBroadcastManager.registerReceiver(timeoutBr, new IntentFilter(UserInteractionTimerBroadcast.UPDATE_DATA.getValue()));
        localBroadcastManager.registerReceiver(offeredLoadBr, new IntentFilter(PusherServiceBroadcast.SHOW_OFFERED_LOAD.getValue()));

        // start location update
        SprintDriveLocationService.getInstance(this).startLocationUpdate();

        // init pusher service
        if (pusherService != null) {
            // The null check guards onStart running before onCreate has created the service.
            pusherService.init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Checks on every resume, so a user who turned location off while away gets the alert
        // again when coming back.
        checkLocationService();

        // check location on broadcast
        registerReceiver(locProviderChangedBr, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering without that earlier
        // registration would throw.
        unregisterReceiver(locProviderChangedBr);
    }

    @Override
    protected void onStop() {
        // deinstantiate pusher
        if (pusherService != null) {
            pusherService.deInit();
        }
        // unregister broadcast listeners
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(timeoutBr);
        localBroadcastManager.unregisterReceiver(offeredLoadBr);

        super.onStop();
    }

    @Override
    public void setEnableBadge(boolean enableBadge) {
        this.enableBadge = enableBadge;
    }

    /**
     * Activates the background starter now, then sets a repeating inexact alarm that wakes the
     * device from the current time every fifteen minutes. The same service intent and request code
     * with no flags resolve to a matching PendingIntent, and setting an alarm for a matching
     * PendingIntent replaces the earlier alarm instead of adding a second one.
     */
    private void scheduleServices() {
        // schedule maintenance service to run every quarter of an hour
        BgServicesStarter.activate(this);

        // alarm manager - scheduling
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), BgServicesStarter.class);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_SCHEDULE_ALARM,
                notificationIntent, 0);

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    /**
     * Applies the regular font to each listed drawer item by wrapping its title in a span over the
     * whole title. Ids not found in the menu come back null and are skipped.
     */
    private void setMenuTypeface() {
        Menu menu = nvMainMenu.getMenu();

        int menu_items[] = {
                R.id.nav_group_driver,
                R.id.nav_dashboard,
                R.id.nav_sprints,
                R.id.nav_edit_sprints,
                R.id.nav_incident_report,
                R.id.nav_profile,
                R.id.nav_badge,
                R.id.nav_group_warehouse,
                R.id.nav_express_pickup,
                R.id.nav_settings,
                R.id.nav_about,
                R.id.nav_logout,
                R.id.nav_associate_packages,
                R.id.nav_transfer_packages,
                R.id.nav_routes
        };

        for (int i = 0; i < menu_items.length; i++) {
            MenuItem menuItem = menu.findItem(menu_items[i]);

            if (menuItem != null) {
                SpannableString spannableString = new SpannableString(menuItem.getTitle());
                spannableString.setSpan(new TypefaceOxygenRegularSpan("",
                                appData.getFontData().regular), 0, spannableString.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                menuItem.setTitle(spannableString);

                // Worked through: nav_routes passes this test and matches the second branch, so it
                // is hidden; nav_badge fails the test and stays visible. In effect only associate
                // packages and route selection are hidden.
                boolean invisibleCondition = (menu_items[i] != R.id.nav_express_pickup &&
                        menu_items[i] != R.id.nav_group_warehouse &&
                        menu_items[i] != R.id.nav_badge);

                if (invisibleCondition) {
                    // hide associate packages and route selection
                    if (menu_items[i] == R.id.nav_associate_packages) {
                        menuItem.setVisible(false);
                    } else if (menu_items[i] == R.id.nav_routes) {
                        menuItem.setVisible(false);
                    }
                }


            }
        }
    }

    /**
     * Fills the first drawer header view with the driver's name, location and photo. Without a
     * driver profile only the fonts are set and the texts keep their layout defaults.
     */
    private void renderUserDetails() {
        View headerView = this.nvMainMenu.getHeaderView(0);
        if (headerView != null) {
            TextView tvDriverName = (TextView) headerView.findViewById(R.id.tvDriverName);
            tvDriverName.setTypeface(appData.getFontData().regular);

            TextView tvLocationName = (TextView) headerView.findViewById(R.id.tvLocationName);
            tvLocationName.setTypeface(appData.getFontData().regular);

            if (appData.getDriver_profile() != null) {
                // set display data
                tvDriverName.setText(appData.getDriver_profile().driver_info.first_name + " " + appData.getDriver_profile().driver_info.last_name);
                tvLocationName.setText(appData.getDriver_profile().location_info.location_name);

                // driver photo
                ivDriverPhoto = (ImageView) headerView.findViewById(R.id.ivDriverPhoto);
                if (ivDriverPhoto != null) {
                    // clear image
                    ivDriverPhoto.setImageResource(R.drawable.user_48_c2c2c2);

                    DriverInfoModel driverInfoModel = appData.getDriver_profile().driver_info;

                    if (driverInfoModel != null) {
                        if (driverInfoModel.driver_photo != null && appData.getDriverPhotoPath() != null) {
                            // getDimension returns pixels as a float, and the cast truncates it,
                            // for example 48.75 becomes 48.
                            int ivSize = (int) getResources().getDimension(R.dimen.menu_photo_size);

                            // Loads the local photo file, skipping Picasso's memory and network
                            // caches so a new photo saved at the same path is read again. It is
                            // resized to a square, center-cropped, and the placeholder is shown if
                            // loading fails.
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
        DialogUtils.showConfirmationDialog(this, getString(R.string.dialog_title_warning), getString(R.string.dialog_message_log_off),
                getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        // The photo is cleared after logOff, so the next driver will not briefly
                        // see the previous driver's photo.
                        logOff();

                        // clear driver photo
                        if (ivDriverPhoto != null) {
                            ivDriverPhoto.setImageResource(R.drawable.user_48_c2c2c2);
                        }

                        // return to login
                        Intent intent = new Intent(PhoneMainActivity.this, SplashScreenActivity.class);
                        startActivity(intent);
                        // Finishing after starting the splash screen removes this activity, so
                        // back cannot return to the logged-out main screen.
                        finish();
                    }

                    @Override
                    public void onNoPress() {
                    }
                });
    }

    /**
     * Two guards apply: the activity must be active, and an offer fragment must not already be
     * attached under its tag. runOnUiThread runs the runnable at once on the UI thread and posts
     * it from any other thread.
     */
    protected void showOfferLoad() {
        // prevent screen showing when screen not intended to be shown
        if (!active) return;

        // prevent from starting another load list screen
        Fragment offerLoadFragment = getSupportFragmentManager().findFragmentByTag(PhoneOfferLoadListFragment.TAG);
        if (offerLoadFragment != null) return;

        runOnUiThread(showOfferLoadRunnable);
    }

    /**
     * Shows the alert only while active, and not while a fragment tagged as the edit-sprints
     * screen is attached.
     */
    protected void showFeatureNotAvailable() {
        // prevent screen showing when screen not intended to be shown
        if (!active) return;

        // skip when the edit sprints screen is already open
        Fragment offerLoadFragment = getSupportFragmentManager().findFragmentByTag(PhoneEditSprintsFragment.TAG);
        if (offerLoadFragment != null) return;

        runOnUiThread(showFeatureNotAvailableRunnable);
    }

    /**
     * All four conditions must hold for the sprint list: clocked in, a vehicle id, a stored load
     * list id and a completed vehicle checklist. If any one fails, for example a missing vehicle
     * id, the dashboard opens.
     */
    private MainMenuTab getInitialTab() {
        // read current info

        if (appData.is_clocked_in() && appData.getVehicle_id() != null &&
                AppStateUtils.getVehicle_load_list_id(getApplicationContext()) != null && appData.isVehicleChecklistDone()) {
            return MainMenuTab.SPRINT_LIST;
        } else {
            return MainMenuTab.DASHBOARD;
        }
    }

    /**
     * Linear scan over the tab enum by menu resource id; an id matching no tab falls back to
     * DASHBOARD instead of returning null.
     */
    private MainMenuTab getTabForId(int id) {
        for (MainMenuTab tab : MainMenuTab.values()) {
            if (tab.getView() == id) {
                return tab;
            }
        }
        return MainMenuTab.DASHBOARD;
    }

    /**
     * Ends early in several cases. Reselecting the current tab is a no-op. Badge and log-out act
     * and return without touching currentTab, so they can be tapped repeatedly. Express pickup,
     * sprint list and edit sprints are gated by NavigationUtils.canGoToScreen, called with true
     * here. An edit-sprints tab that passes the gate shows the not-available alert. Every other
     * tab reaches the fragment chain below.
     */
    private void selectTab(MainMenuTab tab) {

        int index = tab.getIndex();
        if (this.currentTab == index) return;

        int tabView = tab.getView();
        if (tabView == MainMenuTab.BADGE.getView()) {
            showBadge();
            return;
        } else if (tabView == MainMenuTab.LOG_OUT.getView()) {
            showLogoffDialog();
            return;
        } else if ((tabView == MainMenuTab.EXPRESS_PICKUP.getView() || tabView == MainMenuTab.SPRINT_LIST.getView()
                || tabView == MainMenuTab.EDIT_SPRINT.getView())
                && !NavigationUtils.canGoToScreen(this, tab, true)) {
            return;
        } else if (tabView == MainMenuTab.EDIT_SPRINT.getView()) {
            showFeatureNotAvailable();
            return;
        }

        Fragment screen = null;
        String tag = null;

        if (tabView == MainMenuTab.DASHBOARD.getView()) {
            screen = new PhoneDashboardFragment();
            tag = PhoneDashboardFragment.TAG;
        } else if (tabView == MainMenuTab.SPRINT_LIST.getView()) {
            screen = new PhoneSprintListFragment();
            tag = PhoneSprintListFragment.TAG;
        } else if (tabView == MainMenuTab.INCIDENT_REPORT.getView()) {
            screen = new PhoneIncidentReportFragment();
            tag = PhoneIncidentReportFragment.TAG;
        } else if (tabView == MainMenuTab.PROFILE.getView()) {
            screen = new PhoneProfileFragment();
            tag = PhoneProfileFragment.TAG;
        } else if (tabView == MainMenuTab.EXPRESS_PICKUP.getView()) {
            // Express pickup chooses between two fragments from the app settings each time it is
            // selected, so a changed scanner setting applies on the next selection.
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getApplicationContext());
            if (appSettings.shouldUseBuiltInScanner()) {
                screen = new PhoneExpressPickupFragment();
                tag = PhoneExpressPickupFragment.TAG;
            } else {
                screen = new PhoneExpressPickupExtScannerMainFragment();
                tag = PhoneExpressPickupExtScannerMainFragment.TAG;
            }
        } else if (tabView == MainMenuTab.SETTINGS.getView()) {
            screen = new PhoneSettingsFragment();
            tag = PhoneSettingsFragment.TAG;
        } else if (tabView == MainMenuTab.ABOUT.getView()) {
            screen = new PhoneAboutFragment();
            tag = PhoneAboutFragment.TAG;
        } else if (tabView == MainMenuTab.ASSOCIATE_PACKAGES.getView()) {
            screen = new PhoneAssociatePackagesFragment();
            tag = PhoneAssociatePackagesFragment.TAG;
        } else if (tabView == MainMenuTab.TRANSFER_PACKAGES.getView()) {
            screen = new PhoneTransferPackagesMainMenuFragment();
            tag = PhoneTransferPackagesMainMenuFragment.TAG;
        } else if (tabView == MainMenuTab.ROUTE_SELECTION.getView()) {
            screen = new PhoneDsaRouteSelectionFragment();
            tag = PhoneDsaRouteSelectionFragment.TAG;
        } else if (tabView == MainMenuTab.EDIT_SPRINT.getView()) {
            screen = new PhoneEditSprintsFragment();
            tag = PhoneEditSprintsFragment.TAG;

        }
        // enable selected tab
        nvMainMenu.setCheckedItem(tab.getView());
        this.currentTab = index;

        // open fragment
        openFragment(screen, R.id.mainContent, tag, false, null);
    }

    /**
     * Returning false keeps NavigationView from highlighting the tapped item, which is why
     * log-out, badge and any blocked gated item return false. selectTab has already checked the
     * opened item itself.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        dlRoot.closeDrawer(GravityCompat.START);

        int id = item.getItemId();

        // retrieve tab
        MainMenuTab tab = getTabForId(id);

        // set maintab option
        selectTab(tab);

        // prevent checking item if operation is
        // un-checkable
        if (id == R.id.nav_logout) {
            return false;
        } else if (id == R.id.nav_badge) {
            return false;
        } else if (id == R.id.nav_express_pickup || id == R.id.nav_sprints || id == R.id.nav_edit_sprints) {

            // check if can proceed
            return NavigationUtils.canGoToScreen(this, tab, false);
        }
        return true;
    }

    /**
     * Back is ignored while inactive. With the drawer open it only closes the drawer; otherwise
     * the base class handles it.
     */
    @Override
    public void onBackPressed() {
        // ignore when the activity is not active
        if (!this.active) return;

        if (dlRoot.isDrawerOpen(nvMainMenu)) {
            runOnUiThread(closeDrawerRunnable);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Switches the hamburger indicator back on before the base class clears the back stack, so the
     * drawer is reachable again from the root screen.
     */
    @Override
    public void clearBackStack() {
        Log.d(TAG, "clearBackStack");

        // set drawer toggle
        ActionBarDrawerToggle actionBarDrawerToggle = getActionBarDrawerToggle();
        if (actionBarDrawerToggle != null) {

            actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            actionBarDrawerToggle.syncState();
        }

        super.clearBackStack();
    }


    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return actionBarDrawerToggle;
    }

    /**
     * Lets other components change tabs only while active, reusing switchTabRunnable through
     * runOnUiThread so selectTab runs on the UI thread.
     */
    @Override
    public void switchToTab(MainMenuTab tab) {
        Log.d(TAG, "switchToTab active=" + !active);
        // Prevent showing when screen is not intended to be shown
        if (!active) return;
        Log.d(TAG, "switchToTab " + tab.getIndex());
        this.switchTabRunnable.setTab(tab);
        runOnUiThread(switchTabRunnable);
    }

    @Override
    public void onStopPhoneOfferLoadListFragment() {
        // Reopens the gate in offeredLoadBr, so the next offer broadcast can show the offer screen
        // again.
        this.showedOffer = false;
    }

    /**
     * Asks the shared sprint list data to refresh; its callback then selects the sprint list tab.
     */
    private void preloadLoadListData() {
        SprintListViewData sprintListViewData = SprintListViewData.getInstance(this);
        sprintListViewData.update(sprintListViewDataCallback);
    }

    /**
     * Called on every resume and whenever location providers change. If device location is off it
     * shows an alert, and dismissing that alert finishes the activity, so the main screen cannot
     * stay open with location disabled.
     */
    public void checkLocationService() {
        // make sure device location is turned on
        boolean location = SprintDriveLocationService.isDeviceLocationEnabled(getApplicationContext());
        Log.d(TAG, "checkLocationService=" + location);

        if (!location) {
            DialogUtils.displayAlert(this, getString(R.string.dialog_title_error),
                    getString(R.string.dialog_message_enable_device_location),
                    getString(R.string.button_ok), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
        }
    }
}
