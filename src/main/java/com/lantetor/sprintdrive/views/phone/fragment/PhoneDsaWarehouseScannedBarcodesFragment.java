/*
 * Shows the warehouse barcodes scanned so far in a list, lets the user type a barcode in by hand,
 * and offers each row an action to attach a photo or remove the barcode. Each change is written
 * both to the list handed in through setBarcodes and to the stored set in DsaWarehousePickupData.
 * The adapter then reloads with updateItems and redraws. setBarcodes must be given a mutable list
 * before any manual entry or removal, because both change that list in place. While the screen is
 * resumed, AppData's finishing-sprint flag stays set; onStop clears it.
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
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.dialogs.IWarehouseBarcodeActionCallback;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaWarehouseScannedBarcodesFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaAttachPhotoFragmentCallback;

import java.util.Arrays;
import java.util.List;

public class PhoneDsaWarehouseScannedBarcodesFragment extends BaseFragment implements IPhoneDsaAttachPhotoFragmentCallback {
    public static final String TAG = PhoneDsaWarehouseScannedBarcodesFragment.class.getSimpleName();

    /**
     * Built once in onCreate, so it outlives view re-creation; the item click and action callbacks
     * read rows from it by position.
     */
    private PhoneDsaWarehouseScannedBarcodesFragmentAdapter adapter;
    /**
     * Supplied by the caller and changed in place by manual entry and removal; it is not passed to
     * the adapter here, whose rows come from its own updateItems.
     */
    private List<String> barcodes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PhoneDsaWarehouseScannedBarcodesFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_warehouse_scanned, null);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button btnManual = (Button) v.findViewById(R.id.btnManual);
        btnManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptBarcodeInput();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showBarcodeActions(position);
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{btnBack, btnManual}, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer indicator and the finishing-sprint flag are switched off and on here and
        // switched back in onStop, so the two places must stay paired.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_scanned_barcodes)));

        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    /**
     * Called by the attach-photo screen opened in openAttachPhoto, which gets this fragment as its
     * callback, so the rows reload once a photo is stored.
     */
    @Override
    public void onSavedPhoto() {
        adapter.updateItems();
    }

    public void setBarcodes(List<String> barcodes) {
        this.barcodes = barcodes;
    }

    /**
     * The row index goes straight to the dialog, which hands a position back to the chosen action;
     * each action checks isAdded again because the dialog can outlive the fragment.
     */
    private void showBarcodeActions(int position) {
        if (!isAdded()) {
            return;
        }

        DsaDialogUtils.showWarehouseBarcodeActions(getActivity(), position, (String)adapter.getItem(position), new IWarehouseBarcodeActionCallback() {
            @Override
            public void onSelectAttachPhoto(int position) {
                if (!isAdded()) {
                    return;
                }
                String barcode = (String)adapter.getItem(position);
                openAttachPhoto(barcode);
            }

            @Override
            public void onSelectRemove(int position) {
                if (!isAdded()) {
                    return;
                }
                removeBarcodeFromPosition(position);
            }
        });
    }

    private void promptBarcodeInput() {
        if (!isAdded()) {
            return;
        }

        DialogUtils.showTextInputDialog(
                getActivity(),
                getString(R.string.dialog_title_enter_barcode),
                false,
                getString(R.string.button_all_caps_submit),
                getString(R.string.button_all_caps_cancel),
                new ITextInputDialogListener() {
                    @Override
                    public void onSubmit(String value) {
                        if ( !isAdded()) {
                            return;
                        }
                        // An empty entry is dropped without any message.
                        if (value.length() == 0) {
                            return;
                        }

                        // The stored list and the in-memory list are deduplicated separately, so
                        // entering a barcode that is already present adds nothing to either; a
                        // second "A1" leaves both unchanged.
                        List<String> scannedLabels = DsaWarehousePickupData.getScannedBarcodes(getContext());
                        if (!scannedLabels.contains(value)) {
                            DsaWarehousePickupData.addToScannedBarcodes(getContext(), value);
                        }
                        if (!barcodes.contains(value)) {
                            barcodes.add(value);
                        }

                        adapter.updateItems();

                        // The redraw is posted to the UI thread after updateItems has reloaded the
                        // adapter's data.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                }
        );
    }

    /**
     * The barcode is read by row before anything changes, because the position stops matching once
     * the data reloads; removeAll drops every copy from the in-memory list, and then the stored
     * copy is removed too.
     */
    private void removeBarcodeFromPosition(int position) {
        String barcode = (String)adapter.getItem(position);
        barcodes.removeAll(Arrays.asList(barcode));

        DsaWarehousePickupData.removeFromScannedBarcodes(getContext(), barcode);

        adapter.updateItems();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The new screen gets this fragment as its callback, so onSavedPhoto fires here, and it
     * receives the barcode of the tapped row.
     */
    private void openAttachPhoto(String barcode) {
        if (!isAdded()) {
            return;
        }

        PhoneDsaWarehouseAttachPhotoFragment fragment = new PhoneDsaWarehouseAttachPhotoFragment();
        fragment.setCallback(this);
        fragment.setBarcode(barcode);

        ((BaseSprintDriveActivity)getActivity()).openFragment(fragment,
                R.id.mainContent, PhoneDsaWarehouseAttachPhotoFragment.TAG, true, TAG);
    }
}
