/*
 * Shows a list of transfer-package barcodes and lets the user go back, type a barcode in by hand,
 * or tap a row to toggle its scanned mark or remove it. The barcode list comes in through
 * setBarcodes, and the same list object is passed to the adapter in onCreate. Each edit updates
 * the stored scanned set in DsaTransferPackagesData, hands the list back to the adapter and
 * redraws it on the UI thread. While the screen is resumed, AppData is flagged as finishing a
 * sprint and the drawer toggle is hidden; onStop undoes both.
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
import com.lantetor.sprintdrive.models.DsaTransferPackagesData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.dialogs.ITransferPackagesActionCallback;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaTransferPackagesDetailsFragmentAdapter;

import java.util.Arrays;
import java.util.List;

public class PhoneDsaTransferPackagesDetailsFragment extends BaseFragment
{
    public static final String TAG = PhoneDsaTransferPackagesDetailsFragment.class.getSimpleName();

    /**
     * Built once in onCreate and shared by the click handlers and dialog callbacks below.
     */
    private PhoneDsaTransferPackagesDetailsFragmentAdapter adapter;
    /**
     * Must be non-null and mutable before any edit: the manual-entry and remove callbacks call add
     * and removeAll on it directly.
     */
    private List<String> barcodes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The field is read here, so setBarcodes has to run before onCreate for the adapter to
        // start with the list.
        adapter = new PhoneDsaTransferPackagesDetailsFragmentAdapter(getContext(), barcodes);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // Inflated without a parent, so the view is not attached here; the fragment framework adds
        // the returned view itself.
        View v = inflater.inflate(R.layout.fragment_phone_dsa_finish_scanned, null);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Goes back the same way as the system back key.
                getActivity().onBackPressed();
            }
        });

        Button btnManual = (Button) v.findViewById(R.id.btnManual);
        btnManual.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                promptBarcodeInput();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // The tapped position goes to the action dialog, which passes it back to the
                // callbacks in showActions.
                showActions(position);
            }
        });

        // Only the two buttons get a custom typeface, and they go in the second of the three view
        // groups.
        FontUtils.setTypeFaceForViews(
                new TextView[]{},
                new TextView[]{btnBack, btnManual},
                new TextView[]{}
        );

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Hidden here and shown again in onStop, so the indicator is off only while this screen is
        // in front.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_scanned_barcodes)));

        // Set on every resume because onStop clears it, so the flag matches whether this screen is
        // showing.
        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStop()
    {
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    /**
     * Call before the fragment is created; see the note in onCreate.
     */
    public void setBarcodes(List<String> barcodes)
    {
        this.barcodes = barcodes;
    }

    private void promptBarcodeInput()
    {
        // Without an activity, getActivity and getString cannot back the dialog, so nothing is
        // shown.
        if (!isAdded())
        {
            return;
        }

        DialogUtils.showTextInputDialog(
                getActivity(),
                getString(R.string.dialog_title_enter_barcode),
                false,
                getString(R.string.button_all_caps_submit),
                getString(R.string.button_all_caps_cancel),
                new ITextInputDialogListener()
                {
                    @Override
                    public void onSubmit(String value)
                    {
                        // The dialog can return after the fragment is detached, when getContext
                        // and getActivity would give null.
                        if (!isAdded())
                        {
                            return;
                        }
                        // Empty input is ignored, but whitespace-only input is accepted as a
                        // barcode.
                        if (value.length() == 0) return;
                        List<String> scannedLabels = DsaTransferPackagesData.getScannedBarcodes(getContext());
                        // Both checks keep duplicates out. For example, typing a barcode that is
                        // already listed but unscanned marks it scanned without adding a second
                        // row.
                        if (!scannedLabels.contains(value))
                        {
                            DsaTransferPackagesData.addToScannedBarcodes(getContext(), value);
                        }
                        if (!barcodes.contains(value))
                        {
                            barcodes.add(value);
                        }
                        // The list is handed back and then the view is redrawn on the UI thread,
                        // so the change appears right away.
                        adapter.updateItems(barcodes);
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onCancel()
                    {
                    }
                }
        );
    }

    private void showActions(int position)
    {
        if (!isAdded())
        {
            return;
        }

        DsaDialogUtils.showTransferPackagesBarcodeActions(
                getActivity(),
                position,
                (String)adapter.getItem(position),
                new ITransferPackagesActionCallback()
                {
                    @Override
                    public void onSelectMark(int position)
                    {
                        if (!isAdded())
                        {
                            return;
                        }

                        // Toggles the mark: a scanned barcode leaves the stored scanned set, and
                        // an unscanned one joins it.
                        boolean isScanned = adapter.isScanned(position);
                        String barcode = (String) adapter.getItem(position);

                        Log.d(TAG, "onSelectMark"
                                + " isScanned=" + isScanned
                                + ", barcode=" + barcode);

                        if (isScanned)
                        {
                            DsaTransferPackagesData.removeFromScannedBarcodes(getContext(), barcode);
                        }
                        else
                        {
                            DsaTransferPackagesData.addToScannedBarcodes(getContext(), barcode);
                        }
                        // The list itself is unchanged; only the stored scanned set differs, and
                        // the adapter is refreshed to show it.
                        adapter.updateItems(barcodes);
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onSelectRemove(int position)
                    {
                        if (!isAdded())
                        {
                            return;
                        }

                        // The barcode is read from the adapter before the list changes, so the
                        // position still points at the tapped row.
                        String barcode = (String) adapter.getItem(position);
                        // Wrapping the single barcode in a list lets removeAll drop every equal
                        // entry, not just the first one.
                        barcodes.removeAll(Arrays.asList(barcode));
                        // Also drops the barcode from the stored scanned set, so a removed row
                        // leaves no scanned mark behind.
                        DsaTransferPackagesData.removeFromScannedBarcodes(getContext(), barcode);
                        adapter.updateItems(barcodes);
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
        );
    }
}
