/*
 * Shows a map that compares the vehicle's position with a single package destination and lets the
 * driver go back or request a proximity code for that destination. Callers supply the destination,
 * the full pack list and the two callbacks through the setters before the fragment is shown.
 * onResume registers a local location-broadcast receiver and asks for the map asynchronously; once
 * the map is ready, the destination marker, the vehicle marker and the camera fit are drawn in
 * that order, and later broadcasts move the vehicle marker at most once per second. Proceed sends
 * the vehicle position to the server for the first similar pack; on success the proximity data is
 * saved in the background and the validation-code screen replaces this one.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.location.SprintDriveLocationServiceBroadcast;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.GMapApiUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneMultiStageMainMenuFragmentCallback;

import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDestinationComparisonFragment extends BaseFragment
        implements GoogleMap.OnCameraIdleListener {

    public static final String TAG = PhoneDestinationComparisonFragment.class.getSimpleName();

    /**
     * Built once from the truck layout and then only repositioned, so repeated location updates
     * never add more vehicle markers.
     */
    private Marker vehicleMarker;
    /**
     * Removed and re-added on every destination render, so at most one destination marker is on
     * the map at a time.
     */
    private Marker destinationMarker;
    /**
     * Must be set through setPack before the map becomes ready, because the camera step reads its
     * coordinates without checking for null.
     */
    private PackageDataModel destination;
    /**
     * Searched together with destination by PackageDataUtil to find the packs that finish along
     * with the chosen one; it is also handed on to the validation screen.
     */
    private List<PackageDataModel> allPacks;
    private SupportMapFragment supportMap;
    /**
     * Stays null until onMapReady fires, and every render runnable checks it, so location
     * broadcasts that arrive earlier do nothing.
     */
    private GoogleMap googleMap;
    private SprintDriveAPIWrapper api;
    private IPhoneFinishSprintFragmentCallback callback;
    private IPhoneMultiStageMainMenuFragmentCallback multiStageCallback;

    /**
     * Active only between onResume and onPause; each LOCATION_UPDATE broadcast goes through the
     * throttle in onVehicleLocationUpdate, not straight to the map.
     */
    private BroadcastReceiver locationUpdateBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onVehicleLocationUpdate();
        }
    };

    private static final long RENDER_INTERVAL = 1000L; // 1s

    private long lastVehicleRenderTime;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The API wrapper is obtained once at creation, so it is ready when Proceed starts the
        // proximity request.
        api = SprintDriveAPIWrapper.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_phone_destination_comparison, null);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressCancel();
            }
        });

        Button btnProceed = (Button) v.findViewById(R.id.btnProceed);
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressProceed();
            }
        });

        // Only the two buttons are passed, in the middle group; the first and last groups are
        // empty.
        FontUtils.setTypeFaceForViews(
                new TextView[0],
                new TextView[]{
                    btnCancel,
                    btnProceed
                },
                new TextView[0]
        );

        GoogleMapOptions mapOps = new GoogleMapOptions();
        mapOps.compassEnabled(false);
        mapOps.zoomControlsEnabled(false);

        // A fresh map fragment is created on every onCreateView and placed into llMap through the
        // child fragment manager, so its lifecycle follows this fragment; replace() drops any map
        // already in that container.
        supportMap = SupportMapFragment.newInstance(mapOps);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.llMap, supportMap, TAG + "_MAP");
        ft.commit();

        return v;
    }

    public void onResume() {
        super.onResume();

        // Hidden here and restored in onStop, so the two calls must stay paired.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar =  ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_destination_far)));

        // Sets the finishing-sprint flag on every resume; nothing in this class clears it.
        AppData.getInstance().setFinishingSprint(true);

        // The receiver is registered before the map is requested; any update that comes first is
        // dropped by the null-map guard in the vehicle runnable.
        registerReceiver();
        initializeMap();
    }

    /**
     * Stops location updates before the map goes off screen, pairing the registration in onResume.
     */
    public void onPause() {
        unregisterReceiver();
        super.onPause();
    }

    /**
     * Restores the drawer toggle hidden in onResume.
     */
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    public void setMultiStageCallback(IPhoneMultiStageMainMenuFragmentCallback multiStageCallback) {
        this.multiStageCallback = multiStageCallback;
    }

    public void setPack(PackageDataModel pack) {
        this.destination = pack;
    }

    public void setAllPacks(List<PackageDataModel> allPacks) {
        this.allPacks = allPacks;
    }

    private void onPressCancel() {
        // getActivity() is null once the fragment is detached, so a late click does nothing.
        if(!isAdded()) return;
        getActivity().onBackPressed();
    }

    private void onPressProceed() {
        // Proceed has no confirmation step and goes straight to the proximity request.
        promptProximity();
    }

    private void initializeMap() {
        // Null only before onCreateView has run, in which case no map is requested.
        if(supportMap != null) {
            supportMap.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // onMapReady runs on the main thread, and runOnUiThread executes immediately
                    // when already on it, so the destination marker, the vehicle marker and the
                    // camera move run synchronously in this order. Because onResume calls this
                    // again, the too-far toast appears on every resume.
                    PhoneDestinationComparisonFragment.this.googleMap = googleMap;
                    googleMap.setOnCameraIdleListener(PhoneDestinationComparisonFragment.this);
                    renderDestinationMarker();
                    renderVehicleLocation();
                    moveCamera();

                    showToast(getString(R.string.dialog_message_pack_location_too_far));
                }
            });
        }
    }

    private Runnable renderVehicleLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if(googleMap != null) {
                AppData appData = AppData.getInstance();
                if (appData != null) {
                    Location vehicleLocation = appData.getCurrentLocation();
                    // Falls back to the headquarters location when no current fix exists;
                    // computeDist uses the same fallback, so the marker and the camera agree.
                    if (vehicleLocation == null) {
                        vehicleLocation = appData.getHqLocation();
                    }

                    LatLng ll = new LatLng(vehicleLocation.getLatitude(), vehicleLocation.getLongitude());
                    if (vehicleMarker == null) {
                        IconGenerator ig = new IconGenerator(getActivity());
                        View v = View.inflate(getActivity(), R.layout.marker_truck_layout, null);
                        ig.setContentView(v);
                        // Removing the generator's background leaves only the truck layout in the
                        // bitmap.
                        ig.setBackground(null);

                        MarkerOptions options = new MarkerOptions();
                        options.position(ll);
                        options.draggable(false);
                        options.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon()));

                        vehicleMarker = googleMap.addMarker(options);
                    } else {
                        vehicleMarker.setPosition(ll);
                    }
                }
            }
        }
    };

    private Runnable renderDestinationMarkerRunnable = new Runnable() {
        @Override
        public void run() {
            if(googleMap != null && destination != null) {
                IconGenerator ig = new IconGenerator(getContext());
                View v = View.inflate(getActivity(), R.layout.marker_package_layout, null);
                final TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
                tvLabel.setText("");

                ig.setContentView(v);
                ig.setBackground(null);

                MarkerOptions options = new MarkerOptions();

                // Coordinates arrive as strings; a null or empty value becomes "0", which puts the
                // marker at latitude or longitude 0. A non-numeric string makes Double.parseDouble
                // throw NumberFormatException.
                String latitude = "0";
                if(destination.latitude != null && destination.latitude.length() > 0) {
                    latitude = destination.latitude;
                }

                String longitude = "0";
                if(destination.longitude != null && destination.longitude.length() > 0) {
                    longitude = destination.longitude;
                }

                double dLat = Double.parseDouble(latitude),
                        dLng = Double.parseDouble(longitude);

                options.position(new LatLng(dLat, dLng));
                // The pin is red by default and switches to green when action_type equals
                // "pickup", ignoring case; the label shows package_index.
                v.setBackgroundResource(R.drawable.pinred);

                if(destination instanceof PackageDataModel) {
                    PackageDataModel pack = destination;
                    tvLabel.setText(Integer.toString(pack.package_index));

                    if (pack.action_type.equalsIgnoreCase("pickup")) {
                        v.setBackgroundResource(R.drawable.pingreen);
                    }
                }

                options.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon()));//icon
                // The old marker is removed only after the new icon is built, so the map never
                // holds two destination markers.
                if (destinationMarker != null) {
                    destinationMarker.remove();
                }
                destinationMarker = googleMap.addMarker(options);
            }
        }
    };

    private Runnable moveCameraRunnable = new Runnable() {
        @Override
        public void run() {
            // The map check sits in the runnable because the helper that posts it only checks that
            // the fragment is attached.
            if(googleMap != null) {
                computeDist();
            }
        }
    };

    /**
     * All three render helpers return early when the fragment is not attached, since getActivity()
     * would be null; otherwise they post the matching runnable to the UI thread.
     */
    private void renderDestinationMarker() {
        if(!isAdded()) return;
        getActivity().runOnUiThread(renderDestinationMarkerRunnable);
    }

    private void renderVehicleLocation() {
        if(!isAdded()) return;
        getActivity().runOnUiThread(renderVehicleLocationRunnable);
    }

    private void moveCamera() {
        if(!isAdded()) return;
        getActivity().runOnUiThread(moveCameraRunnable);
    }

    private void registerReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        if(localBroadcastManager != null) {
            // Only intents whose action equals the LOCATION_UPDATE value reach locationUpdateBr.
            localBroadcastManager.registerReceiver(locationUpdateBr, new IntentFilter(SprintDriveLocationServiceBroadcast.LOCATION_UPDATE.getValue()));
        }
    }

    private void unregisterReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        if(localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(locationUpdateBr);
        }
    }

    /**
     * Called for every location broadcast. It redraws the vehicle only when at least
     * RENDER_INTERVAL has passed since the last render; the first update always renders.
     */
    private void onVehicleLocationUpdate() {
        // This is to prevent the map from rendering too often
        if (Math.abs(System.currentTimeMillis() - lastVehicleRenderTime) >= RENDER_INTERVAL) {
            // The timestamp is recorded before rendering. For example, after a render at 10 000
            // ms, a broadcast at 10 400 is skipped (400 < 1000) and one at 11 000 renders (1000 >=
            // 1000).
            lastVehicleRenderTime = System.currentTimeMillis();
            renderVehicleLocation();
        }
    }

    @Override
    public void onCameraIdle() {
        // Camera-idle events are only logged; the camera fit in computeDist does not depend on
        // them.
        Log.d(TAG, "onCameraIdle");
    }

    /**
     * Fits the camera so both the destination and the vehicle (or headquarters) are in view, with
     * 0 px padding. The distance between them is passed on to the bounds helper. Null or empty
     * destination coordinates fall back to "0", as for the marker.
     */
    private void computeDist() {
        String latitude = destination.latitude;
        String longitude = destination.longitude;
        if(latitude == null || latitude.length() == 0) latitude = "0";
        if(longitude == null || longitude.length() == 0) longitude = "0";
        LatLng packLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

        AppData appData = AppData.getInstance();
        Location userLoc = appData.getCurrentLocation();
        if(userLoc == null) {
            userLoc = appData.getHqLocation();
        }

        LatLng userLatLng = new LatLng(userLoc.getLatitude(), userLoc.getLongitude());
        // The straight-line distance from PackageDataUtil is passed with both points to
        // GMapApiUtils, which builds the bounds that the camera animates to.
        float distance = PackageDataUtil.getDistance(userLatLng, packLatLng);

        LatLng[] coords = new LatLng[] {
                packLatLng,
                userLatLng
        };

        LatLngBounds bounds = GMapApiUtils.getBoundsFromList(distance, coords);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
    }

    /**
     * Runs PackageDataUtil.saveProximity off the main thread. The application context is taken in
     * the constructor, while the fragment is still attached, because getContext() returns null
     * after detaching and the task may outlive the fragment.
     */
    private class SaveProximityTask extends AsyncTask<Void, Void, Void> {

        private List<PackageDataModel> packs;
        private Context context;

        public SaveProximityTask(List<PackageDataModel> packs) {
            this.packs = packs;
            this.context = getContext().getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            PackageDataUtil.saveProximity(context, packs);
            return null;
        }
    }

    /**
     * Does nothing when no similar packs exist. Otherwise it saves proximity, then opens the
     * multi-stage menu for a multi-stage destination; if not multi-stage, PackageDataUtil's
     * carrier check picks the no-scan finish screen for the single destination, and otherwise the
     * finish screen gets all similar packs.
     */
    private void performDefaultFinishMode() {
        if(!isAdded()) return;

        List<PackageDataModel> packs = PackageDataUtil.getSimilarSprints(getContext(), allPacks, destination);
        Log.d(TAG, "onPressedFinish=" + packs.size());
        if(packs.size() > 0) {
            saveProximity(packs);

            if(PackageDataUtil.isMultiStage(getContext(), destination)) {
                PhoneMultiStageMainMenuFragment phoneMultiStageMainMenu = new PhoneMultiStageMainMenuFragment();
                phoneMultiStageMainMenu.setCallback(multiStageCallback);
                phoneMultiStageMainMenu.setPack(destination);
                ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(phoneMultiStageMainMenu, R.id.mainContent, PhoneMultiStageMainMenuFragment.TAG);
            } else {
                // Check if package is FedEx
                boolean isPackageForFedEx = PackageDataUtil.isPackageForFedEx(destination);
                Log.d(TAG, "isPackageForFedEx=" + isPackageForFedEx);
                if(isPackageForFedEx) {
                    PhoneNoScanFinishSprintFragment phoneNoScanFinishSprintFragment = new PhoneNoScanFinishSprintFragment();
                    phoneNoScanFinishSprintFragment.setCallback(callback);
                    phoneNoScanFinishSprintFragment.setPack(destination);
                    ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(phoneNoScanFinishSprintFragment, R.id.mainContent, PhoneNoScanFinishSprintFragment.TAG);
                } else {
                    PhoneFinishSprintFragment phoneFinishSprintFragment = new PhoneFinishSprintFragment();
                    phoneFinishSprintFragment.setCallback(callback);
                    phoneFinishSprintFragment.setPacks(packs);
                    ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(phoneFinishSprintFragment, R.id.mainContent, PhoneFinishSprintFragment.TAG);
                }
            }
        }
    }

    private void performDsaFinishMode() {
        if(!isAdded()) return;

        proceedToDsaFinishStep(destination);
    }

    /**
     * A pickup for one specific client name, compared ignoring case, goes straight to its
     * dedicated pickup screen without saving proximity. Every other pack saves proximity for its
     * DSA-similar packs and opens the DSA finish screen with them.
     */
    private void proceedToDsaFinishStep(PackageDataModel pack) {
        if(!isAdded()) return;

        String client_name = pack.client_name;
        if(client_name != null && client_name.length() > 0) {
            if(client_name.equalsIgnoreCase("ANTECH") && pack.action_type.equalsIgnoreCase("pickup")) {
                proceedToAntechPickup(pack);
                return;
            }
        }

        List<PackageDataModel> packs = PackageDataUtil.getDsaSimilarSprints(getContext(), allPacks, pack);
        saveProximity(packs);

        PhoneDsaFinishSprintFragment fragment = new PhoneDsaFinishSprintFragment();
        fragment.setPacks(packs);
        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneDsaFinishSprintFragment.TAG);
    }

    private void proceedToAntechPickup(PackageDataModel pack) {
        if(!isAdded()) return;

        PhoneDsaAntechPickupMainFragment fragment = new PhoneDsaAntechPickupMainFragment();
        fragment.setPack(pack);
        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneDsaAntechPickupMainFragment.TAG);
    }

    /**
     * Reached only after the server accepts the proximity request. It recomputes the similar packs
     * and saves proximity locally when there are any, then always opens the validation-code screen
     * with both callbacks, all packs and the destination.
     */
    private void showValidationScreen() {
        if(!isAdded()) return;

        List<PackageDataModel> packs = PackageDataUtil.getSimilarSprints(getContext(), allPacks, destination);
        if(packs.size() > 0) {
            saveProximity(packs);
        }

        PhoneDestValidationCodeFragment fragment = new PhoneDestValidationCodeFragment();
        fragment.setCallback(callback);
        fragment.setMultiStageCallback(multiStageCallback);
        fragment.setAllPacks(allPacks);
        fragment.setDestination(destination);
        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneDestValidationCodeFragment.TAG);
    }

    /**
     * Each call starts a new AsyncTask, because a single AsyncTask instance can be executed only
     * once.
     */
    private void saveProximity(List<PackageDataModel> packs) {
        final SaveProximityTask task = new SaveProximityTask(packs);
        task.execute();
    }

    /**
     * With no similar packs nothing happens: no progress dialog, no request and no message. Unlike
     * the map, a missing current location is sent as "0","0" with no headquarters fallback. Only
     * the first pack's id is sent; for similar packs with ids 42 and 43 the request carries "42".
     */
    private void promptProximity() {
        final List<PackageDataModel> packs =
                PackageDataUtil.getSimilarSprints(getContext(), allPacks, destination);
        Log.d(TAG, "promptProximity");

        if(packs.size() > 0) {
            showProgress(getString(R.string.label_loader_generate_proximity_code));
            AppData appData = AppData.getInstance();
            Location vehicleLocation = appData.getCurrentLocation();


            String latitude = "0", longitude = "0";
            if(vehicleLocation != null) {
                latitude = Double.toString(vehicleLocation.getLatitude());
                longitude = Double.toString(vehicleLocation.getLongitude());
            }

            PackageDataModel pack = packs.get(0);
            api.setPackageProximity(Long.toString(pack.package_id), latitude, longitude, setPackageProximityCb);
        }
    }

    /**
     * Both paths hide the progress dialog before the attachment check, so the dialog opened in
     * promptProximity is always dismissed. Retrofit returns a null body for non-2xx responses, and
     * those show the default error. A result matching SUCCESS, ignoring case, opens the validation
     * screen; any other result shows the server's error_message.
     */
    private Callback<SprintDriveAPIBaseResponse> setPackageProximityCb = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call, Response<SprintDriveAPIBaseResponse> response) {
            hideProgress();
            if(!isAdded()) return;
            SprintDriveAPIBaseResponse body = response.body();
            if(body != null) {
                if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    showValidationScreen();
                } else {
                    // Show error
                    showToast(body.error_message);
                }
            } else {
                showToast(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            hideProgress();
            if(!isAdded()) return;

            // An unresolved host is treated as a connectivity problem and gets the connection
            // message; every other failure gets the generic one.
            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            } else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };
}
