/*
 * Shows the finish-sprint summary: a grid of photo attachments rebuilt from the barcodes passed in
 * through setBarcodes, plus three return counters read from DsaFedExFinishSprintData. The adapter
 * gets the barcodes list in onCreate, and renderHint hands it the current list again on every
 * resume, so a list set later still appears once the screen resumes. onResume also refreshes the
 * counters and sets the AppData finishing flag, and onStop clears it. Tapping a return row or an
 * attachment pushes another fragment under this TAG. Done either opens the signature screen, or
 * asks for a recipient name, processes the data, refreshes the sprint list and clears the back
 * stack.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaFinishSprintSummaryFragmentAdapter;

import java.util.List;

/**
 * Displays the summary scanning options actions.
 * The goal is to display the calculated summary information and allow the user to submit once they are happy with the information.
 * This is where the user will be able to scan Bergen labels.
 */
public class PhoneDsaFinishSprintSummaryFragment extends BaseFragment
{
    /**
     * Serves as the log tag and as the back-stack name passed to openFragment when this screen
     * pushes a child screen.
     */
    public final static String TAG = PhoneDsaFinishSprintSummaryFragment.class.getSimpleName();

    //region Private variables
    private LinearLayout llNoAttachmentsPanel;

    private TextView tvFedExReturns;
    private TextView tvFedExReturnsValue;
    private TextView tvDHLReturns;
    private TextView tvDHLReturnsValue;
    private TextView tvBergenReturns;
    private TextView tvBergenReturnsValue;

    /**
     * These rows are the tap targets wired in onCreateView; each one opens the scanning screen for
     * its kind of return.
     */
    private LinearLayout llFedExReturns;
    private LinearLayout llDHLReturns;
    private LinearLayout llBergenReturns;

    /**
     * Created once in onCreate and refilled by renderHint; its item count decides whether the
     * no-attachments panel is shown.
     */
    private PhoneDsaFinishSprintSummaryFragmentAdapter adapter;
    // endregion

