/*
 * Shows the list of barcodes for a sprint being finished. Each barcode can be marked or unmarked
 * as scanned, removed, given a photo, or typed in by hand. The list comes from setBarcodes and is
 * handed to the adapter in onCreate. Each later edit changes that same list object and passes it
 * back to the adapter before a redraw. The scanned marks are stored apart from the list through
 * DsaFedExFinishSprintData, keyed by barcode text, so a barcode can be listed without being
 * marked. AppData's finishing-sprint flag is set on resume and cleared on stop.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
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
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IBarcodeActionCallbacks;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaFinishScannedLabelsFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaAttachPhotoFragmentCallback;

import java.util.Arrays;
import java.util.List;

public class PhoneDsaFinishScannedLabelsFragment extends BaseFragment implements IPhoneDsaAttachPhotoFragmentCallback {
    public static final String TAG =
            PhoneDsaFinishScannedLabelsFragment.class.getSimpleName();

    /**
     * Created once in onCreate and kept while the view is destroyed and rebuilt. Every change goes
     * through updateItems followed by notifyDataSetChanged.
     */
    private PhoneDsaFinishScannedLabelsFragmentAdapter adapter;
    /**
     * Held by reference from setBarcodes, so manual additions and removals here also change the
     * caller's list object.
     */
    private List<String> barcodes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The barcodes field is read here, so setBarcodes must run before onCreate or the adapter
        // receives null.
        adapter = new PhoneDsaFinishScannedLabelsFragmentAdapter(getContext(), barcodes);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        final View v = inflater.inflate(R.layout.fragment_phone_dsa_finish_scanned, null);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        Button btnManual = (Button) v.findViewById(R.id.btnManual);
        btnManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptBarcodeInput();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // The dialog gets the tapped position and its barcode text. Each callback reads
                // the barcode again from the adapter at the position it is given.
                DsaDialogUtils.showBarcodeActions(getActivity(), position,
                        (String) adapter.getItem(position),
                        new IBarcodeActionCallbacks() {
                            @Override
                            public void onSelectMark(final int position) {
                                // The dialog can still answer after the fragment has been
                                // detached, when getContext and getActivity would be null, so the
                                // callback stops here.
                                if (!isAdded()) {
                                    return;
                                }

                                boolean isScanned = adapter.isScanned(position);
                                String barcode = (String) adapter.getItem(position);
                                Log.d(TAG, "onSelectMark isScanned=" + isScanned
                                        + ", barcode=" + barcode);

                                // Flips only the stored mark and leaves the list unchanged. For
                                // example, an unmarked "A" is added to the scanned labels, and
                                // choosing mark again removes it.
                                if (isScanned) {
                                    DsaFedExFinishSprintData.removeFromScannedLabels(getContext(),
                                            barcode);
                                } else {
                                    DsaFedExFinishSprintData.addToScannedLabels(getContext(),
                                            barcode);
                                }

                                // Same two steps as after every change in this fragment: refresh
                                // the adapter's items, then post notifyDataSetChanged to the UI
                                // thread.
                                adapter.updateItems(barcodes);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onSelectAttachPhoto(int position) {
                                String barcode = (String) adapter.getItem(position);
                                openAttachPhoto(barcode);
                            }

                            @Override
                            public void onSelectRemove(final int position) {
                                if (!isAdded()) {
                                    return;
                                }

                                String barcode = (String) adapter.getItem(position);
                                // removeAll with a one-element list drops every copy of the
                                // barcode, not just the first. The stored scanned mark is then
                                // removed as well, so nothing is left behind for this code.
                                barcodes.removeAll(Arrays.asList(barcode));
                                DsaFedExFinishSprintData.removeFromScannedLabels(getContext(),
                                        barcode);

                                adapter.updateItems(barcodes);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
            }
        });

        // The three arrays group views by typeface. Only the second group is filled, with the two
        // buttons.
        FontUtils.setTypeFaceForViews(new TextView[]{
        }, new TextView[]{
                btnBack,
                btnManual
        }, new TextView[]{
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Hides the drawer toggle indicator and sets the title on every resume. onStop restores
        // the indicator, so the pair is onResume and onStop, not onPause.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(
                getString(R.string.label_fragment_title_scanned_barcodes)));

        // Stays true while this screen is between onResume and onStop.
        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStop() {
        // Reverses both settings made in onResume before the superclass stop runs.
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    /**
     * Called by the attach-photo fragment after it saves a photo. It hands the list to the adapter
     * again but does not call notifyDataSetChanged here.
     */
    @Override
    public void onSavedPhoto() {
        adapter.updateItems(barcodes);
    }

    /**
     * Must be called before the fragment is created. The reference is stored as is, without a
     * copy.
     */
    public void setBarcodes(List<String> barcodes) {
        this.barcodes = barcodes;
    }

    private void openAttachPhoto(String barcode) {
        if (!isAdded()) {
            return;
        }

        final PhoneDsaAttachPhotoFragment fragment =
                new PhoneDsaAttachPhotoFragment();
        // Registers this fragment as the callback so that onSavedPhoto runs when a photo for this
        // barcode is saved.
        fragment.setCallback(this);
        fragment.setBarcode(barcode);
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment,
                R.id.mainContent, PhoneDsaAttachPhotoFragment.TAG, true, TAG);
    }

    private void promptBarcodeInput() {
        if (!isAdded()) {
            return;
        }

        DialogUtils.showTextInputDialog(getActivity(),
                getString(R.string.dialog_title_enter_barcode),
                false,
                getString(R.string.button_all_caps_submit),
                getString(R.string.button_all_caps_cancel),
                new ITextInputDialogListener() {
                    @Override
                    public void onSubmit(String value) {
                        if (!isAdded()) {
                            return;
                        }

                        // An empty submission is ignored. The text is not trimmed, so input made
                        // only of spaces still goes through.
                        if (value.length() == 0) {
                            return;
                        }

                        // A manual entry always ends up stored as scanned and listed. Each
                        // contains check avoids a duplicate. For example, entering "A" when it is
                        // already stored and listed changes nothing, but the list is still
                        // refreshed.
                        List<String> scannedLabels =
                                DsaFedExFinishSprintData.getScannedLabels(getContext());
                        if (!scannedLabels.contains(value)) {
                            DsaFedExFinishSprintData.addToScannedLabels(getContext(),
                                    value);
                        }

                        if (!barcodes.contains(value)) {
                            barcodes.add(value);
                        }

                        adapter.updateItems(barcodes);
                        // The redraw is posted to the UI thread, as in the other callbacks, after
                        // the adapter has been given the updated list.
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
                });
    }
}
