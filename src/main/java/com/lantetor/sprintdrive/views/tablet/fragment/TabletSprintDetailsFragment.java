/*
 * Shows the details of the package that the parent reports as current: sprint id, pickup and
 * delivery parties, tracking id, order number, type, time, a QR code of the tracking identifier, a
 * notes list and one map marker. Each render first fills the fields from the package itself, with
 * loading placeholders for the other side, then requests sprint details. A successful response
 * overwrites the from/to, contact and type fields and rebuilds the notes adapter. A sequence
 * counter drops replies to requests that a newer selection has replaced. The map marker is drawn
 * when the map becomes ready and again after each successful response, because either can happen
 * first.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetSprintDetailsResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.SprintDetailsModel;
import com.lantetor.sprintdrive.models.SprintDetailsPackageModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.DimenUtils;
import com.lantetor.sprintdrive.utils.DirectionUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletSprintDetailsFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletSprintListFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.parent.ITabletSprintDetailsFragmentParent;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TabletSprintDetailsFragment
    extends BaseFragment {

    /**
     * Used both as the log tag and as the prefix of the child map fragment's tag.
     */
    public static final String TAG = TabletSprintDetailsFragment.class.getSimpleName();

    /**
     * Supplies the current package; if it is null, setDefaultPackageDetails and
     * renderSelectedPackageDetails fall back to placeholder values.
     */
    private ITabletSprintDetailsFragmentParent parent;
    /**
     * Child map fragment created in addMap; initializeMap asks it for the GoogleMap.
     */
    private SupportMapFragment supportMap;
    private TextView tvFrom, tvFromAddress, tvFromContact, tvTo, tvToAddress, tvSprintId, tvToContact;
    private TextView tvCustomerOrderValue, tvTypeValue, tvTimeLabel, tvTimeValue, tvTrackingIDValue;
    private ImageView ivQrCode;
    private ListView listView;
    private View llNoNotesPanel;
    private TabletSprintDetailsFragmentAdapter adapter;
    /**
     * Stays null until onMapReady fires, and until then renderPackageLocation does nothing.
     */
    private GoogleMap googleMap;
    /**
     * Incremented once per details request; each wrapper callback keeps its own value and forwards
     * only if it still matches. Example: select A (seq 1), then B (seq 2); if A's reply arrives
     * afterwards, 1 != 2 and it is dropped, so A's data never overwrites B's.
     */
    private int detailsRequestSeq;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent view, so it is not attached here; the fragment manager adds the
        // returned view.
        View v = inflater.inflate(R.layout.fragment_tablet_sprint_details, null);

        llNoNotesPanel = v.findViewById(R.id.llNoNotesPanel);

        TextView tvSprintIdLabel = (TextView) v.findViewById(R.id.tvSprintIdLabel);
        tvSprintId = (TextView) v.findViewById(R.id.tvSprintId);

        TextView tvFromLabel = (TextView) v.findViewById(R.id.tvFromLabel);
        tvFrom = (TextView) v.findViewById(R.id.tvFrom);
        tvFromAddress = (TextView) v.findViewById(R.id.tvFromAddress);
        tvFromContact = (TextView) v.findViewById(R.id.tvFromContact);

        TextView tvToLabel = (TextView) v.findViewById(R.id.tvToLabel);
        tvTo = (TextView) v.findViewById(R.id.tvTo);
        tvToAddress = (TextView) v.findViewById(R.id.tvToAddress);
        tvToContact = (TextView) v.findViewById(R.id.tvToContact);

        TextView tvTrackingIDLabel = (TextView) v.findViewById(R.id.tvTrackingIDLabel);
        tvTrackingIDValue = (TextView) v.findViewById(R.id.tvTrackingIDValue);

        TextView tvCustomerOrderLabel = (TextView) v.findViewById(R.id.tvCustomerOrderLabel);
        tvCustomerOrderValue = (TextView) v.findViewById(R.id.tvCustomerOrderValue);

        TextView tvTypeLabel = (TextView) v.findViewById(R.id.tvTypeLabel);
        tvTypeValue = (TextView) v.findViewById(R.id.tvTypeValue);

        tvTimeLabel = (TextView) v.findViewById(R.id.tvTimeLabel);
        tvTimeValue = (TextView) v.findViewById(R.id.tvTimeValue);

        ivQrCode = (ImageView) v.findViewById(R.id.ivQrCode);

        listView = (ListView) v.findViewById(R.id.listView);

        TextView tvNotesLabel = (TextView) v.findViewById(R.id.tvNotesLabel);

        TextView tvZeroNotesLabel = (TextView) v.findViewById(R.id.tvZeroNotesLabel);

        // Views go in three groups: values and most labels, the notes label alone, and an empty
        // third group; FontUtils decides which typeface each group gets.
        FontUtils.setTypeFaceForViews(new TextView[]{
            tvSprintIdLabel, tvSprintId,
            tvFromLabel, tvFrom, tvFromAddress, tvFromContact,
            tvToLabel, tvTo, tvToAddress, tvToContact,
            tvTrackingIDValue, tvCustomerOrderValue, tvTypeValue,
            tvTrackingIDLabel, tvCustomerOrderLabel, tvTypeLabel,
            tvTimeLabel, tvTimeValue,
            tvZeroNotesLabel
        },
        new TextView[]{
            tvNotesLabel
        },
        new TextView[0]);
        // The map child is added during view creation, so supportMap is already set when onResume
        // calls initializeMap.
        addMap();
        return v;
    }

    /**
     * Should be called before the fragment resumes, because onResume renders from
     * parent.getCurrentPackage().
     */
    public void setParent(ITabletSprintDetailsFragmentParent parent) {
        this.parent = parent;
    }

    /**
     * Re-renders the whole panel whenever the selection-update broadcast arrives; it only receives
     * while the fragment is between onResume and onPause.
     */
    private BroadcastReceiver selectUpdateBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            renderSelectedPackageDetails();
        }
    };

    /**
     * Shared handler for details replies; it is reached only through the wrapper in
     * renderSelectedPackageDetails, which filters out stale requests.
     */
    private Callback<GetSprintDetailsResponse> getSprintDetailsCb = new Callback<GetSprintDetailsResponse>() {
        @Override
        public void onResponse(Call<GetSprintDetailsResponse> call, Response<GetSprintDetailsResponse> response) {
            // Replies that land while paused or detached are ignored, since getString and the
            // views need an attached, active fragment.
            if (isPaused) {
                return;
            }
            if(!isAdded()){
                return;
            }
            hideProgress();
            // Type is reset to the default first and replaced only when the response holds a
            // non-empty type for the current package.
            tvTypeValue.setText(getString(R.string.default_string));
            GetSprintDetailsResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    SprintDetailsModel sprintDetails = body.sprint_details;
                    tvSprintId.setText(Long.toString(sprintDetails.sprint_id));
                    // Contacts are reset so only phone numbers from the response show; a side
                    // whose address has no non-empty phone keeps the default string.
                    tvFromContact.setText(getString(R.string.default_string));
                    tvToContact.setText(getString(R.string.default_string));
                    if (sprintDetails.pickup_address != null) {
                        tvFrom.setText(sprintDetails.pickup_address.full_name);
                        tvFromAddress.setText(AddressDataUtil.getFormattedAddress(sprintDetails.pickup_address, getString(R.string.default_string)));
                        if(sprintDetails.pickup_address.phone_number!=null && sprintDetails.pickup_address.phone_number.length()>0) {
                            tvFromContact.setText(sprintDetails.pickup_address.phone_number);
                        }
                    }
                    if (sprintDetails.delivery_address != null) {
                        tvTo.setText(sprintDetails.delivery_address.full_name);
                        tvToAddress.setText(AddressDataUtil.getFormattedAddress(sprintDetails.delivery_address, getString(R.string.default_string)));
                        if(sprintDetails.delivery_address.phone_number!=null && sprintDetails.delivery_address.phone_number.length()>0) {
                            tvToContact.setText(sprintDetails.delivery_address.phone_number);
                        }
                    }

                    if (sprintDetails.packages != null) {
                        PackageDataModel pack = parent.getCurrentPackage();
                        if (pack != null) {
                            String package_type = getString(R.string.default_string);
                            // The packages map is keyed by the package id as a decimal string,
                            // e.g. package_id 42 is looked up under "42".
                            SprintDetailsPackageModel packageModel = sprintDetails.packages.get(Long.toString(pack.package_id));
                            if (packageModel != null) {
                                if(packageModel.package_type!=null && packageModel.package_type.length()>0) {
                                    package_type = packageModel.package_type;
                                }
                            }
                            tvTypeValue.setText(package_type);
                        }
                    }
                    // Replaces the interim adapter, which had only the package, with one that also
                    // has the sprint details; renderHint then shows or hides the no-notes panel
                    // based on the new count.
                    PackageDataModel pack = parent.getCurrentPackage();
                    adapter = new TabletSprintDetailsFragmentAdapter(getContext(), pack, sprintDetails);
                    listView.setAdapter(adapter);
                    renderHint();
                    // Redraws the marker now that the response is in, in case the map was ready
                    // before it.
                    renderPackageLocation();

                } else {
                    // The server's own error message is shown when the result is not success.
                    showError(body.error_message);
                }
            } else {
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetSprintDetailsResponse> call, Throwable t) {
            if (isPaused) {
                return;
            }
            if(!isAdded()){
                return;
            }
            hideProgress();
            // An unknown host means no name resolution or network, so a connection message is
            // shown; any other failure gets the generic message.
            if (t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    @Override
    public void onResume() {
        // The receiver is registered before the render at the end of this method, so a selection
        // change that happens after resume also triggers a fresh render.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver(selectUpdateBr, new IntentFilter(TabletSprintListFragmentBroadcast.SELECT_UPDATE.getValue()));
        super.onResume();

        initializeMap();
        renderSelectedPackageDetails();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Pairs with the registration in onResume; broadcasts sent while paused are missed, but
        // onResume renders the current selection anyway.
        broadcastManager.unregisterReceiver(selectUpdateBr);
        super.onPause();
    }

    private void addMap() {
        GoogleMapOptions mapOps = new GoogleMapOptions();
        // Compass and zoom buttons are turned off; the camera is moved by renderPackageLocation
        // instead.
        mapOps.compassEnabled(false);
        mapOps.zoomControlsEnabled(false);
        supportMap = SupportMapFragment.newInstance(mapOps);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Puts the map into the llMap container; commit is asynchronous, so the map fragment is
        // attached later.
        ft.replace(R.id.llMap, supportMap, TAG + "_MAP");
        ft.commit();
    }

    /**
     * Fills the fields from the package alone. For a "pickup" action the package is the pickup
     * side, so its name, address and phone go under From and To shows loading; any other action
     * fills To and leaves From loading. Without a parent or package, every field gets the default
     * string, the QR image becomes a placeholder and the notes list is emptied.
     */
    private void setDefaultPackageDetails() {
        if (parent != null) {
            PackageDataModel pack = parent.getCurrentPackage();
            if (pack != null) {
                tvTrackingIDValue.setText(pack.tracking_identifier);
                tvCustomerOrderValue.setText(pack.customer_order_number);
                tvTypeValue.setText(getString(R.string.label_loader_loading));

                tvSprintId.setText(Long.toString(pack.sprint_id));

                tvFromContact.setText(getString(R.string.default_string));
                tvToContact.setText(getString(R.string.default_string));

                // If QR encoding fails, the image view keeps whatever it showed before.
                Bitmap icon = encodeAsBitmap(pack.tracking_identifier);
                if (icon != null) {
                    ivQrCode.setImageBitmap(icon);
                }

                // Compared case-insensitively; every action other than "pickup" takes the delivery
                // branch.
                if (pack.action_type.equalsIgnoreCase("pickup")) {
                    tvTimeLabel.setText(getString(R.string.label_sprint_details_available));
                    tvTimeValue.setText(pack.time_available);

                    tvFrom.setText(pack.full_name);
                    tvFromAddress.setText(AddressDataUtil.getFormattedAddress(pack, getString(R.string.default_string)));
                    if(pack.phone_number!=null && pack.phone_number.length()>0) {
                        tvFromContact.setText(pack.phone_number);
                    }

                    tvTo.setText(getString(R.string.label_loader_loading));
                    tvToAddress.setText(getString(R.string.label_loader_loading));

                } else {
                    tvTimeLabel.setText(getString(R.string.label_sprint_details_delivery));
                    tvTimeValue.setText(pack.delivery_time);

                    tvFrom.setText(getString(R.string.label_loader_loading));
                    tvFromAddress.setText(getString(R.string.label_loader_loading));

                    tvTo.setText(pack.full_name);
                    tvToAddress.setText(AddressDataUtil.getFormattedAddress(pack, getString(R.string.default_string)));
                    if(pack.phone_number!=null && pack.phone_number.length()>0) {
                        tvToContact.setText(pack.phone_number);
                    }
                }

                // Returning here skips the placeholder values below.
                return;
            }
        }

        //Default defaults
        tvSprintId.setText(getString(R.string.default_string));
        tvFrom.setText(getString(R.string.default_string));
        tvFromAddress.setText(getString(R.string.default_string));
        tvFromContact.setText(getString(R.string.default_string));

        tvTo.setText(getString(R.string.default_string));
        tvToAddress.setText(getString(R.string.default_string));
        tvToContact.setText(getString(R.string.default_string));

        tvCustomerOrderValue.setText(getString(R.string.default_string));
        tvTypeValue.setText(getString(R.string.default_string));
        tvTimeValue.setText(getString(R.string.default_string));
        tvTrackingIDValue.setText(getString(R.string.default_string));

        // A drawable stands in for the QR code when no package is selected.
        ivQrCode.setImageResource(R.drawable.nil_maneuver);

        adapter = new TabletSprintDetailsFragmentAdapter(getContext(), null, null);
        listView.setAdapter(adapter);
    }

    /**
     * Defaults go in first, so old values never stay on screen while the request is running. The
     * interim adapter shows the package's notes until the reply replaces it.
     */
    private void renderSelectedPackageDetails() {
        setDefaultPackageDetails();
        if (parent != null) {
            PackageDataModel pack = parent.getCurrentPackage();

            if (pack != null) {
                Log.d(TAG, "pack=" + pack.package_id);
                showProgress(getString(R.string.label_getting_sprint_details));
                SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getActivity());
                // Pre-increment gives this request a number one higher than any earlier one, so
                // only the newest request matches.
                final int seq = ++detailsRequestSeq;
                api.getSprintDetails(pack.package_id, new Callback<GetSprintDetailsResponse>() {
                    @Override
                    public void onResponse(Call<GetSprintDetailsResponse> call, Response<GetSprintDetailsResponse> response) {
                        if (seq == detailsRequestSeq) {
                            getSprintDetailsCb.onResponse(call, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<GetSprintDetailsResponse> call, Throwable t) {
                        if (seq == detailsRequestSeq) {
                            getSprintDetailsCb.onFailure(call, t);
                        }
                    }
                });

                // Built with the package but no sprint details, so the list shows something before
                // the reply arrives.
                adapter = new TabletSprintDetailsFragmentAdapter(getContext(), pack, null);
                listView.setAdapter(adapter);
                renderHint();
                return;
            }
        }

        // Nothing is selected, so the list is emptied and the no-notes hint is shown.
        adapter = new TabletSprintDetailsFragmentAdapter(getContext(), null, null);
        listView.setAdapter(adapter);


        renderHint();
        Log.d(TAG, "pack is null");
    }

    private void initializeMap() {
        if (supportMap != null) {
            // The callback stores the map and draws the current marker; it can run before or after
            // the details reply.
            supportMap.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    TabletSprintDetailsFragment.this.googleMap = googleMap;
                    renderPackageLocation();
                }
            });
        }
    }

    /**
     * Clears the map, then places a single marker and centres the camera on it. The position
     * starts at the HQ location and is replaced by the package's coordinates only when both parse
     * to non-zero values. The pin is red by default and green for a pickup, labelled with the
     * package index.
     */
    private void renderPackageLocation() {
        if (googleMap != null) {
            googleMap.clear();
            AppData appData = AppData.getInstance();

            double dLat, dLng;
            dLat = appData.getHqLocation().getLatitude();
            dLng = appData.getHqLocation().getLongitude();
            IconGenerator ig = new IconGenerator(getContext());
            View v = View.inflate(getActivity(), R.layout.marker_package_layout, null);
            TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
            // Stays empty unless the current destination is a PackageDataModel.
            tvLabel.setText("");
            ig.setContentView(v);
            // The generator's own background is removed so only the inflated view's pin drawable
            // shows; the view's background may still change below, because makeIcon renders it
            // later.
            ig.setBackground(null);
            v.setBackgroundResource(R.drawable.pinred);

            GeocodedAddressDataModel destination = parent.getCurrentPackage();
            if (destination != null) {
                double latitude = DirectionUtils.getCoordsFromString(destination.latitude);
                double longitude = DirectionUtils.getCoordsFromString(destination.longitude);
                // A zero from either coordinate is treated as missing; e.g. latitude "0" keeps the
                // HQ position for both.
                if (latitude != 0 && longitude != 0) {
                    dLat = DirectionUtils.getCoordsFromString(destination.latitude);
                    dLng = DirectionUtils.getCoordsFromString(destination.longitude);
                }

                if(destination instanceof PackageDataModel) {
                    PackageDataModel pack = (PackageDataModel) destination;
                    // The label is the package index, e.g. 3 shows as "3".
                    tvLabel.setText(Integer.toString(pack.package_index));
                    if (pack.action_type.equalsIgnoreCase("pickup")) {
                        // Replaces the red pin set earlier; since makeIcon renders the view
                        // afterwards, the icon uses the green pin.
                        v.setBackgroundResource(R.drawable.pingreen);
                    }
                }
            }

            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(dLat, dLng));
            options.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon()));
            googleMap.addMarker(options);


            LatLng latLng = new LatLng(dLat, dLng);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map to the marker position
                .zoom(14)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
            // Animates rather than jumps to the marker at zoom 14.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void renderHqLocation() {

    }

    /**
     * Needs adapter to be set already; every caller assigns a new adapter just before calling
     * this. The hint shows when the list has no rows.
     */
    private void renderHint() {
        if (adapter.getCount() > 0) {
            llNoNotesPanel.setVisibility(View.GONE);
        } else {
            llNoNotesPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a square black-on-white QR bitmap of the content, or null if the writer rejects the
     * input. The side length comes from a dimension resource, in pixels.
     */
    private Bitmap encodeAsBitmap(String content) {
        // The same pixel size is asked for both width and height.
        int size = getResources().getDimensionPixelSize(R.dimen.phone_size_list_item_tracking_label_icon);
        BitMatrix result;
        try {
            Log.d(TAG, "encodeAsBitmap str=" + content + ", size=" + size);
            // No encoding hints are passed, so the writer's defaults apply.
            result = new MultiFormatWriter().encode(content,
                BarcodeFormat.QR_CODE, size, size, null);
        } catch (IllegalArgumentException ex) {
            // Unsupported format
            ex.printStackTrace();
            return null;
        } catch (WriterException ex) {
            ex.printStackTrace();
            return null;
        }
        // Dimensions are read back from the matrix instead of being taken as size.
        int w = result.getWidth();
        int h = result.getHeight();
        // Row-major layout: pixel (x, y) sits at y * w + x, e.g. with w = 100, point (5, 2) is
        // index 205. Set bits become opaque black, all others opaque white.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Stride is w because each row in the array is exactly one bitmap row.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;

    }
}
