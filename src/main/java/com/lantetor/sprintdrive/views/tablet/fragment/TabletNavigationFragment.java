/*
 * Shows turn-by-turn driving directions to one destination on a tablet: a map with vehicle and
 * destination markers, the route line, the current instruction, the vehicle speed and toggle
 * buttons. When the map is ready it requests directions through GoogleApiWrapper, stores the
 * routes in SprintDriveDb and draws them. Each local location broadcast, throttled to once per
 * second, then moves the camera, matches the vehicle to a route step, and updates the text and
 * speech messages. If no step matches for 20 seconds, the route is cached again from scratch.
 * Render times, the last on-route time and the route index are kept in one private
 * SharedPreferences file, and messages for speech go through the database and NavigatorService.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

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
import com.lantetor.sprintdrive.services.location.SprintDriveLocationServiceBroadcast;
import com.lantetor.sprintdrive.services.navigator.NavigatorService;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.DirectionUtils;
import com.lantetor.sprintdrive.utils.HtmlUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that owns the navigation screen. setDestination must be called before the map becomes
 * ready, because getRoutes reads destination.latitude without a null check. It also listens for
 * drag ends on the map's markers.
 */
public class TabletNavigationFragment extends BaseFragment
  implements GoogleMap.OnMarkerDragListener {
  /**
   * Used as the log tag, in the map child fragment's tag, and as the caller name passed to
   * NavigatorService.checkMessages.
   */
  public static final String TAG = TabletNavigationFragment.class.getSimpleName();
  private static final long RENDER_INTERVAL = 1000L; // ms
  private static final long REROUTE_INTERVAL = 20000L; // ms
  private static final float METERS_TO_FEET = 3.28084f;
  private static final float METERS_TO_MILES = 0.000621371f;
  /**
   * Compared with a distance in meters, so a step end within 15 m is shown in feet. For example 12
   * m shows as 12 * 3.28084 = 39.4 ft.
   */
  private static final float SWITCH_MEASUREMENT = 15.0f;  // Switch between feet && miles
  /**
   * Within 1000 m of the current step's end, the screen switches to the next step's instruction.
   */
  private static final float SWITCH_STEP = 1000.0f;         // Switch between current step && next step
  /**
   * Within 50 m of the current step's end, the next maneuver is queued for speech.
   */
  private static final float STEP_MANEUVER = 50.0f;         // Speak
  /**
   * Key of the preferred route index in the shared preferences file; the value read defaults to 0
   * when nothing is stored.
   */
  private static final String PREF_ROUTE_INDEX = "f7d82135e1738c4a710162783082230a";
  private static final float SPEED_LIMIT_DEFAULT = 80.0F;
  /**
   * Set while a directions request is outstanding so getRoutes ignores repeated calls; it is
   * cleared in both request callbacks.
   */
  private boolean findingRoute;
  /**
   * Writable members
   */
  // GoogleMap
  private GoogleMap googleMap;
  private SupportMapFragment supportMap;
  /**
   * Holds the border and road polylines of the last render so clearRoute can remove them from the
   * map; it is null until renderRoute first runs.
   */
  private List<Polyline> routeLines;

  // Draw Markers & update
  private Marker vehicleMarker;
  private Marker destinationMarker;
  // Location listener
  private BroadcastReceiver locationUpdateBr = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each LOCATION_UPDATE broadcast goes through the one-second throttle in
      // onVehicleLocationUpdate rather than redrawing directly.
      onVehicleLocationUpdate();
    }
  };
  private GeocodedAddressDataModel destination;
  // Navigation nearest retrieved step
  private StepModel currentStep;
  /**
   * getSteps keeps nextStep as the step after currentStep in the same leg, or null.
   * renderDirectionsText and checkCurrentStatus read both between location updates.
   */
  private StepModel nextStep;

  /**
   * Obtained and started in onResume and stopped in onPause; the click handlers below call it, so
   * they rely on onResume having run.
   */
  private NavigatorService navigatorService;

  private View llSpeedPanel;
  private Button btReroute;
  private Button btSpeedWarning;
  private Button btMute;

  private TextView tvDestinationLabel;
  private View distancePanel;
  private ImageView ivTurnIcon;
  private ImageView ivNextTurn;
  private TextView tvTurnDistance;
  private TextView tvDirectionText;
  private TextView tvThenLabel;
  private View rlManeuverPanel;
  private View rlNextStepPanel;
  private TextView tvSpeedValue;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Drops cached routes and resets the last on-route time to 0, so a new fragment never draws or
    // follows routes left from an earlier screen.
    clearRouteCache();
    setLastTimeOnRoute(0);
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_tablet_navigation, null);

    llSpeedPanel = v.findViewById(R.id.llSpeedPanel);

    // A long press toggles the use-location-service setting and toasts its new state; it consumes
    // the event by returning true.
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
    rlNextStepPanel.setVisibility(View.INVISIBLE);
    ivTurnIcon = (ImageView) v.findViewById(R.id.ivTurnIcon);
    ivNextTurn = (ImageView) v.findViewById(R.id.ivNextTurn);
    tvDestinationLabel = (TextView) v.findViewById(R.id.tvDestinationLabel);
    tvDestinationLabel.setTypeface(appData.getFontData().regular);
    // The label is filled once here from the destination set before the view is created; a later
    // setDestination does not refresh it.
    tvDestinationLabel.setText(AddressDataUtil.getFormattedAddress(destination, getString(R.string.default_string)));

    distancePanel = v.findViewById(R.id.distancePanel);
    distancePanel.setVisibility(View.INVISIBLE);
    tvTurnDistance = (TextView) v.findViewById(R.id.tvTurnDistance);
    tvTurnDistance.setTypeface(appData.getFontData().regular);
    tvDirectionText = (TextView) v.findViewById(R.id.tvDirectionText);
    tvDirectionText.setTypeface(appData.getFontData().regular);
    tvDirectionText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the instruction clears messages older than now, queues the visible text again
        // and asks the navigator to check for messages, so the current instruction is repeated.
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

    /**
     * Menu button
     */
    btReroute = (Button) v.findViewById(R.id.btReroute);
    // Order matters here: the database cache and the drawn lines are cleared before the new
    // request. This stops getSteps from matching the vehicle to the old route while the response
    // is pending.
    btReroute.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearRouteCache();
        clearRoute();
        getRoutes();
      }
    });

    btSpeedWarning = (Button) v.findViewById(R.id.btSpeedWarning);
    btSpeedWarning.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppSettingsModel settingsModel = AppSettingsModel.getInstance(getContext());
        // Any message being spoken is cancelled before the alert is turned off; renderMenuButtons
        // then swaps the icon to the new state.
        if (settingsModel.isSpeedAlertEnableValue()) {
          navigatorService.cancelCurrent();
        }
        settingsModel.setSpeedAlertEnableValue(!settingsModel.isSpeedAlertEnableValue());
        renderMenuButtons();
      }
    });
    btMute = (Button) v.findViewById(R.id.btMute);
    btMute.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppSettingsModel settingsModel = AppSettingsModel.getInstance(getContext());
        // Same pattern as the speed button: cancel the current output when switching speech off,
        // then redraw the icons.
        if (settingsModel.isNavigatorSpeechValue()) {
          navigatorService.cancelCurrent();
        }
        settingsModel.setNavigatorSpeechValue(!settingsModel.isNavigatorSpeechValue());
        renderMenuButtons();
      }
    });

    // Google Map
    GoogleMapOptions mapOps = new GoogleMapOptions();
    // The compass and zoom buttons are turned off because the camera is driven by the vehicle
    // position and bearing.
    mapOps.compassEnabled(false);
    mapOps.zoomControlsEnabled(false);

    // A new map fragment is created with every view and placed into the llMap container through
    // the child fragment manager, replacing any map already there.
    supportMap = SupportMapFragment.newInstance(mapOps);
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    ft.replace(R.id.llMap, supportMap, TAG + "_MAP");
    ft.commit();

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The drawer toggle indicator is turned off while this screen shows and turned back on in
    // onStop.
    setActionBarDrawerToggleIndicatorEnabled(false);
    ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
    actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_direction_title)));

    // initializeMap runs on every resume, so each return to the screen redraws the markers and
    // requests a fresh route.
    initializeMap();
    registerReceiver();

    navigatorService = NavigatorService.getInstance(getContext());
    navigatorService.start();
  }

  @Override
  public void onPause() {
    // The receiver is registered only between onResume() and onPause(), so no location update
    // reaches a paused fragment. The navigator started in onResume() is stopped here as well.
    unregisterReceiver();
    navigatorService.stop();
    super.onPause();
  }

  @Override
  public void onStop() {
    // Besides restoring the drawer indicator, this ticks the user interaction timer and clears the
    // cached routes, so a stopped screen leaves no route in the database.
    setActionBarDrawerToggleIndicatorEnabled(true);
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
    switch (item.getItemId()) {
      case R.id.ab_menu_navigation_write_report: {
        Log.d(TAG, "Selected Report Direction");
        TabletReportDirectionDialog dialog = new TabletReportDirectionDialog();
        // A retained dialog survives configuration changes; it gets the same destination so the
        // report refers to the route shown.
        dialog.setRetainInstance(true);
        dialog.setDestination(destination);
        dialog.show(getChildFragmentManager(), TabletReportDirectionDialog.TAG);
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  public void setDestination(GeocodedAddressDataModel destination) {
    this.destination = destination;
  }

  private void registerReceiver() {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    // Registration is scoped to this fragment's lifecycle; the receiver object is reused, so
    // unregisterReceiver removes the same instance.
    if (localBroadcastManager != null) {
      localBroadcastManager.registerReceiver(locationUpdateBr, new IntentFilter(SprintDriveLocationServiceBroadcast.LOCATION_UPDATE.getValue()));
    }
  }

  private void unregisterReceiver() {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    if (localBroadcastManager != null) {
      localBroadcastManager.unregisterReceiver(locationUpdateBr);
    }
  }

  private void initializeMap() {
    if (supportMap != null) {
      supportMap.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          // The map must be stored before the render calls, since each of them does nothing while
          // googleMap is null. clearRoute runs before getRoutes so lines from the previous map are
          // dropped before the new route draws.
          TabletNavigationFragment.this.googleMap = googleMap;
          renderDestinationMarker();
          renderVehicleLocation();
          renderMenuButtons();
          renderVehicleSpeed();
          clearRoute();
          getRoutes();                   // getRoutes() && renderRoute()
          googleMap.setOnMarkerDragListener(TabletNavigationFragment.this);
          promptLocationServiceState();
        }
      });
    }
  }

  private void promptLocationServiceState() {
    AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
    if(appSettings.isUseLocationServiceValue())
      showToast(getString(R.string.dialog_message_navigation_screen_location_enabled));
    else
      showToast(getString(R.string.dialog_message_navigation_screen_location_disabled));
  }

  /**
   * Vehicle location and polyline path rendering begins here
   */
  private void renderVehicleLocation() {
    // Falls back to the HQ location when no current fix exists, so the marker and camera always
    // have a position.
    if (googleMap != null) {
      AppData appData = AppData.getInstance();
      if (appData != null) {
        Location vehicleLocation = appData.getCurrentLocation();
        if (vehicleLocation == null) {
          vehicleLocation = appData.getHqLocation();
        }
        LatLng latLng = new LatLng(vehicleLocation.getLatitude(), vehicleLocation.getLongitude());
        // Zoom 14 applies only when the marker is first created; later updates keep the zoom the
        // user has set, while the camera follows position and bearing.
        float zoom = 14f;
        if (vehicleMarker == null) { // un-allocated marker
          // Truck icon
          IconGenerator ig = new IconGenerator(getActivity());
          View v = View.inflate(getActivity(), R.layout.marker_truck_layout, null);
          ig.setContentView(v);
          ig.setBackground(null);

          MarkerOptions options = new MarkerOptions();
          options.position(latLng);
          // The vehicle marker is the only draggable marker, so onMarkerDragEnd is driven by
          // moving it on the map.
          options.draggable(true);
          options.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon()));

          vehicleMarker = googleMap.addMarker(options);
        } else { // Must re-position marker
          vehicleMarker.setPosition(latLng);
          zoom = googleMap.getCameraPosition().zoom;
        }
        // Re-position current Map center
        CameraPosition cameraPosition = new CameraPosition.Builder()
          .target(latLng)
          .zoom(zoom)
          .bearing(vehicleLocation.getBearing())
          .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
      }
    }
  }

  private void renderVehicleSpeed() {
    AppData appData = AppData.getInstance();
    Location vehicleLocation = appData.getCurrentLocation();
    if (vehicleLocation != null) {
      float speed = vehicleLocation.getSpeed();
      // Location.getSpeed reports 0 when no speed is known; the clamp also keeps negative values
      // from showing.
      if (speed <= 0) {
        speed = 0;
      }
      // Converts meters per second to miles per hour. For example 10 m/s becomes 22.37 mph, and
      // the 80 mph limit is about 35.8 m/s.
      speed *= 2.23694f; // mps to mph
      // Too fast ?
      AppSettingsModel settings = AppSettingsModel.getInstance(getContext());
      // While the alert is on and the speed stays above the limit, a warning message is saved on
      // every render, at most about once per second from location updates.
      if (settings.isSpeedAlertEnableValue() && speed > SPEED_LIMIT_DEFAULT) {
        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        db.saveMessage(2, String.format(getString(R.string.label_navigation_driving_too_fast),SPEED_LIMIT_DEFAULT));
      }
      tvSpeedValue.setText(String.format(getString(R.string.label_navigation_screen_speed_unit), speed));
    }
  }

  private void renderDestinationMarker() {
    if (googleMap != null && destination != null) {
      // Package icon
      IconGenerator ig = new IconGenerator(getContext());
      View v = View.inflate(getActivity(), R.layout.marker_package_layout, null);
      TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
      tvLabel.setText("");
      ig.setContentView(v);
      ig.setBackground(null);

      MarkerOptions options = new MarkerOptions();
      // A missing or empty coordinate becomes "0". A non-numeric string makes Double.parseDouble
      // throw NumberFormatException.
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
      v.setBackgroundResource(R.drawable.pinred);

      // Package destinations show their package_index in the pin, and a pickup turns the pin green
      // instead of red; the match on action_type ignores case.
      if (destination instanceof PackageDataModel) {
        PackageDataModel pack = (PackageDataModel) destination;
        tvLabel.setText(Integer.toString(pack.package_index));
        if (pack.action_type.equalsIgnoreCase("pickup")) {
          v.setBackgroundResource(R.drawable.pingreen);
        }
      }
      options.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon()));
      // The old marker is removed first, so repeated calls leave exactly one destination marker.
      if (destinationMarker != null) {
        destinationMarker.remove();
      }
      destinationMarker = googleMap.addMarker(options);
    }
  }

  /**
   * Render the route saved to the local database, queried by the preferred route index
   */
  private void renderRoute() {

    // Database reads and polyline decoding run off the main thread; the map calls stay in
    // onPostExecute, which runs on the main thread.
    AsyncTask<Void, Void, Void> renderRouteTask = new AsyncTask<Void, Void, Void>() {
      private PolylineOptions borderOpts;
      private PolylineOptions roadOpts;
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        // A fresh list replaces routeLines before each render. Lines from an earlier render stay
        // on the map unless clearRoute ran first.
        routeLines = new ArrayList<>();
      }

      @Override
      protected Void doInBackground(Void... params) {
        int route_index = getPreferredRoute();
        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        // All polyline strings of the preferred route are decoded and joined in order into one
        // point list, so the whole route is drawn as a single line.
        List<String> polyLines = db.getAllPolylines(route_index);
        if (polyLines.size() > 0) {
          List<LatLng> pts = new ArrayList<>();
          for (String polyLine : polyLines) {
            pts.addAll(PolyUtil.decode(polyLine));
          }
          int borderColor = ContextCompat.getColor(getContext(), R.color.navigation_border_road_color);
          int roadColor = ContextCompat.getColor(getContext(), R.color.navigation_road_color);
          Resources res = TabletNavigationFragment.this.getResources();
          // 10 dp and 5 dp are converted to pixels for the screen; at density 2.0 that is 20 px
          // and 10 px.
          float border_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, res.getDisplayMetrics());
          float road_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, res.getDisplayMetrics());
          // Create borders here
          borderOpts = new PolylineOptions().addAll(pts).width((int) border_px).zIndex(60f).geodesic(true).color(borderColor);
          // Both lines share the same points. The narrower road line sits above the wider border
          // line (zIndex 61 over 60), leaving a 2.5 dp border visible on each side.
          roadOpts = new PolylineOptions().addAll(pts).width((int) road_px).zIndex(61f).geodesic(true).color(roadColor);
          // Optimization
          pts.clear();
        }
        polyLines.clear();

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The border is added first and kept with the road line so clearRoute can remove both.
        routeLines.add(googleMap.addPolyline(borderOpts));
        routeLines.add(googleMap.addPolyline(roadOpts));
      }
    };
    renderRouteTask.execute();
  }

  private void renderDirectionsText() {
    SprintDriveDb db = SprintDriveDb.getInstance(getContext());

    // An empty route table means no directions. Route ids without a matched step mean the vehicle
    // is off the route.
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
        // Distance from the vehicle, or from HQ when there is no fix, to the end of the current
        // step; the thresholds below treat it as meters.
        float distanceFromEnd = PackageDataUtil.getDistance(startLatLng, endLatLng);
        Log.d(TAG, "distanceFromEnd=" + distanceFromEnd + ", current_maneuver=" + currentStep.maneuver);
        // Preset maneuver here
        String maneuver = currentStep.maneuver;
        // Within 1000 m, the next step's instruction replaces the current one and the small
        // next-step panel is hidden. Farther out, the current instruction shows with an optional
        // next-turn preview.
        if (distanceFromEnd <= SWITCH_STEP) {
          rlNextStepPanel.setVisibility(View.INVISIBLE);
          if (nextStep == null) { // Show the current step
            // Distance in feet when very close, otherwise in miles
            if (distanceFromEnd <= SWITCH_MEASUREMENT) {
              // With no next step, only the remaining distance is shown. For example 400 m shows
              // as 400 * 0.000621371 = 0.25 miles.
              tvDirectionText.setText(String.format(getString(R.string.label_distance_from_end_foot), (distanceFromEnd * METERS_TO_FEET)));
            } else {
              tvDirectionText.setText(String.format(getString(R.string.label_distance_from_end), (distanceFromEnd * METERS_TO_MILES)));
            }

          } else { // We will speak if the distance to the end is less than 50 meters.
            Log.d(TAG, "distanceFromEnd=" + distanceFromEnd + ", next_maneuver=" + nextStep.maneuver
                    + ", html_instructions=" + nextStep.html_instructions);
            Log.d(TAG, "html_instructions=" + nextStep.html_instructions);

            // The next step's HTML instruction is formatted and converted to styled text before
            // display.
            tvDirectionText.setText(HtmlUtils.fromHtml(DirectionUtils.formatHtml(nextStep.html_instructions)));

            tvTurnDistance.setText(nextStep.distance.text);
            maneuver = nextStep.maneuver; // Update current maneuver
            // Speak Next step
            if (distanceFromEnd <= STEP_MANEUVER && maneuver != null) {
              // Hyphens become spaces, so "turn-left" is spoken as "turn left". A maneuver
              // containing the straight label is not queued.
              String formattedManeuver = maneuver.replaceAll("-", " ");
              if (formattedManeuver.indexOf(getString(R.string.label_straight)) == -1) {
                formattedManeuver = String.format(getString(R.string.label_maneuver_format), formattedManeuver);
                db.saveMessage(3, formattedManeuver);
              }
            }
          }
        } else { // Show current Instructions
          if (nextStep == null) {
            rlNextStepPanel.setVisibility(View.INVISIBLE);
          } else {
            // The preview shows only when the next maneuver maps to a real icon; a missing
            // maneuver or the nil_maneuver icon keeps it hidden.
            if (nextStep.maneuver != null && nextStep.maneuver.length() > 0) {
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
          // Main instruction
          tvDirectionText.setText(HtmlUtils.fromHtml(DirectionUtils.formatHtml(currentStep.html_instructions)));
          Log.d(TAG, "html_instructions=" + currentStep.html_instructions);
          tvTurnDistance.setText(currentStep.distance.text);
        }
        // The text shown is saved as a message on every call, so speech follows what the screen
        // displays.
        db.saveMessage(1, tvDirectionText.getText().toString());
        // Icon for current maneuver
        int resIcon = DirectionUtils.resourceForManeuver(maneuver);
        // The icon is the current step's maneuver, or the next step's once within 1000 m with a
        // next step. An unknown maneuver hides the icon with GONE.
        ivTurnIcon.setImageResource(resIcon);
        if (resIcon == R.drawable.nil_maneuver) {
          ivTurnIcon.setVisibility(View.GONE);
        } else {
          ivTurnIcon.setVisibility(View.VISIBLE);
        }

        distancePanel.setVisibility(View.VISIBLE);
        btReroute.setVisibility(View.INVISIBLE);
      } else { // Not on recommended route
        // Without a matched step, the distance panel is hidden and the reroute button is offered.
        distancePanel.setVisibility(View.INVISIBLE);
        btReroute.setVisibility(View.VISIBLE);
        rlNextStepPanel.setVisibility(View.INVISIBLE);
        tvDirectionText.setText(R.string.label_outside_route);
        db.saveMessage(1, tvDirectionText.getText().toString());
      }

    } else { // No calculated routes
      // No routes are stored, either before the first response or after a failed request, so only
      // the reroute button and a no-directions message show.
      distancePanel.setVisibility(View.INVISIBLE);
      btReroute.setVisibility(View.VISIBLE);
      rlNextStepPanel.setVisibility(View.INVISIBLE);
      tvDirectionText.setText(R.string.label_no_directions);
      db.saveMessage(1, tvDirectionText.getText().toString());
    }
    routeIds.clear();

  }


  /**
   * Icons follow the stored settings, so this runs after each toggle and when the map is ready.
   */
  private void renderMenuButtons() {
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

  private void onVehicleLocationUpdate() {
    long lastRender = getLastVehicleRenderTime();
    // Throttles work to one pass per 1000 ms using the stored last render time. For example
    // last=10,000 and now=10,600 gives 600, so the pass is skipped. Math.abs also lets a stored
    // time ahead of the clock pass once the gap reaches 1000 ms.
    if (Math.abs(System.currentTimeMillis() - lastRender) >= RENDER_INTERVAL) {
      renderVehicleLocation();
      renderVehicleSpeed();
      // getSteps must run before renderDirectionsText, which reads currentStep and nextStep.
      // checkCurrentStatus runs last so it sees the updated step.
      getSteps();
      renderDirectionsText();

      updateLastVehicleRenderTime();
      checkCurrentStatus();
    }
  }

  private void clearRouteCache() {
    SprintDriveDb db = SprintDriveDb.getInstance(getContext());
    db.clearRouteCache();
  }

  private void clearRoute() {
    // routeLines is null until the first route render, so clearing before that does nothing.
    if (routeLines != null) {
      for (Polyline routeLine : routeLines) {
        routeLine.remove();
      }
      routeLines.clear();
    }
  }

  private void getRoutes() {
    if (findingRoute) {
      return; // Ignore since we are trying to get routes now
    }
    findingRoute = true;
    showProgress(getString(R.string.label_loader_getting_directions));
    AppData appData = AppData.getInstance();
    Location vehicleLocation = appData.getCurrentLocation();
    if (vehicleLocation == null) {
      vehicleLocation = appData.getHqLocation();
    }
    // Directions run from the current location, or from HQ when there is no fix, to the
    // destination's stored coordinate strings.
    GoogleApiWrapper gApi = new GoogleApiWrapper(getActivity());
    gApi.getDirections(Double.toString(vehicleLocation.getLatitude()), Double.toString(vehicleLocation.getLongitude()),
      destination.latitude, destination.longitude, new Callback<GMapDirectionsResponse>() {
        @Override
        public void onResponse(Call<GMapDirectionsResponse> call, Response<GMapDirectionsResponse> response) {
          // The callback can arrive after the fragment has been detached. Returning early avoids
          // using a missing context.
          if(!isAdded()){
            return;
          }
          hideProgress();
          findingRoute = false;
          GMapDirectionsResponse body = response.body();
          if (body != null) {
            String status = body.status;
            Log.d(TAG, "getDirections onResponse=" + status + "\nurl=" + call.request().url());
            // Any response body stamps the on-route time, which gives the new route 20 seconds
            // before checkCurrentStatus could reroute again.
            setLastTimeOnRoute(System.currentTimeMillis());
            if (status.equalsIgnoreCase("OK")) {
              List<RouteModel> routes = body.routes;
              if (routes != null) {
                if (routes.size() > 0) {
                  SprintDriveDb db = SprintDriveDb.getInstance(getContext());
                  // Routes are drawn only when the database reports saved ids; the response lists
                  // are cleared afterwards.
                  List<Long> route_ids = db.saveRoutes(routes);
                  if (route_ids.size() > 0) {
                    renderRoute();
                  }
                  route_ids.clear();
                }
                routes.clear();
              }
            }
          }
          // Steps, text and status are refreshed even when the status is not OK, which leaves the
          // screen showing its no-directions state.
          getSteps();
          renderDirectionsText();
          checkCurrentStatus();
        }

        @Override
        public void onFailure(Call<GMapDirectionsResponse> call, Throwable t) {

          if(!isAdded()){
            return;
          }
          hideProgress();
          Log.d(TAG, "getDirections onFailure " + call.request().url().toString());
          findingRoute = false;
        }
      });
  }

  /**
   * Class methods
   */
  private long getLastVehicleRenderTime() {
    // The last render time defaults to 0 when none is stored, so the first location update always
    // renders.
    SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
    long lastRender = sharedPref.getLong("927c2854defac5f882b9d748d9eba9c7", 0);
    return lastRender;
  }

  private void updateLastVehicleRenderTime() {
    SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putLong("927c2854defac5f882b9d748d9eba9c7", System.currentTimeMillis());
    // commit writes synchronously, so the next throttle check reads the new time.
    editor.commit();
  }

  private long getLastTimeOnRoute() {
    SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
    long lastTimeOnRoute = sharedPref.getLong("d578a6070f44ce8b61681ceef8d9bd5d", 0);
    return lastTimeOnRoute;
  }

  private void setLastTimeOnRoute(long lastTimeOnRoute) {
    SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putLong("d578a6070f44ce8b61681ceef8d9bd5d", lastTimeOnRoute);
    editor.commit();
  }

  private int getPreferredRoute() {
    SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
    // Nothing in this class stores another index, so routes are read for index 0 unless a value is
    // already stored.
    int route_index = sharedPref.getInt(PREF_ROUTE_INDEX, 0);
    return route_index;
  }

  private void setPreferredRouteIndex(int route_index) {
    SharedPreferences sharedPref = getContext().getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt(PREF_ROUTE_INDEX, route_index);
    editor.commit();
  }

  /**
   * Find the current step on the current route. We need the current location of the vehicle for this to work.
   */
  private void getSteps() {
    // Matches the vehicle to a step of the preferred route, falling back to the HQ location when
    // there is no fix.
    int route_index = getPreferredRoute();
    // Current location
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
        // When nothing is matched yet, a location-based lookup is tried first, then a
        // polyline-based one, and the next step is reset.
        currentStep = db.getCurrentStep(route_index, currentLocation);
        if (currentStep == null) {
          currentStep = db.getCurrentStepByPolylines(route_index, currentLocation);
        }
        nextStep = null;
      } else {
        List<LatLng> stepPts = PolyUtil.decode(currentStep.polyline.points);
        // The vehicle counts as on a step when within 35 m of its decoded path, measured
        // geodesically. The next step is tested too, and it wins, so a position at the boundary
        // advances.
        boolean isOnCurrentStep = PolyUtil.isLocationOnPath(startLatLng, stepPts, true, 35d);
        boolean isOnNextStep = false;
        if (nextStep != null) {
          // Check if it's in the next location
          stepPts = PolyUtil.decode(nextStep.polyline.points);
          isOnNextStep = PolyUtil.isLocationOnPath(startLatLng, stepPts, true, 35d);
        }
        stepPts.clear();
        // If on NextStep -> set the nextStep as currentStep
        if (isOnNextStep) {
          // Advancing reuses the already loaded next step, and a new next step is fetched below.
          Log.d(TAG, "Location is on next step");
          currentStep = nextStep;
          nextStep = null;
        } else if (!isOnCurrentStep) { // Not on the current step
          // Off both steps, the step is looked up again from the cache the same way as for the
          // first match.
          Log.d(TAG, "Location is not on current step, trying to get nearest step from cache");
          currentStep = db.getCurrentStep(route_index, currentLocation);
          if (currentStep == null) {
            currentStep = db.getCurrentStepByPolylines(route_index, currentLocation);
          }
          nextStep = null;
        }
      }
      // Next step
      if (currentStep != null && nextStep == null) {
        Log.d(TAG, "Trying to get next step from cache");
        // The following step is fetched by index within the same leg; for a current step_index of
        // 4, the step with index 5 in that leg is asked for.
        nextStep = db.getStepFromLegWithIndex(currentStep.leg_id, currentStep.step_index + 1L);
      }

      if (currentStep == null) {
        Log.d(TAG, "Unable to get current step");
      }
    }
    routeIds.clear();
  }

  /**
   * Counts time off route: with routes stored but no matched step for at least 20,000 ms since the
   * last stamp, it clears everything and requests directions again.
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
        // For example, stamped at 100,000 and now 121,000 gives 21,000 ms, which is at least
        // 20,000, so a reroute starts; findingRoute prevents a second request while one is
        // pending.
        if (timeDiff >= REROUTE_INTERVAL) { // 20 seconds, then re-route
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
   * Overridden methods
   */
  @Override
  public void onMarkerDragStart(Marker marker) {
  }

  @Override
  public void onMarkerDrag(Marker marker) {
  }

  @Override
  public void onMarkerDragEnd(Marker marker) {
    // Dropping the dragged vehicle marker sets it as the current location. It takes a speed from
    // DirectionUtils.randomSpeedMpsBetween(1f, 90f), then runs the same update steps as a location
    // broadcast. There is no throttle and no camera move, since the marker is already in place.
    double latitude = marker.getPosition().latitude;
    double longitude = marker.getPosition().longitude;
    Log.d(TAG, "onMarkerDragEnd=(" + latitude + ", " + longitude + ")");
    Location vehicleLocation = new Location(TAG);
    vehicleLocation.setLatitude(latitude);
    vehicleLocation.setLongitude(longitude);
    vehicleLocation.setSpeed(DirectionUtils.randomSpeedMpsBetween(1f, 90f));
    AppData appData = AppData.getInstance();
    appData.setCurrentLocation(vehicleLocation);
    renderVehicleSpeed();
    getSteps();
    renderDirectionsText();

    // Stamping the render time makes the next location broadcast within a second skip its pass, so
    // it does not override the dragged position right away.
    updateLastVehicleRenderTime();
    checkCurrentStatus();

  }
}
