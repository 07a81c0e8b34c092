/*
 * Lets the driver pick how to reach a destination given through setDestination: an external maps
 * page, the Waze app, or in-app navigation, plus a screen for reporting a wrong direction. If the
 * destination has no coordinates, each navigation button first geocodes its formatted address
 * through the wrapper built in onCreate. The returned latitude and longitude are written into the
 * destination object, and navigation starts only if that produced usable coordinates. The two
 * external-app paths pop this screen with onBackPressed before firing their intent, while the
 * built-in path replaces the top fragment with a navigation fragment. onResume and onStop switch
 * the drawer indicator off and back on and set the title.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GMapReverseGeoResponse;
import com.lantetor.sprintdrive.api.GoogleApiWrapper;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.GMapReverseGeoResultGeometryLocationData;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageValidationStatus;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.AppInfoUtils;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.GMapApiUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDirectionSelectionFragment extends BaseFragment {

    public static final String TAG = PhoneDirectionSelectionFragment.class.getSimpleName();

    /**
     * Must be set before any button is pressed, because hasCoords, the geocode query and every URI
     * builder read it. getApproxCoords writes its latitude and longitude fields in place, so the
     * caller's object also gains the coordinates.
     */
    private GeocodedAddressDataModel destination;
    private GoogleApiWrapper gApi;
    private View llBuiltInNavPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance from the activity and used only by reverseGeoCode.
        gApi = new GoogleApiWrapper(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_direction_selection, null);
        AppData appData = AppData.getInstance();

        // The panel's visibility is decided from the setting each time the view is created, so a
        // changed setting shows on the next creation.
        llBuiltInNavPanel = v.findViewById(R.id.llBuiltInNavPanel);

        // hide built-in navigation option if necessary
        if(AppSettingsUtils.builtInNavigation(getContext())){
            llBuiltInNavPanel.setVisibility(View.VISIBLE);
        } else {
            llBuiltInNavPanel.setVisibility(View.GONE);
        }

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(appData.getFontData().bold);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only pops this screen and leaves the destination untouched.
                getActivity().onBackPressed();
            }
        });

        Button btnWrongDirection = (Button) v.findViewById(R.id.btnWrongDirection);
        btnWrongDirection.setTypeface(appData.getFontData().bold);
        btnWrongDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report screen gets the same destination reference, not a copy, and replaces
                // this fragment as the top fragment.
                PhoneReportDirectionFragment fragment = new PhoneReportDirectionFragment();
                fragment.setDestination(destination);
                ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment, R.id.mainContent,
                        PhoneReportDirectionFragment.TAG);
            }
        });

        ImageButton ivGmap = (ImageButton) v.findViewById(R.id.ivGmap);
        ivGmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With coordinates present the lookup is skipped: this screen is popped first,
                // then the maps intent is started.
                if(AddressDataUtil.hasCoords(destination)){
                    getActivity().onBackPressed();
                    openGoogleMapDirections();
                } else {
                    // show loader
                    reverseGeoCode(new Callback<GMapReverseGeoResponse>() {
                        @Override
                        public void onResponse(Call<GMapReverseGeoResponse> call, Response<GMapReverseGeoResponse> response) {
                            // The reply can arrive after the fragment is detached, and getString
                            // or getActivity would then fail, so the callback stops here.
                            if (!isAdded()) {
                                return;
                            }

                            // The progress shown by reverseGeoCode is hidden on both the response
                            // and the failure path before anything else happens.
                            hideProgress();

                            // If the lookup gave no usable coordinates, no app is opened and the
                            // driver stays here with an error message.
                            getApproxCoords(response);
                            if (!AddressDataUtil.hasCoords(destination)) {
                                showToast(getString(R.string.error_message_default));
                                return;
                            }

                            getActivity().onBackPressed();
                            openGoogleMapDirections();
                        }

                        @Override
                        public void onFailure(Call<GMapReverseGeoResponse> call, Throwable t) {
                            if (!isAdded()) {
                                return;
                            }

                            // A network failure leaves destination unchanged, so the next tap
                            // starts a new lookup.
                            hideProgress();

                            showToast(getString(R.string.error_message_default));
                        }
                    });
                }
            }
        });

        ImageButton ivWaze = (ImageButton) v.findViewById(R.id.ivWaze);
        ivWaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the maps button, ending in openWazeDirections instead.
                if(AddressDataUtil.hasCoords(destination)) {
                    getActivity().onBackPressed();
                    openWazeDirections();
                } else {
                    // show loader
                    reverseGeoCode(new Callback<GMapReverseGeoResponse>() {
                        @Override
                        public void onResponse(Call<GMapReverseGeoResponse> call, Response<GMapReverseGeoResponse> response) {
                            // Same detached-fragment guard as in the maps callback.
                            if (!isAdded()) {
                                return;
                            }

                            hideProgress();

                            // getApproxCoords changes nothing unless both values are present, so
                            // the hasCoords check that follows decides whether Waze is opened.
                            getApproxCoords(response);
                            if (!AddressDataUtil.hasCoords(destination)) {
                                showToast(getString(R.string.error_message_default));
                                return;
                            }

                            getActivity().onBackPressed();
                            openWazeDirections();
                        }

                        @Override
                        public void onFailure(Call<GMapReverseGeoResponse> call, Throwable t) {
                            if (!isAdded()) {
                                return;
                            }

                            hideProgress();

                            showToast(getString(R.string.error_message_default));
                        }
                    });
                }
            }
        });

        ImageButton ivSSNav = (ImageButton) v.findViewById(R.id.ivSSNav);
        ivSSNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The built-in path does not call onBackPressed, because openBuiltInDirections
                // replaces this fragment itself.
                if(AddressDataUtil.hasCoords(destination)) {
                    openBuiltInDirections();
                } else {
                    // show loader
                    reverseGeoCode(new Callback<GMapReverseGeoResponse>() {
                        @Override
                        public void onResponse(Call<GMapReverseGeoResponse> call, Response<GMapReverseGeoResponse> response) {
                            if (!isAdded()) {
                                return;
                            }

                            hideProgress();

                            // Same coordinate update and recheck as the two external paths.
                            getApproxCoords(response);
                            if (!AddressDataUtil.hasCoords(destination)) {
                                showToast(getString(R.string.error_message_default));
                                return;
                            }
                            openBuiltInDirections();
                        }

                        @Override
                        public void onFailure(Call<GMapReverseGeoResponse> call, Throwable t) {
                            if (!isAdded()) {
                                return;
                            }

                            hideProgress();

                            showToast(getString(R.string.error_message_default));
                        }
                    });
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Switched off on every resume and switched back on in onStop, so the two calls always
        // come in pairs.
        setActionBarDrawerToggleIndicatorEnabled(false);

        // set title
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_direction_selection_title)));

        // show message if package validation status is 0
        if(destination != null && destination instanceof PackageDataModel) {
            PackageDataModel pack = (PackageDataModel)destination;
            // Only packages carry a validation status, so other destination types never show this
            // warning; it repeats on every resume.
            if(pack.validation_status == PackageValidationStatus.APPROXIMATE) {
                showToast(getString(R.string.error_message_validation_status_0));
            }
        }
    }

    @Override
    public void onStop() {
        // Restored before super.onStop, undoing what onResume set.
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    public void setDestination(GeocodedAddressDataModel destination) {
        this.destination = destination;
    }

    private void openGoogleMapDirections() {
        AppData appData = AppData.getInstance();
        Location currentLocation = appData.getCurrentLocation();

        // When no current location is known, the start is sent as "0","0".
        String startLat = "0";
        String startLng = "0";
        if(currentLocation != null){
            startLat = Double.toString(currentLocation.getLatitude());
            startLng = Double.toString(currentLocation.getLongitude());
        }

        // Latitude and longitude are strings copied verbatim from the destination; callers reach
        // here only after hasCoords passed.
        String endLat = destination.latitude;
        String endLng = destination.longitude;

        // Example: current location 52.1, 4.3 and destination "52.2","4.4" give saddr=52.1,4.3 and
        // daddr=52.2,4.4.
        String uriStr = String.format(
                "https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                startLat, startLng, endLat, endLng);

        Log.d(TAG, "uriStr=" + uriStr);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
        startActivity(intent);
    }

    private void openWazeDirections(){
        // If the Waze package is installed, a deep link with navigate=yes opens it on the
        // destination. Otherwise the store page for Waze is opened.
        if (AppInfoUtils.isPackageInstalled(getContext(), "com.waze")) {
            String endLat = destination.latitude;
            String endLng = destination.longitude;
            String uriStr = String.format("waze://?ll=%s,%s&navigate=yes", endLat, endLng);
            Log.d(TAG, "uriStr=" + uriStr);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                // If the installed app cannot handle the link, the exception is only printed and
                // the driver sees nothing.
                ex.printStackTrace();
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Reached when no app can open the store link, so the driver gets a toast saying
                // Waze is not available.
                ex.printStackTrace();
                ((BaseSprintDriveActivity)getActivity()).showToast(R.string.error_message_waze_not_available);
            }
        }
    }

    private void webWaze() {
    }

    private void openBuiltInDirections() {
        PhoneNavigationFragment phoneNavigationFragment = new PhoneNavigationFragment();
        // The navigation fragment receives the destination after any coordinates from the lookup
        // have been written into it.
        phoneNavigationFragment.setDestination(destination);
        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(phoneNavigationFragment, R.id.mainContent,
                PhoneNavigationFragment.TAG);
    }

    private void reverseGeoCode(Callback<GMapReverseGeoResponse> callback){
        // The loader appears before the request is sent, and each callback passed in hides it
        // again.
        showProgress(getString(R.string.label_loader_getting_coords));

        // The query is the destination's formatted address, with the default_string resource
        // passed as the second argument.
        gApi.reverseGeocode(
                AddressDataUtil.getFormattedAddress(destination, getString(R.string.default_string)), callback);
    }

    /**
     * Takes the first usable location from the response body through GMapApiUtils. A null
     * response, null coordinates, or a missing lat or lng leave the destination unchanged.
     */
    private void getApproxCoords(Response<GMapReverseGeoResponse> response){
        if(response != null) {
            GMapReverseGeoResultGeometryLocationData coords =
                    GMapApiUtils.getCoords(response.body());
            if (coords != null) {
                Double lat = coords.lat;
                Double lng = coords.lng;

                if (lat != null && lng != null) {
                    // Double.toString stores, for example, 52.37 as "52.37", the same string form
                    // the URI builders insert.
                    destination.latitude = Double.toString(lat);
                    destination.longitude = Double.toString(lng);
                }
            }
        }
    }
}
