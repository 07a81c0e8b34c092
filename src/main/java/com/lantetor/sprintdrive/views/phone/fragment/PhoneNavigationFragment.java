/*
 * Shows turn-by-turn guidance to one destination on a map. It places a truck marker and a
 * destination pin, then requests directions from the vehicle's location (or the HQ location when
 * no fix exists) through GoogleApiWrapper. The routes go into SprintDriveDb, and the preferred one
 * is drawn as two stacked polylines. Each location broadcast runs a pass, at most one per second,
 * that moves the marker, shows speed, picks the current and next step from the cached route,
 * refreshes the instruction panels and queues messages in the database for NavigatorService. If no
 * step matches the position for 20 seconds, the cache is cleared and directions are requested
 * again.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GMapDirectionsResponse;
import com.lantetor.sprintdrive.api.GoogleApiWrapper;
import com.lantetor.sprintdrive.api.google.RouteModel;
import com.lantetor.sprintdrive.api.google.StepModel;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.location.CreateTrackingLogAsync;
import com.lantetor.sprintdrive.services.location.SprintDriveLocationServiceBroadcast;
import com.lantetor.sprintdrive.services.navigator.NavigatorService;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DirectionUtils;
import com.lantetor.sprintdrive.utils.HtmlUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.IBadgedPhoneView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the marker drag listener so that dropping the draggable truck marker is taken as a
 * new vehicle position and runs the same step and status pass as a real location update.
 */
public class PhoneNavigationFragment extends BaseFragment implements GoogleMap.OnMarkerDragListener {
    public static final String TAG = PhoneNavigationFragment.class.getSimpleName();
    private GeocodedAddressDataModel destination;
    private SupportMapFragment supportMap;
    private GoogleMap googleMap;
    private Marker vehicleMarker;
    private Marker destinationMarker;
    private View llSpeedPanel;
    private TextView tvSpeedValue;

    private Button btSpeedWarning;
    private Button btMute;
    private Button btReroute;
    private TextView tvDestinationLabel;
    private View rlManeuverPanel;
    private View rlNextStepPanel;
    private ImageView ivTurnIcon;
    private TextView tvTurnDistance;
    private TextView tvDirectionText;
    private ImageView ivNextTurn;
    private TextView tvThenLabel;
    private View distancePanel;
    /**
     * Polylines currently drawn for the route. renderRoute replaces this list with a new one
     * before drawing, so callers run clearRoute first; otherwise lines already on the map would no
     * longer be reachable for removal.
     */
    private List<Polyline> routeLines;
    /**
     * Assigned in onResume; the speed, mute and instruction click handlers and onStop all
     * dereference it, so they depend on onResume having run first.
     */
    private NavigatorService navigatorService;

    /**
     * Guards against overlapping directions requests: getRoutes returns at once while it is true,
     * and both network callbacks reset it, even after the fragment is detached.
     */
    private boolean findingRoute;
    /**
     * How long no current step may be found (20,000 ms) before checkCurrentStatus forces a
     * reroute.
     */
    private static final long REROUTE_INTERVAL = (1000L * 20L);
    /**
     * Minimum gap between location-driven render passes, compared against a timestamp kept in
     * shared preferences rather than in a field.
     */
    private static final long RENDER_INTERVAL = 1000L;
    /**
     * Multiplying a distance in meters gives miles, e.g. 600 m * 0.000621371 = 0.37 mi.
     */
    private static final float METERS_TO_MILES = 0.000621371f;
    /**
     * Multiplying a distance in meters gives feet, e.g. 12 m * 3.28084 = 39.4 ft.
     */
    private static final float METERS_TO_FEET = 3.28084f;
    /**
     * Compared with the speed after it is converted to mph, so the alert fires above 80 mph.
     */
    private static final float SPEED_LIMIT_DEFAULT = 80.0f;
    /**
     * Within this many meters of the current step's end, the instruction panel switches to the
     * next step's instruction.
     */
    private static final float SWITCH_STEP = 1000.0f;
    /**
     * When no next step exists and the vehicle is at or within this many meters of the end, the
     * remaining distance is shown in feet instead of miles.
     */
    private static final float SWITCH_MEASUREMENT = 15.0f;
    /**
     * Within this many meters of the current step's end, the upcoming maneuver is queued as a type
     * 3 message.
     */
    private static final float STEP_MANEUVER = 50.0f;

    /**
     * Key in the fragment's private preferences file holding the index of the route to draw and
     * follow; it is read with a default of 0, the first route.
     */
    private static final String PREF_ROUTE_INDEX = "f7d82135e1738c4a710162783082230a";

