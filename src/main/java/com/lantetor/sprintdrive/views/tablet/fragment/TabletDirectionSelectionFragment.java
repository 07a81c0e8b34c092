/*
 * Offers navigation choices for a destination given through setDestination: a Google Maps route,
 * Waze, the in-app navigation screen, or a dialog for reporting a wrong address. The Google Maps
 * and Waze buttons first leave this screen with back navigation and then send a VIEW intent built
 * from the destination's latitude and longitude strings. The in-app option instead replaces the
 * top fragment in the main content area and hands it the same destination. On resume a toast warns
 * when the destination is a package whose validation status is approximate.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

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
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageValidationStatus;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

public class TabletDirectionSelectionFragment extends BaseFragment {
    public static final String TAG = TabletDirectionSelectionFragment.class.getSimpleName();

    /**
     * Must be set before the user picks an option; every choice reads its coordinates or passes it
     * on.
     */
    private GeocodedAddressDataModel destination;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_direction_selection, null);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        Button btnWrongDirection = (Button) v.findViewById(R.id.btnWrongDirection);
        btnWrongDirection.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TabletReportDirectionDialog dialog = new TabletReportDirectionDialog();
                // The dialog is retained so it survives configuration changes along with its
                // destination.
                dialog.setRetainInstance(true);
                dialog.setDestination(destination);
                dialog.show(getChildFragmentManager(), TabletReportDirectionDialog.TAG);
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[0],
                new TextView[] {btnCancel, btnWrongDirection},
                new TextView[0]
        );

        ImageButton ivGmap = (ImageButton) v.findViewById(R.id.ivGmap);
        ivGmap.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Leaves this screen first, then starts the external app.
                getActivity().onBackPressed();
                openGoogleMapDirections();
            }
        });
        ImageButton ivWaze = (ImageButton) v.findViewById(R.id.ivWaze);
        ivWaze.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
                openWazeDirections();
            }
        });
        ImageButton ivSSNav = (ImageButton) v.findViewById(R.id.ivSSNav);
        ivSSNav.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike the external options, this replaces the top fragment rather than going
                // back first.
                TabletNavigationFragment nextFragment = new TabletNavigationFragment();
                nextFragment.setDestination(destination);
                ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                        nextFragment,
                        R.id.mainContent,
                        TabletNavigationFragment.TAG
                );
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_direction_selection_title)));

        // Only packages carry a validation status; an approximate one gets a warning, but all
        // options stay usable.
        if (destination != null && destination instanceof PackageDataModel) {
            final PackageDataModel pack = ((PackageDataModel) destination);
            if (pack.validation_status == PackageValidationStatus.APPROXIMATE) {
                showToast(getString(R.string.error_message_validation_status_0));
            }
        }
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    public void setDestination(GeocodedAddressDataModel destination) {
        this.destination = destination;
    }

    /**
     * Starts from the current fix, or from the HQ location when there is none, so a route always
     * has a start point.
     */
    private void openGoogleMapDirections() {
        AppData appData = AppData.getInstance();
        Location currentLocation;
        if ((currentLocation = appData.getCurrentLocation()) == null) {
            currentLocation = appData.getHqLocation();
        }
        String startLat, startLng, endLat, endLng;
        startLat = Double.toString(currentLocation.getLatitude());
        startLng = Double.toString(currentLocation.getLongitude());
        endLat = destination.latitude;
        endLng = destination.longitude;
        // With a current location of 52.2297, 21.0122 the query becomes saddr=52.2297,21.0122
        // followed by daddr with the destination's latitude and longitude strings inserted
        // unchanged.
        String uriStr = String.format(
                "https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                startLat, startLng, endLat, endLng
        );
        Log.d(TAG, "uriStr=" + uriStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
        startActivity(intent);
    }

    private void openWazeDirections() {
        String endLat, endLng;
        endLat = destination.latitude;
        endLng = destination.longitude;
        // Only the end point is sent, for example ll=52.2297,21.0122, and navigate=yes asks Waze
        // to start routing from its own position.
        String uriStr = String.format("waze://?ll=%s,%s&navigate=yes", endLat, endLng);
        Log.d(TAG, "uriStr=" + uriStr);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            // Waze is not installed: open its store page instead
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            startActivity(intent);
        }
    }
}
