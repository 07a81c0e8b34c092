/*
 * Shows the summary step of a warehouse pickup: a photo grid of scanned barcodes, a count per
 * client and a button that finishes or continues the pickup. The caller hands in the barcode list
 * and the root adapter through the setters before the fragment is created, since onCreate builds
 * the grid adapter from that list. Done either opens the signature screen or asks for a name and
 * sends the pickups to dispatch. dispatchCb then picks up the returned packages, stores the
 * assigned ones, and either starts a vehicle load list assignment that reports to assignLoadSyncCb
 * or clears the stored pickup data and leaves the screen.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AssignLoadListResponse;
import com.lantetor.sprintdrive.api.DispatchFedExPackagesResponse;
import com.lantetor.sprintdrive.api.syncmanagers.AssignLoadSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IAssignLoadSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaWarehouseFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaWarehousePickupSummaryFragmentAdapter;

import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDsaWarehousePickupSummaryFragment extends BaseFragment {
    /**
     * Used both as the tag of this fragment and as the back stack name when child screens are
     * opened from here.
     */
    public static final String TAG = PhoneDsaWarehousePickupSummaryFragment.class.getSimpleName();

    private TextView tvFedExBarcodes;
    private TextView tvFedExBarcodesValue;
    private TextView tvDHLBarcodes;
    private TextView tvDHLBarcodesValue;
    private TextView tvBergenBarcodes;
    private TextView tvBergenBarcodesValue;
    private TextView tvOtherBarcodes;
    private TextView tvOtherBarcodesValue;
    private LinearLayout llNoAttachmentsPanel;
    private LinearLayout llFedExBarcodes;
    private LinearLayout llDHLBarcodes;
    private LinearLayout llBergenBarcodes;
    private Button btnDone;

    /**
     * Refreshed through updateData each time the stored pickup data is cleared; it may be null, so
     * every use checks it first.
     */
    private PhoneDsaWarehouseFragmentAdapter rootAdapter;
    private PhoneDsaWarehousePickupSummaryFragmentAdapter adapter;
    /**
     * Supplied by setBarcodes and passed to the grid adapter in onCreate and again on every
     * resume; a successful dispatch empties it in place.
     */
    private List<String> barcodes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment instance from whatever list setBarcodes has given by now;
        // renderHint feeds the list in again on each resume, so the grid follows later changes to
        // it.
        adapter = new PhoneDsaWarehousePickupSummaryFragmentAdapter(getContext(), barcodes);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating without a parent means the root view's layout parameters from XML are not
        // resolved against container.
        View v = inflater.inflate(R.layout.fragment_phone_dsa_warehouse_summary, null);

        tvFedExBarcodes = (TextView)v.findViewById(R.id.tvFedExBarcodes);
        tvFedExBarcodesValue = (TextView)v.findViewById(R.id.tvFedExBarcodesValue);
        tvDHLBarcodes = (TextView)v.findViewById(R.id.tvDHLBarcodes);
        tvDHLBarcodesValue = (TextView)v.findViewById(R.id.tvDHLBarcodesValue);
        tvBergenBarcodes = (TextView)v.findViewById(R.id.tvBergenBarcodes);
        tvBergenBarcodesValue = (TextView)v.findViewById(R.id.tvBergenBarcodesValue);
        tvOtherBarcodes = (TextView)v.findViewById(R.id.tvOtherBarcodes);
        tvOtherBarcodesValue = (TextView)v.findViewById(R.id.tvOtherBarcodesValue);
        llNoAttachmentsPanel = (LinearLayout)v.findViewById(R.id.llNoAttachmentsPanel);
        TextView tvAttachmentsTitle = (TextView)v.findViewById(R.id.tvAttachmentsTitle);
        TextView tvHintNoAttachments = (TextView)v.findViewById(R.id.tvHintNoAttachments);
        TextView tvScannedBarcodesLabel = (TextView)v.findViewById(R.id.tvScannedBarcodesLabel);

        llFedExBarcodes = (LinearLayout)v.findViewById(R.id.llFedExBarcodes);
        llFedExBarcodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressFedExBarcodes();
            }
        });

        llDHLBarcodes = (LinearLayout)v.findViewById(R.id.llDHLBarcodes);
        llDHLBarcodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressDHLBarcodes();
            }
        });

        llBergenBarcodes = (LinearLayout)v.findViewById(R.id.llBergenBarcodes);
        llBergenBarcodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressBergenBarcodes();
            }
        });

        // Each grid cell stands for one barcode attachment, and tapping one opens it in the photo
        // review screen.
        GridView gvPhotoCollection = (GridView)v.findViewById(R.id.gvPhotoCollection);
        gvPhotoCollection.setAdapter(adapter);
        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap can still be delivered after the fragment is detached, when getActivity
                // would be null, so it is ignored then.
                if (! isAdded()) {
                    return;
                }

                // getAttachment can give null for a position, and such taps do nothing.
                PhoneDsaWarehousePickupSummaryFragmentAdapter.BarcodeAttachment attachment = adapter.getAttachment(position);
                if (attachment != null) {
                    openAttachment(attachment);
                }
            }
        });

        btnDone = (Button)v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressDone();
            }
        });

        // Labels go in the first group and the counts plus the button in the second, so the two
        // kinds get different typefaces; the third group is passed empty.
        FontUtils.setTypeFaceForViews(
            new TextView[] {
                    tvAttachmentsTitle,
                    tvHintNoAttachments,
                    tvScannedBarcodesLabel,
                    tvFedExBarcodes,
                    tvDHLBarcodes,
                    tvBergenBarcodes,
                    tvOtherBarcodes
            },
            new TextView[] {
                    tvFedExBarcodesValue,
                    tvDHLBarcodesValue,
                    tvBergenBarcodesValue,
                    tvOtherBarcodesValue,
                    btnDone
            },
            new TextView[] {
            }
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer indicator is off for as long as this screen is visible and onStop turns it
        // back on, so the two calls must stay paired.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_pickup_summary)));

        // The finishing flag stays true from each resume until onStop sets it back to false.
        AppData.getInstance().setFinishingSprint(true);

        // Render
        renderHint();
        // Rendering on every resume, not once in onCreateView, refreshes the grid, counts and
        // button text on return from the review or signature screens pushed on top of this one.
        renderBarcodeCount();
        renderNextButton();
    }

    @Override
    public void onStop() {
        // Undoes the indicator and finishing flag changes made in onResume, before the superclass
        // stops the fragment.
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    public void setRootAdapter(PhoneDsaWarehouseFragmentAdapter rootAdapter) {
        this.rootAdapter = rootAdapter;
    }

    /**
     * Only the reference is kept, so the clear done after a successful dispatch also empties the
     * caller's list.
     */
    public void setBarcodes(List<String> barcodes) {
        this.barcodes = barcodes;
    }

    private void renderHint() {
        if (! isAdded()) {
            return;
        }

        // With an empty list the adapter reports no items and the hint panel shows; with, say,
        // three barcodes it reports items and the panel is hidden.
        adapter.update(barcodes);
        if (adapter.getCount() > 0) {
            llNoAttachmentsPanel.setVisibility(View.GONE);
        }
        else {
            llNoAttachmentsPanel.setVisibility(View.VISIBLE);
        }
    }

    private void renderBarcodeCount() {
        if (! isAdded()) {
            return;
        }

        // The counts come from the stored pickup data through the context, not from the barcodes
        // field; barcodes not matched to a named client appear in the Other row.
        DsaWarehousePickupData.DsaWarehousePickupCount count = DsaWarehousePickupData.getBarcodeCountForEachClient(getContext());
        tvFedExBarcodesValue.setText(Integer.toString(count.fedex));
        tvDHLBarcodesValue.setText(Integer.toString(count.dhl));
        tvBergenBarcodesValue.setText(Integer.toString(count.bergen));
        tvOtherBarcodesValue.setText(Integer.toString(count.unknown));
    }

    private void renderNextButton() {
        if (! isAdded()) {
            return;
        }

        // Update button layout based on barcode data
        if (PackageDataUtil.hasBarcodeForBergen(barcodes)) {
            // Barcodes for bergen continue to the signature screen
            btnDone.setText(R.string.button_all_caps_next);
        }
        else {
            // Without barcodes for bergen the pickup is submitted directly
            btnDone.setText(R.string.button_all_caps_submit);
        }
    }

    private void onPressFedExBarcodes() {

    }

    private void onPressDHLBarcodes() {

    }

    private void onPressBergenBarcodes() {

    }

    /**
     * The review screen is pushed onto the back stack under this TAG, so going back returns here
     * and onResume renders again.
     */
    private void openAttachment(PhoneDsaWarehousePickupSummaryFragmentAdapter.BarcodeAttachment attachment) {
        if (! isAdded()) {
            return;
        }

        PhoneDsaWarehousePhotoReviewFragment fragment = new PhoneDsaWarehousePhotoReviewFragment();
        fragment.setAttachment(attachment);
        ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaWarehousePhotoReviewFragment.TAG, true, TAG);
    }

    /**
     * Handles the dispatch reply: a SUCCESS result (compared without case) moves on to pickup, any
     * other result shows the server's error_message, and a missing response, body or result ends
     * in the default error toast.
     */
    private Callback<DispatchFedExPackagesResponse> dispatchCb = new Callback<DispatchFedExPackagesResponse>() {
        @Override
        public void onResponse(Call<DispatchFedExPackagesResponse> call, Response<DispatchFedExPackagesResponse> response) {
            if (! isAdded()) {
                return;
            }

            if (response != null) {
                DispatchFedExPackagesResponse body = response.body();

                if (body != null) {
                    String result = body.result;

                    if (result != null) {
                        if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                            // Clear barcode list
                            barcodes.clear();

                            // When the reply carries no package list, pickup and load list
                            // assignment are skipped and the code jumps straight to clearing data
                            // and the back stack.
                            List<DispatchFedExPackagesItem> packages = body.packages;
                            if (packages != null) {
                                // Pick up the returned packages and remember the assigned ones
                                DsaWarehousePickupData.pickupAllPackages(getContext(), body.packages, new DsaWarehousePickupData.IPickupPackagesCallback() {
                                    @Override
                                    public void onFinishedPickup(List<DispatchFedExPackagesItem> packages) {
                                        // Remember these packages
                                        List<DispatchFedExPackagesItem> assigned = DsaWarehousePickupData.filterAssigned(packages);
                                        DsaWarehousePickupData.saveAssigned(getContext(), assigned);

                                        // Assign the first vehicle load list found
                                        for (DispatchFedExPackagesItem pack : packages) {
                                            // Exclude packages without attached vehicle load list
                                            if (pack.vehicle_load_list_id == null || pack.vehicle_load_list_id.length() <= 0) {
                                                continue;
                                            }
                                            // If there's already an existing assign vehicle load list
                                            // let's skip assigning this package
                                            if (AppStateUtils.getVehicle_load_list_id(getContext()) != null && AppStateUtils.getVehicle_load_list_id(getContext()).longValue() != 0L) {
                                                continue;
                                            }
                                            // Returning here leaves clearing, the progress and
                                            // navigation to assignLoadSyncCb, so the steps below
                                            // run only when nothing was assigned.
                                            assignLoadList(pack.vehicle_load_list_id);
                                            return;
                                        }

                                        // No load list to assign: the stored pickup data is
                                        // dropped, the root list refreshed and nextScreen decides
                                        // between the assigned packages menu and the root screen.
                                        DsaWarehousePickupData.clearAllPickupData(getContext());
                                        if (rootAdapter != null) {
                                            rootAdapter.updateData();
                                        }
                                        hideProgress();

                                        // Simply let's stop here and go to the next screen
                                        nextScreen();
                                    }
                                });
                                return;
                            }

                            // Reached only when packages is null; unlike the pickup path this
                            // never goes through nextScreen and so never opens the assigned
                            // packages menu.
                            DsaWarehousePickupData.clearAllPickupData(getContext());
                            if (rootAdapter != null) {
                                rootAdapter.updateData();
                            }
                            hideProgress();

                            // Clear all views
                            if (isAdded()) {
                                ((BaseSprintDriveActivity)getActivity()).hideKeyboard();
                                ((PhoneMainActivity)getActivity()).clearBackStack();
                            }
                        }
                        else {
                            hideProgress();
                            showToast(body.error_message);
                        }
                        return;
                    }
                }
            }

            // Reached when the response, its body or its result is null.
            hideProgress();
            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
            if (! isAdded()) {
                return;
            }

            hideProgress();

            // UnknownHostException means the host name could not be resolved, so a connection
            // message is shown instead of the generic one.
            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            }
            else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };

    private Callback<AssignLoadListResponse> assignLoadListCb = new Callback<AssignLoadListResponse>() {
        @Override
        public void onResponse(Call<AssignLoadListResponse> call, Response<AssignLoadListResponse> response) {
            if (! isAdded()) {
                return;
            }

            DsaWarehousePickupData.clearAllPickupData(getContext());
            if (rootAdapter != null) {
                rootAdapter.updateData();
            }
            hideProgress();

            if (isAdded()) {
                ((BaseSprintDriveActivity)getActivity()).hideKeyboard();
                ((PhoneMainActivity)getActivity()).clearBackStack();
            }
        }

        @Override
        public void onFailure(Call<AssignLoadListResponse> call, Throwable t) {
            if (! isAdded()) {
                return;
            }

            hideProgress();

            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            }
            else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Checks run in order: a vehicle must be checked out in AppData, then at least one barcode
     * must be present, and only then does the PackageDataUtil check choose the next step.
     */
    private void onPressDone() {
        if (! isAdded()) {
            return;
        }

        AppData appData = AppData.getInstance();
        Long vehicle_id = appData.getVehicle_id();

        if (vehicle_id != null) {
            if (barcodes.size() > 0) {
                if (PackageDataUtil.hasBarcodeForBergen(barcodes)) {
                    // Barcodes for bergen go on to the signature screen
                    PhoneDsaWarehouseSignatureFragment fragment = new PhoneDsaWarehouseSignatureFragment();
                    // The signature screen gets the root adapter so it can refresh the root list
                    // when it finishes.
                    fragment.setRootAdapter(rootAdapter);
                    ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaWarehouseSignatureFragment.TAG, true, TAG);
                }
                else {
                    // No barcodes for bergen: ask the driver for a name and dispatch
                    DialogUtils.showTextInputDialog(getActivity(), getString(R.string.hint_express_pickup), false, getString(R.string.button_all_caps_done), getString(R.string.button_all_caps_cancel), new ITextInputDialogListener() {
                        @Override
                        public void onSubmit(String value) {
                            // A null value counts as empty; only the length is checked, so a name
                            // made of a single space is accepted.
                            String name = value == null ? "" : value;
                            if (name.length() == 0) {
                                showToast(getString(R.string.error_message_enter_name));
                            }
                            else {
                                // The name is stored before the pickups are sent; dispatchCb or
                                // assignLoadSyncCb later hide this progress.
                                showProgress(getString(R.string.label_loader_dispatch_packages), 3 * 60 * 1000);
                                DsaWarehousePickupData.saveSignatureName(getContext(), name);
                                DsaWarehousePickupData.sendPickupsToDispatch(getContext(), dispatchCb);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                }
            }
            else {
                showToast(getString(R.string.error_message_dispatch_empty));
            }
        }
        else {
            showToast(getString(R.string.error_message_checkout_vehicle));
        }
    }

    /**
     * Receives the result of the load list assignment started in assignLoadList; showMessage
     * ignores its messages.
     */
    private IAssignLoadSyncManagerCallback assignLoadSyncCb = new IAssignLoadSyncManagerCallback() {
        @Override
        public void showMessage(String message) {
        }

        @Override
        public void onAssignLoadFinished() {
            if (! isAdded()) {
                return;
            }

            // The warehouse pickup data is no longer needed
            DsaWarehousePickupData.clearAllPickupData(getContext());
            // runOnUiThread posts the adapter refresh, progress and navigation to the main thread,
            // whichever thread the sync manager calls back on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rootAdapter != null) {
                        rootAdapter.updateData();
                    }
                    hideProgress();

                    // Simply let's stop here and go to the next screen
                    nextScreen();
                }
            });
        }

        @Override
        public void onAssignLoadFailed(String error_message) {
            if (! isAdded()) {
                return;
            }

            // On failure the stored pickup data is not cleared and the screen stays open, with the
            // manager's error message shown.
            hideProgress();

            showToast(error_message);
        }
    };

    /**
     * A new manager is made for each call, and its outcome arrives at assignLoadSyncCb, not at any
     * return value here.
     */
    private void assignLoadList(String vehicle_load_list_id) {
        // Send the vehicle assign load list
        AssignLoadSyncManager assignLoadSyncManager = new AssignLoadSyncManager(getContext(), vehicle_load_list_id, assignLoadSyncCb);
        assignLoadSyncManager.start();
    }

    private void openAssignedPacksMenu() {
        // replaceTopFragment is used instead of openFragment, which the other screens here are
        // pushed with.
        PhoneDsaWarehouseAssignedFragment fragment = new PhoneDsaWarehouseAssignedFragment();
        ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneDsaWarehouseAssignedFragment.TAG);
    }

    private void nextScreen() {
        if (! isAdded()) {
            return;
        }

        // The assigned list read here is the one saved in onFinishedPickup, so a non-empty result
        // sends the driver to the assigned packages menu instead of back to the root screen.
        List<DispatchFedExPackagesItem> assignedPacks = DsaWarehousePickupData.getAssigned(getContext());
        if (assignedPacks != null && assignedPacks.size() > 0) {
            // Show the assigned packages
            openAssignedPacksMenu();
            return;
        }

        // If there's no packages assigned
        // then simply let's stop here and go to the next screen
        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                ((BaseSprintDriveActivity)getActivity()).hideKeyboard();
                ((PhoneMainActivity)getActivity()).clearBackStack();
            }
        });
    }

}