    /**
     * Registered in onResume and unregistered in onPause, so location updates drive rendering only
     * while the fragment is resumed; onVehicleLocationUpdate does the throttling.
     */
    private BroadcastReceiver locationUpdateBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onVehicleLocationUpdate();
        }
    };

    /**
     * Step of the preferred route the vehicle is judged to be on. Null means no matching step was
     * found, and checkCurrentStatus then counts toward an automatic reroute.
     */
    private StepModel currentStep;

    /**
     * Step at step_index + 1 in the same leg as currentStep. It is null after the last step of a
     * leg, or until getSteps looks it up.
     */
    private StepModel nextStep;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and the report item to appear.
        setHasOptionsMenu(true);
        clearRouteCache();
        setLastTimeOnRoute(0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_navigation, null);
        llSpeedPanel = v.findViewById(R.id.llSpeedPanel);
        // A long press on the speed panel flips the shared use-location-service setting and then
        // toasts the new state.
        llSpeedPanel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
                appSettings.setUseLocationServiceValue(!appSettings.isUseLocationServiceValue());
                promptLocationServiceState();
                return true;
            }
        });

        AppData appData = AppData.getInstance();

        rlNextStepPanel = v.findViewById(R.id.rlNextStepPanel);
        // Hidden until renderDirectionsText finds a next step whose maneuver maps to a real icon.
        rlNextStepPanel.setVisibility(View.INVISIBLE);
        ivTurnIcon = (ImageView) v.findViewById(R.id.ivTurnIcon);
        ivNextTurn = (ImageView) v.findViewById(R.id.ivNextTurn);

        tvDestinationLabel = (TextView) v.findViewById(R.id.tvDestinationLabel);
        tvDestinationLabel.setTypeface(appData.getFontData().regular);
        // default_string is passed to the address formatter as its fallback text.
        tvDestinationLabel.setText(AddressDataUtil.getFormattedAddress(destination, getString(R.string.default_string)));

        distancePanel = v.findViewById(R.id.distancePanel);
        // Hidden until a current step is known; renderDirectionsText toggles it against the
        // reroute button.
        distancePanel.setVisibility(View.INVISIBLE);

        tvTurnDistance = (TextView) v.findViewById(R.id.tvTurnDistance);
        tvTurnDistance.setTypeface(appData.getFontData().regular);


        tvDirectionText = (TextView) v.findViewById(R.id.tvDirectionText);
        tvDirectionText.setTypeface(appData.getFontData().regular);
        // Tapping the instruction clears every stored message older than now, queues the displayed
        // text with type 3 and asks the navigator service to check messages, so the instruction is
        // played again.
        tvDirectionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SprintDriveDb db = SprintDriveDb.getInstance(getContext());
                db.clearMessagesOlderThan(System.currentTimeMillis());
                db.saveMessage(3, tvDirectionText.getText().toString());

                navigatorService.checkMessages(TAG);
            }
        });

        tvThenLabel = (TextView) v.findViewById(R.id.tvThenLabel);
        tvThenLabel.setTypeface(appData.getFontData().regular);

        tvSpeedValue = (TextView) v.findViewById(R.id.tvSpeedValue);
        tvSpeedValue.setTypeface(appData.getFontData().bold);

        btReroute = (Button) v.findViewById(R.id.btReroute);
        // Clears the cached routes and the drawn lines before requesting directions, so getSteps
        // cannot match steps from the old route and renderRoute starts from an empty map.
        btReroute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRouteCache();
                clearRoute();
                getRoutes();
            }
        });
        btSpeedWarning = (Button) v.findViewById(R.id.btSpeedWarning);
        // Toggles the speed alert setting and refreshes the button icon.
        btSpeedWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel settingsModel = AppSettingsModel.getInstance(getContext());
                // Output in progress is cancelled only when alerts are being switched off, and
                // before the flag flips, because the check reads the old value.
                if (settingsModel.isSpeedAlertEnableValue()) {
                    navigatorService.cancelCurrent();
                }

                settingsModel.setSpeedAlertEnableValue(!settingsModel.isSpeedAlertEnableValue());
                renderMenuButtons();
            }
        });
        btMute = (Button) v.findViewById(R.id.btMute);
        // Toggles navigator speech in the same way as the speed alert button; playback in progress
        // is cancelled only when speech is being turned off.
        btMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel settingsModel = AppSettingsModel.getInstance(getContext());
                if (settingsModel.isNavigatorSpeechValue()) {
                    navigatorService.cancelCurrent();
                }

                settingsModel.setNavigatorSpeechValue(!settingsModel.isNavigatorSpeechValue());
                renderMenuButtons();
            }
        });

        // The map is created without compass or zoom controls and placed into llMap as a child
        // fragment. vehicleMarker is reset so that the first location render after a new view
        // builds a fresh truck marker on the new map.
        GoogleMapOptions mapOps = new GoogleMapOptions();
        mapOps.compassEnabled(false);
        mapOps.zoomControlsEnabled(false);
        supportMap = SupportMapFragment.newInstance(mapOps);
        vehicleMarker = null;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.llMap, supportMap, TAG + "_MAP");
        ft.commit();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((IBadgedPhoneView) getActivity()).setEnableBadge(false);
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_direction_title)));
        initializeMap();
        registerReceiver();
        navigatorService = NavigatorService.getInstance(getContext());
        navigatorService.start();
    }

    @Override
    public void onPause() {
        unregisterReceiver();
        super.onPause();
    }

    @Override
    public void onStop() {
        navigatorService.stop();
        setActionBarDrawerToggleIndicatorEnabled(true);
        ((IBadgedPhoneView) getActivity()).setEnableBadge(true);
        UserInteractionTimer.getInstance(getActivity()).tick();
        clearRouteCache();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.navigation_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ab_menu_navigation_write_report) {
            Log.d(TAG, "Selected Report Direction");
            PhoneReportDirectionFragment fragment = new PhoneReportDirectionFragment();
            fragment.setDestination(destination);
            ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent,
                    PhoneReportDirectionFragment.TAG, true, TAG);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be set before the map becomes ready: the marker, the label and the directions request
     * all read it, and getRoutes reads its coordinates directly.
     */
    public void setDestination(GeocodedAddressDataModel destination) {
        this.destination = destination;
    }

    private void registerReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(locationUpdateBr,
                    new IntentFilter(SprintDriveLocationServiceBroadcast.LOCATION_UPDATE.getValue()));
        }
    }

    private void unregisterReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(locationUpdateBr);
        }
    }

    /**
     * When the map is ready, stores it, draws both markers, speed and button states, removes any
     * old route lines and requests directions. This runs on every onResume, and findingRoute skips
     * the request while one is in flight.
     */
    private void initializeMap() {
        if (supportMap != null) {
            supportMap.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    PhoneNavigationFragment.this.googleMap = googleMap;
                    PhoneNavigationFragment.this.renderDestinationMarker();
                    PhoneNavigationFragment.this.renderVehicleLocation();
                    PhoneNavigationFragment.this.renderMenuButtons();
                    PhoneNavigationFragment.this.renderVehicleSpeed();
                    PhoneNavigationFragment.this.clearRoute();
                    PhoneNavigationFragment.this.getRoutes();

                    googleMap.setOnMarkerDragListener(PhoneNavigationFragment.this);

                    promptLocationServiceState();
                }
            });
        }
    }

    /**
     * Shown when the map becomes ready and after the long-press toggle, so the user sees whether
     * location service mode is on.
     */
    private void promptLocationServiceState() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
        if (appSettings.isUseLocationServiceValue()) {
            showToast(getString(R.string.dialog_message_navigation_screen_location_enabled));
        } else {
            showToast(getString(R.string.dialog_message_navigation_screen_location_disabled));
        }
    }

    /**
     * Builds the destination pin by rendering marker_package_layout to a bitmap with
     * IconGenerator. Null or empty coordinates fall back to "0", placing the pin at 0,0.
     */
    private Runnable renderDestinationMarkerRunnable = new Runnable() {
        @Override
        public void run() {
            if (googleMap != null && destination != null) {
                IconGenerator ig = new IconGenerator(getContext());
                View v = View.inflate(getActivity(), R.layout.marker_package_layout, null);
                TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
                tvLabel.setText("");
                ig.setContentView(v);
                ig.setBackground(null);
                MarkerOptions options = new MarkerOptions();
                String latitudeStr = "0";
                if (destination.latitude != null && destination.latitude.length() > 0) {
                    latitudeStr = destination.latitude;
                }
                String longitudeStr = "0";
                if (destination.longitude != null && destination.longitude.length() > 0) {
                    longitudeStr = destination.longitude;
                }
                double dLat = Double.parseDouble(latitudeStr);
                double dLng = Double.parseDouble(longitudeStr);
                options.position(new LatLng(dLat, dLng));

                // The background and label must be set on the view before ig.makeIcon renders it.
                // The pin is red by default; a package gets its package_index as its label and
                // turns green when action_type equals "pickup", ignoring case.
                v.setBackgroundResource(R.drawable.pinred);
                if (destination instanceof PackageDataModel) {
                    PackageDataModel pack = (PackageDataModel) destination;
                    tvLabel.setText(Integer.toString(pack.package_index));

                    Log.d(TAG, "package_index=" + Integer.toString(pack.package_index));

                    if (pack.action_type.equalsIgnoreCase("pickup")) {
                        v.setBackgroundResource(R.drawable.pingreen);
                    }
                }
                options.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon()));
                // Removes the previous pin so that only one destination marker exists after
                // re-renders.
                if (destinationMarker != null) {
                    destinationMarker.remove();
                }
                destinationMarker = googleMap.addMarker(options);
            }
        }
    };

    /**
     * Uses the current fix, or the HQ location when there is none. The first call creates a
     * draggable truck marker at zoom 14; later calls move the marker and keep the map's current
     * zoom. The camera always turns to the fix's bearing.
     */
    private Runnable renderVehicleLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (googleMap != null) {
                AppData appData = AppData.getInstance();
                if (appData != null) {
                    Location vehicleLocation = appData.getCurrentLocation();
                    if (vehicleLocation == null) {
                        vehicleLocation = appData.getHqLocation();
                    }

                    LatLng latLng = new LatLng(
                            vehicleLocation.getLatitude(),
                            vehicleLocation.getLongitude());

                    float zoom = 14.0f;
                    if (vehicleMarker == null) {
                        IconGenerator ig = new IconGenerator(getActivity());
                        View v = View.inflate(getActivity(), R.layout.marker_truck_layout, null);
                        ig.setContentView(v);
                        ig.setBackground(null);
                        MarkerOptions options = new MarkerOptions();
                        options.position(latLng);
                        // Draggable so that onMarkerDragEnd can set the vehicle position by hand.
                        options.draggable(true);
                        options.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon()));
                        vehicleMarker = googleMap.addMarker(options);
                    } else {
                        vehicleMarker.setPosition(latLng);

                        // Keeps whatever zoom the user set instead of snapping back to 14 on each
                        // update.
                        zoom = googleMap.getCameraPosition().zoom;
                    }

                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                            .zoom(zoom)
                            .bearing(vehicleLocation.getBearing())
                            .build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
    };

    /**
     * Speed is shown only with a real fix; the HQ fallback is not used here. Negative or zero
     * speeds become 0. Example: 40 m/s * 2.23694 = 89.5 mph, which is above 80 and, when alerts
     * are enabled, saves a type 2 message.
     */
    private Runnable renderVehicleSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            AppData appData = AppData.getInstance();
            Location vehicleLocation = appData.getCurrentLocation();
            if (vehicleLocation != null) {
                float speed = vehicleLocation.getSpeed();
                if (speed <= 0) {
                    speed = 0f;
                }

                speed *= 2.23694f; // convert to mph

                AppSettingsModel settings = AppSettingsModel.getInstance(getContext());
                if (settings.isSpeedAlertEnableValue()) {
                    if (speed > SPEED_LIMIT_DEFAULT) {
                        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
                        db.saveMessage(2,
                                String.format(getString(R.string.label_navigation_driving_too_fast),
                                        SPEED_LIMIT_DEFAULT));
                    }
                }

                tvSpeedValue.setText(String.format(getString(R.string.label_navigation_screen_speed_unit),
                        speed));
            }
        }
    };

    /**
     * Chooses one of three displays. With no cached routes it shows no directions and the reroute
     * button. With routes but no current step it shows outside-route. Otherwise it shows the
     * current step's instruction, or the next step's once within 1000 m of the current step's end.
     * Each case saves the displayed text as a type 1 message.
     */
    private Runnable renderDirectionsTextRunnable = new Runnable() {
        @Override
        public void run() {
            SprintDriveDb db = SprintDriveDb.getInstance(getContext());
            List<Long> routeIds = db.getRouteIds();

            if (routeIds.size() > 0) {
                if (currentStep != null) {
                    AppData appData = AppData.getInstance();
                    Location currentLocation = appData.getCurrentLocation();
                    if (currentLocation == null) {
                        currentLocation = appData.getHqLocation();
                    }

                    LatLng startLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    LatLng endLatLng = new LatLng(currentStep.end_location.lat, currentStep.end_location.lng);
                    // The result is treated as meters, as the conversion constants assume.
                    float distanceFromEnd = PackageDataUtil.getDistance(startLatLng, endLatLng);

                    Log.d(TAG, "distanceFromEnd=" + distanceFromEnd + ", current_maneuver=" + currentStep.maneuver);
                    String maneuver = currentStep.maneuver;
                    // Example: 600 m from the end with a next step present shows the next step's
                    // instruction and distance, and the turn icon below uses the next step's
                    // maneuver.
                    if (distanceFromEnd <= SWITCH_STEP) {
                        // show destination and next maneuver
                        rlNextStepPanel.setVisibility(View.INVISIBLE);
                        // After the last step of a leg, only the remaining distance is shown: 12 m
                        // gives 39.4 ft, and 600 m gives 0.37 mi.
                        if (nextStep == null) {
                            if (distanceFromEnd <= SWITCH_MEASUREMENT) {
                                tvDirectionText.setText(String.format(getString(R.string.label_distance_from_end_foot),
                                        distanceFromEnd * METERS_TO_FEET));
                            } else {
                                tvDirectionText.setText(String.format(getString(R.string.label_distance_from_end),
                                        distanceFromEnd * METERS_TO_MILES));
                            }
                        } else {
                            Log.d(TAG, "distanceFromEnd=" + distanceFromEnd
                                    + ", next_maneuver=" + nextStep.maneuver
                                    + ", html_instructions=" + nextStep.html_instructions);
                            Log.d(TAG, "html_instructions=" + nextStep.html_instructions);
                            tvDirectionText.setText(
                                    HtmlUtils.fromHtml(DirectionUtils.formatHtml(nextStep.html_instructions)));
                            tvTurnDistance.setText(nextStep.distance.text);

                            maneuver = nextStep.maneuver;

                            // Within 50 m, hyphens in the maneuver become spaces ("turn-left"
                            // becomes "turn left"). Unless the result contains the label_straight
                            // text, it is formatted and queued as a type 3 message on every pass
                            // inside that radius.
                            if (distanceFromEnd <= STEP_MANEUVER && maneuver != null) {
                                String formattedManeuver = maneuver.replaceAll("-", " ");
                                if (formattedManeuver.indexOf(getString(R.string.label_straight)) == -1) {
                                    formattedManeuver = String.format(getString(R.string.label_maneuver_format),
                                            formattedManeuver);
                                    db.saveMessage(3, formattedManeuver);
                                }
                            }
                        }
                    } else {
                        // Farther than 1000 m, the preview panel appears only when the next step
                        // has a maneuver whose icon is not nil_maneuver. The main panel shows the
                        // current step.
                        if (nextStep == null) {
                            rlNextStepPanel.setVisibility(View.INVISIBLE);
                        } else {
                            if ((nextStep.maneuver != null) && (nextStep.maneuver.length() > 0)) {
                                String next_maneuver = nextStep.maneuver;
                                int resIcon = DirectionUtils.resourceForManeuver(next_maneuver);
                                ivNextTurn.setImageResource(resIcon);
                                if (resIcon == R.drawable.nil_maneuver) {
                                    rlNextStepPanel.setVisibility(View.INVISIBLE);
                                } else {
                                    rlNextStepPanel.setVisibility(View.VISIBLE);
                                }
                            } else {
                                rlNextStepPanel.setVisibility(View.INVISIBLE);
                            }
                        }
                        tvDirectionText.setText(
                                HtmlUtils.fromHtml(DirectionUtils.formatHtml(currentStep.html_instructions)));
                        Log.d(TAG, "html_instructions=" + currentStep.html_instructions);
                        tvTurnDistance.setText(currentStep.distance.text);
                    }

                    // Saved on every pass, including when the text has not changed.
                    db.saveMessage(1, tvDirectionText.getText().toString());


                    // The icon follows the chosen maneuver: the current step's when far from its
                    // end, the next step's when within 1000 m. nil_maneuver hides the image with
                    // GONE so the layout collapses around it.
                    int resIcon = DirectionUtils.resourceForManeuver(maneuver);
                    ivTurnIcon.setImageResource(resIcon);
                    if (resIcon == R.drawable.nil_maneuver) {
                        ivTurnIcon.setVisibility(View.GONE);
                    } else {
                        ivTurnIcon.setVisibility(View.VISIBLE);
                    }
                    // On route, the distance panel replaces the reroute button; the two branches
                    // below reverse this.
                    distancePanel.setVisibility(View.VISIBLE);
                    btReroute.setVisibility(View.INVISIBLE);
                } else {
                    distancePanel.setVisibility(View.INVISIBLE);
                    btReroute.setVisibility(View.VISIBLE);

                    rlNextStepPanel.setVisibility(View.INVISIBLE);
                    tvDirectionText.setText(R.string.label_outside_route);
                    db.saveMessage(1, tvDirectionText.getText().toString());
                }
            } else {
                distancePanel.setVisibility(View.INVISIBLE);
                btReroute.setVisibility(View.VISIBLE);
                rlNextStepPanel.setVisibility(View.INVISIBLE);
                tvDirectionText.setText(R.string.label_no_directions);
                db.saveMessage(1, tvDirectionText.getText().toString());
            }

            routeIds.clear();
        }
    };


    /**
     * Sets the two button icons from the speed alert and speech settings; runs when the map is
     * ready and after each toggle.
     */
    private Runnable renderMenuButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel settings = AppSettingsModel.getInstance(getContext());
            if (settings.isSpeedAlertEnableValue()) {
                btSpeedWarning.setBackgroundResource(R.drawable.icon_speed_on);
            } else {
                btSpeedWarning.setBackgroundResource(R.drawable.icon_speed_off);
            }

            if (settings.isNavigatorSpeechValue()) {
                btMute.setBackgroundResource(R.drawable.icon_mute_on);
            } else {
                btMute.setBackgroundResource(R.drawable.icon_mute_off);
            }
        }
    };

    /**
     * The render wrappers return when the fragment is not added, because getActivity() would then
     * be null. runOnUiThread runs the runnable at once on the UI thread, or posts it there
     * otherwise.
     */
    private void renderVehicleLocation() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderVehicleLocationRunnable);
    }

    private void renderVehicleSpeed() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderVehicleSpeedRunnable);
    }

    private void renderDestinationMarker() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderDestinationMarkerRunnable);
    }

    /**
     * Draws the preferred route off the UI thread. onPreExecute reads the route index and starts a
     * new routeLines list. doInBackground decodes every stored encoded polyline for that route
     * into one point list and builds the line options. onPostExecute adds the lines to the map.
     */
    private void renderRoute() {
        AsyncTask<Void, Void, Void> renderRouteTask = new AsyncTask<Void, Void, Void>() {
            private PolylineOptions borderOpts;
            private PolylineOptions roadOpts;
            private Context context;
            private int preferredRoute;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The application context lets doInBackground reach the database and resources
                // without calling the fragment from a background thread.
                context = getContext().getApplicationContext();
                preferredRoute = getPreferredRoute();
                routeLines = new ArrayList<>();
            }

            @Override
            protected Void doInBackground(Void... params) {
                int route_index = preferredRoute;

                SprintDriveDb db = SprintDriveDb.getInstance(context);

                List<String> polyLines = db.getAllPolylines(route_index);


                if (polyLines.size() > 0) {
                    List<LatLng> pts = new ArrayList<>();
                    for (String polyLine : polyLines) {
                        pts.addAll(PolyUtil.decode(polyLine));
                    }

                    int borderColor = ContextCompat.getColor(context, R.color.navigation_border_road_color);
                    int roadColor = ContextCompat.getColor(context, R.color.navigation_road_color);

                    Resources res = context.getResources();
                    // Converts dp to pixels; on a screen with density 3.0, 10 dp is 30 px and 5 dp
                    // is 15 px.
                    float border_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            10f, res.getDisplayMetrics());

                    float road_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            5f, res.getDisplayMetrics());

                    // A 10 dp line at z-index 60 sits under a 5 dp line at z-index 61, so the road
                    // appears outlined in the border color.
                    borderOpts = new PolylineOptions()
                            .addAll(pts)
                            .width((int) border_px)
                            .zIndex(60.f)
                            .geodesic(true)
                            .color(borderColor);

                    roadOpts = new PolylineOptions()
                            .addAll(pts)
                            .width((int) road_px)
                            .zIndex(61.f)
                            .geodesic(true)
                            .color(roadColor);
                    pts.clear();
                }

                polyLines.clear();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Nothing is drawn if the map is gone or if no polylines were stored, which leaves
                // the options null.
                if (googleMap == null || borderOpts == null || roadOpts == null) {
                    return;
                }
                routeLines.add(googleMap.addPolyline(borderOpts));

                routeLines.add(googleMap.addPolyline(roadOpts));
            }
        };

        renderRouteTask.execute();
    }

    private void renderDirectionsText() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderDirectionsTextRunnable);
    }

    private void renderMenuButtons() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderMenuButtonsRunnable);
    }

    /**
     * Throttles location broadcasts: updates at 0, 400 and 1100 ms give passes at 0 and 1100 ms.
     * getSteps runs before renderDirectionsText so the text uses the new step, and
     * checkCurrentStatus runs last. The timestamp persists in preferences, so it also spans
     * fragment instances.
     */
    private void onVehicleLocationUpdate() {
        long lastRender = getLastVehicleRenderTime();
        if (Math.abs(System.currentTimeMillis() - lastRender) >= RENDER_INTERVAL) {
            renderVehicleLocation();
            renderVehicleSpeed();
            getSteps();
            renderDirectionsText();
            updateLastVehicleRenderTime();
            checkCurrentStatus();
        }
    }

    /**
     * After this, getRouteIds returns nothing until a new directions response is saved, which
     * sends renderDirectionsText to its no-directions case.
     */
    private void clearRouteCache() {
        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        db.clearRouteCache();
    }

    /**
     * Removes only the drawn lines; the cached routes in the database stay.
     */
    private void clearRoute() {
        if (routeLines != null) {
            for (Polyline routeLine : routeLines) {
                routeLine.remove();
            }

            routeLines.clear();
        }
    }

    /**
     * Requests directions from the current fix (or HQ) to the destination's coordinate strings as
     * stored. When the status is OK and routes are present, they are saved and drawn if any ids
     * come back. With any non-null body, the on-route time is stamped and a step, text and status
     * pass follows. A null body only hides the progress.
     */
    private void getRoutes() {
        if (findingRoute) {
            return;
        }

        findingRoute = true;

        showProgress(getString(R.string.label_loader_getting_directions));

        AppData appData = AppData.getInstance();
        Location vehicleLocation = appData.getCurrentLocation();
        if (vehicleLocation == null) {
            vehicleLocation = appData.getHqLocation();
        }
        GoogleApiWrapper gApi = new GoogleApiWrapper(getActivity());
        gApi.getDirections(Double.toString(vehicleLocation.getLatitude()),
                Double.toString(vehicleLocation.getLongitude()),
                destination.latitude,
                destination.longitude, new Callback<GMapDirectionsResponse>() {
                    @Override
                    public void onResponse(Call<GMapDirectionsResponse> call, Response<GMapDirectionsResponse> response) {
                        // Once detached, nothing in the response is handled except the
                        // findingRoute reset.
                        findingRoute = false;
                        if (!isAdded()) {
                            return;
                        }

                        hideProgress();

                        GMapDirectionsResponse body = response.body();
                        if (body != null) {
                            String status = body.status;

                            Log.d(TAG, "getDirections onResponse=" + status + "\nurl=" + call.request().url() + "");
                            // Stamping the time before checkCurrentStatus gives the vehicle the
                            // full 20 seconds to match a step on the new route before another
                            // reroute.
                            setLastTimeOnRoute(System.currentTimeMillis());

                            if (status.equalsIgnoreCase("OK")) {
                                List<RouteModel> routes = body.routes;
                                if (routes != null) {
                                    if (routes.size() > 0) {
                                        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
                                        List<Long> route_ids = db.saveRoutes(routes);

                                        if (route_ids.size() > 0) {
                                            renderRoute();
                                        }

                                        route_ids.clear();
                                    }

                                    routes.clear();
                                }
                            }

                            getSteps();
                            renderDirectionsText();
                            checkCurrentStatus();
                        }
                    }

                    @Override
                    public void onFailure(Call<GMapDirectionsResponse> call, Throwable t) {
                        findingRoute = false;
                        if (!isAdded()) {
                            return;
                        }

                        hideProgress();
                        Log.d(TAG, "getDirections onFailure " + call.request().url().toString());
                        findingRoute = false;
                    }
                });

    }

    /**
     * The timing and route-index helpers all share one private preferences file. Missing values
     * read as 0, and commit writes synchronously before returning.
     */
    private long getLastVehicleRenderTime() {
        long lastRender = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6",
                Context.MODE_PRIVATE).
                getLong("927c2854defac5f882b9d748d9eba9c7", 0);
        return lastRender;
    }

    private void updateLastVehicleRenderTime() {
        SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("927c2854defac5f882b9d748d9eba9c7", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Read only by checkCurrentStatus; 0, as set in onCreate, counts as never on route.
     */
    private long getLastTimeOnRoute() {
        long lastTimeOnRoute = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6",
                Context.MODE_PRIVATE).
                getLong("d578a6070f44ce8b61681ceef8d9bd5d", 0);
        return lastTimeOnRoute;
    }

    private void setLastTimeOnRoute(long lastTimeOnRoute) {
        SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("d578a6070f44ce8b61681ceef8d9bd5d", lastTimeOnRoute);
        editor.commit();
    }

    /**
     * Index of the route that getSteps follows and renderRoute draws.
     */
    private int getPreferredRoute() {
        return getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6",
                Context.MODE_PRIVATE).
                getInt(PREF_ROUTE_INDEX, 0);
    }

    private void setPreferredRouteIndex(int route_index) {
        SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_ROUTE_INDEX, route_index);
        editor.commit();
    }

    /**
     * Picks currentStep and nextStep from the cached preferred route. With no current step, it
     * asks the database for the nearest step and falls back to a polyline-based lookup. Otherwise
     * it tests whether the position is within 35 m of the current or next step's decoded path.
     * With no cached routes, both steps stay unchanged.
     */
    private void getSteps() {
        int route_index = getPreferredRoute();
        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        Location currentLocation = appData.getCurrentLocation();
        if (currentLocation == null) {
            currentLocation = appData.getHqLocation();
        }

        List<Long> routeIds = db.getRouteIds();

        Log.d(TAG, "load_lists found=" + routeIds.size() + ", route_index=" + route_index);

        if (routeIds.size() > 0) {
            LatLng startLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            if (currentStep == null) {
                Log.d(TAG, "No current step set");
                currentStep = db.getCurrentStep(route_index, currentLocation);
                if (currentStep == null) {
                    currentStep = db.getCurrentStepByPolylines(route_index, currentLocation);
                }

                nextStep = null;
            } else {
                List<LatLng> stepPts = PolyUtil.decode(currentStep.polyline.points);
                // The geodesic test with a 35 m tolerance absorbs GPS drift beside the road.
                boolean isOnCurrentStep = PolyUtil.isLocationOnPath(startLatLng, stepPts, true, 35.0);

                boolean isOnNextStep = false;
                if (nextStep != null) {
                    stepPts = PolyUtil.decode(nextStep.polyline.points);
                    isOnNextStep = PolyUtil.isLocationOnPath(startLatLng, stepPts, true, 35.0);
                }

                stepPts.clear();

                // The next step is tested first, so near a junction where both paths lie within 35
                // m the vehicle advances. Example: on step 4 and on step 5's path, step 5 becomes
                // current and step 6 is then looked up.
                if (isOnNextStep) {
                    Log.d(TAG, "Location is on next step");
                    currentStep = nextStep;
                    nextStep = null;
                } else if (!isOnCurrentStep) {
                    Log.d(TAG, "Location is not on current step, trying to get nearest step from cache");
                    currentStep = db.getCurrentStep(route_index, currentLocation);
                    if (currentStep == null) {
                        currentStep = db.getCurrentStepByPolylines(route_index, currentLocation);
                    }

                    nextStep = null;
                }
            }

            // Looks up the following step in the same leg whenever a current step exists without
            // one.
            if ((currentStep != null) && (nextStep == null)) {
                Log.d(TAG, "Trying to get next step from cache");
                nextStep = db.getStepFromLegWithIndex(currentStep.leg_id, currentStep.step_index + 1);
            }

            if (currentStep == null) {
                Log.d(TAG, "Unable to get current step");
            }
        }

        routeIds.clear();
    }

    /**
     * With cached routes, a known current step stamps the on-route time; otherwise the time since
     * the last stamp is measured. Example: stamped at 0, off route at 8 s logs 8000 ms, and at 21
     * s the interval is reached, so the cache and lines are cleared and directions are requested.
     */
    private void checkCurrentStatus() {
        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        List<Long> routeIds = db.getRouteIds();

        if (routeIds.size() > 0) {
            if (currentStep != null) {
                Log.d(TAG, "Vehicle is in the recommended route");
                setLastTimeOnRoute(System.currentTimeMillis());
            } else {
                long lastTimeOnRoute = getLastTimeOnRoute();
                long timeDiff = Math.abs(System.currentTimeMillis() - lastTimeOnRoute);

                Log.d(TAG, "Vehicle is not on recommended route for " + timeDiff + " ms");
                if (timeDiff >= REROUTE_INTERVAL) {
                    Log.d(TAG, "Must perform auto reroute");
                    clearRouteCache();
                    clearRoute();
                    getRoutes();
                }

            }

        }

        routeIds.clear();
    }

    /**
     * Drag start and ongoing drag need no handling; only the drop position is used.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        double latitude = marker.getPosition().latitude;
        double longitude = marker.getPosition().longitude;

        Log.d(TAG, "onMarkerDragEnd=(" + latitude + ", " + longitude + ")");

        Location vehicleLocation = new Location(TAG);
        vehicleLocation.setLatitude(latitude);
        vehicleLocation.setLongitude(longitude);
        // A speed between 1 and 90 units is drawn at random; converted as m/s it gives about 2.2
        // to 201 mph, so a drop can set off the speed alert.
        vehicleLocation.setSpeed(DirectionUtils.randomSpeedMpsBetween(1.0f, 90.0f));

        AppData appData = AppData.getInstance();
        appData.setCurrentLocation(vehicleLocation);

        AppStateUtils.setLastLocation(getContext(), vehicleLocation);

        CreateTrackingLogAsync createTrackingLog = new CreateTrackingLogAsync(getContext());
        createTrackingLog.execute();

        renderVehicleSpeed();
        getSteps();
        renderDirectionsText();
        updateLastVehicleRenderTime();
        checkCurrentStatus();
    }
}