    //region Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Gets whatever barcodes list has been set so far; renderHint passes the current list
        // again on each resume.
        adapter = new PhoneDsaFinishSprintSummaryFragmentAdapter(getContext(), barcodes);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_finish_summary, null);
        tvFedExReturns = (TextView) v.findViewById(R.id.tvFedExReturns);
        tvFedExReturnsValue = (TextView) v.findViewById(R.id.tvFedExReturnsValue);
        tvDHLReturns = (TextView) v.findViewById(R.id.tvDHLReturns);
        tvDHLReturnsValue = (TextView) v.findViewById(R.id.tvDHLReturnsValue);
        tvBergenReturns = (TextView) v.findViewById(R.id.tvBergenReturns);
        tvBergenReturnsValue = (TextView) v.findViewById(R.id.tvBergenReturnsValue);

        llNoAttachmentsPanel = (LinearLayout) v.findViewById(R.id.llNoAttachmentsPanel);

        TextView tvAttachmentsTitle = (TextView) v.findViewById(R.id.tvAttachmentsTitle);
        TextView tvHintNoAttachments = (TextView) v.findViewById(R.id.tvHintNoAttachments);
        TextView tvReturnsLabel = (TextView) v.findViewById(R.id.tvReturnsLabel);

        llFedExReturns = (LinearLayout) v.findViewById(R.id.llFedExReturns);
        llFedExReturns.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onPressFedExReturn();
            }
        });
        llDHLReturns = (LinearLayout) v.findViewById(R.id.llDHLReturns);
        llDHLReturns.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onPressDHLReturn();
            }
        });
        llBergenReturns = (LinearLayout) v.findViewById(R.id.llBergenReturns);
        llBergenReturns.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onPressBergenReturn();
            }
        });

        GridView gvPhotoCollection = (GridView) v.findViewById(R.id.gvPhotoCollection);
        gvPhotoCollection.setAdapter(adapter);
        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // The click can arrive after the fragment is detached, so nothing opens then; a
                // null attachment for the position is also ignored.
                if(!isAdded())
                {
                    return;
                }

                PhoneDsaFinishSprintSummaryFragmentAdapter.BarcodeAttachment attachment = adapter.getAttachment(position);
                if(attachment != null)
                {
                    openAttachment(attachment);
                }
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onPressDone();
            }
        });

        // The labels, the value fields with the button, and an empty third group go to FontUtils
        // as separate arrays; which typeface each group gets is decided inside FontUtils.
        FontUtils.setTypeFaceForViews(new TextView[]{tvAttachmentsTitle, tvHintNoAttachments, tvReturnsLabel, tvFedExReturns, tvDHLReturns, tvBergenReturns},
                new TextView[]{tvFedExReturnsValue, tvDHLReturnsValue, tvBergenReturnsValue, btnDone}, new TextView[]{});
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The drawer toggle stays hidden while this screen is shown, and onStop turns it back on.
        setActionBarDrawerToggleIndicatorEnabled(false);

        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_delivery_summary)));

        // The flag is set on every resume and cleared in onStop. Pushing a child screen stops this
        // fragment and clears the flag, and coming back sets it again.
        AppData.getInstance().setFinishingSprint(true);

        // Both are redrawn on each resume, so counts changed in the return-scanning screens show
        // up after navigating back.
        renderHint();
        renderReturns();
    }

    @Override
    public void onStop()
    {
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    // endregion

    //region Variables
    /**
     * The barcodes serve to lookup data for each barcode.
     * The only data we need here is to re-construct photo meta data.
     */
    private List<String> barcodes;
    /**
     * Only the caller's list reference is kept. Both the adapter refresh and the Bergen check in
     * onPressDone read it later.
     */
    public void setBarcodes(List<String> barcodes)
    {
        this.barcodes = barcodes;
    }
    // endregion

    //region UI logic
    private void onPressDone()
    {
        if(!isAdded())
        {
            return;
        }

        // Check the number of scanned labels rather than the number of delivered stops.
        final int total_attachments = DsaFedExFinishSprintData.getScannedLabels(getContext()).size();
        // Submission is refused only when all four numbers are zero or below. For example, 0
        // scanned labels, 0 FedEx, 0 DHL and 2 Bergen returns goes on to the next step.
        if(total_attachments <= 0 && DsaFedExFinishSprintData.getTotalFedExReturns(getContext()) <= 0 && DsaFedExFinishSprintData.getTotalDHLReturns(getContext()) <= 0
                && DsaFedExFinishSprintData.getTotalBergenReturns(getContext()) <= 0)
        {
            // There is nothing to submit.
            showToast(getString(R.string.error_message_nothing_to_submit));
            return;
        }

        // If there are Bergen labels on the route or the user scanned Bergen labels, proceed with the signature.
        if(PackageDataUtil.hasBarcodeForBergen(barcodes) || DsaFedExFinishSprintData.getTotalBergenReturns(getContext()) > 0)
        {
            PhoneDsaFinishSprintSignatureFragment fragment = new PhoneDsaFinishSprintSignatureFragment();
            BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
            activity.openFragment(fragment, R.id.mainContent, PhoneDsaFinishSprintSignatureFragment.TAG, true, TAG);
        }
        else
        {
            // Ask for the Signature name.
            DialogUtils.showTextInputDialog(getActivity(), getString(R.string.hint_finish_sprint_recipient), false, getString(R.string.button_all_caps_done), getString(R.string.button_all_caps_cancel), new ITextInputDialogListener()
            {
                @Override
                public void onSubmit(String text)
                {
                    // A null result is treated as an empty string, so both null and "" show the
                    // enter-name toast and return without saving anything.
                    String name = text != null ? text : "";

                    if(name.length() == 0)
                    {
                        showToast(getString(R.string.dialog_message_enter_name));
                        return;
                    }

                    // Associate the name with the signature data.
                    DsaFedExFinishSprintData.saveSignatureName(getContext(), name);

                    // Process the data and force the Sprint List to update.
                    showProgress(getString(R.string.label_loader_saving), 180000L);

                    // The callbacks are chained: processData finishes, the sprint list update then
                    // runs, and its onUpdateData hides the progress and resets navigation.
                    DsaFedExFinishSprintData.processData(getContext(), new DsaFedExFinishSprintData.IProcessDataCallback()
                    {
                        @Override
                        public void onFinishedProcessing()
                        {
                            Log.d(TAG, "DsaFedExFinishSprintData onFinishedProcessing");

                            // Reset the last sync timestamp.
                            AppSettingsUtils.setLastSync(getContext(), 0);
                            // Reset the last shown time for the sprint check details.
                            AppStateUtils.setLastShownCheckDetails(getContext(), 0);

                            DsaSprintListViewData.getInstance(getContext()).update(new ISprintListViewDataCallback()
                            {
                                @Override
                                public void onUpdateData()
                                {
                                    Log.d(TAG, "SprintListViewData onUpdateData");
                                    // The progress is hidden even if the fragment is no longer
                                    // added; only the keyboard and back-stack steps need the
                                    // isAdded check.
                                    hideProgress();

                                    if(isAdded())
                                    {
                                        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
                                        activity.hideKeyboard();
                                        ((PhoneMainActivity) getActivity()).clearBackStack();
                                    }
                                }
                            });
                        }
                    });
                }

                // Cancelling saves nothing and starts no processing.
                @Override
                public void onCancel()
                {
                    // Do nothing.
                }
            });
        }
    }

    private void renderHint()
    {
        if(!isAdded())
        {
            return;
        }

        // With 0 attachments after the update, the panel is made visible. With 1 or more, it is
        // removed from the layout.
        adapter.update(barcodes);
        // Display the no attachments message.
        if(adapter.getCount() > 0)
        {
            llNoAttachmentsPanel.setVisibility(View.GONE);
        }
        else
        {
            llNoAttachmentsPanel.setVisibility(View.VISIBLE);
        }
    }

    private void renderReturns()
    {
        if(!isAdded())
        {
            return;
        }

        // Each count is read again from DsaFedExFinishSprintData on every render rather than
        // cached in this fragment.
        tvFedExReturnsValue.setText(Integer.toString(DsaFedExFinishSprintData.getTotalFedExReturns(getContext())));
        tvDHLReturnsValue.setText(Integer.toString(DsaFedExFinishSprintData.getTotalDHLReturns(getContext())));
        tvBergenReturnsValue.setText(Integer.toString(DsaFedExFinishSprintData.getTotalBergenReturns(getContext())));
    }

    private void updateAdapter()
    {
        if(!isAdded())
        {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    private void openAttachment(PhoneDsaFinishSprintSummaryFragmentAdapter.BarcodeAttachment attachment)
    {
        if(!isAdded())
        {
            return;
        }

        // The attachment is handed to the review screen before it opens, and it is pushed under
        // this TAG so that going back returns here.
        PhoneDsaFinishSprintPhotoReviewFragment fragment = new PhoneDsaFinishSprintPhotoReviewFragment();
        fragment.setAttachment(attachment);
        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaFinishSprintPhotoReviewFragment.TAG, true, TAG);
    }

    // Open a screen to allow the DSA to scan FedEx returns.
    private void onPressFedExReturn()
    {
        if(!isAdded())
        {
            return;
        }

        // This handler and the DHL and Bergen ones below follow the same pattern: check isAdded,
        // then push a new scanning fragment into mainContent under this TAG.
        PhoneDsaFedExReturnsFragment fragment = new PhoneDsaFedExReturnsFragment();
        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaFedExReturnsFragment.TAG, true, TAG);
    }

    // Open a screen to allow the DSA to scan DHL returns.
    private void onPressDHLReturn()
    {
        if(!isAdded())
        {
            return;
        }

        PhoneDsaDHLReturnsFragment fragment = new PhoneDsaDHLReturnsFragment();
        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaDHLReturnsFragment.TAG, true, TAG);
    }

    // Open a screen to allow the DSA to scan Bergen returns.
    private void onPressBergenReturn()
    {
        if(!isAdded())
        {
            return;
        }

        PhoneDsaBergenFragment fragment = new PhoneDsaBergenFragment();
        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaBergenFragment.TAG, true, TAG);
    }
    // endregion
}
