/*
 * Shows a summary of a delivery stop's clinic rows and guides the driver through finishing that
 * stop. Tapping a row opens a quantity editor. The Next button starts a chain of steps: get a
 * "verified by" name, check package quantities, take or add proof-of-delivery photos, then confirm
 * delivery. A confirmed delivery runs a background task that processes the stop, refreshes the
 * sprint list, clears the stored delivery data and goes back. The stop must be supplied through
 * setStop before the fragment is created, or restored from saved state as JSON, because the list
 * adapter is built from it in onCreate.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.app.Activity;
import android.os.AsyncTask;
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

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DsaAntechDeliveryData;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.DsaStopData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechRouteSummaryFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.util.List;

public class PhoneDsaAntechRouteSummaryFragment extends BaseFragment {
    public static final String TAG = PhoneDsaAntechRouteSummaryFragment.class.getSimpleName();
    /**
     * Key under which the stop is saved as a JSON string, so it survives re-creation of the
     * fragment.
     */
    private static final String STATE_STOP = "stop";
    /**
     * Told through onSavedData once the stop has been processed; it may be left unset, and the
     * code checks for null before using it.
     */
    private IPhoneFinishSprintFragmentCallback callback;
    private DsaStopData stop;
    private PhoneDsaAntechRouteSummaryFragmentAdapter adapter;
    /**
     * Passed to the photo screen opened by openPodPhoto. Each created file is appended as a PHOTO
     * entry to the stored proof-of-delivery list. The list is read fresh and written back on every
     * call, so entries from earlier photos are kept.
     */
    private IPhoneDsaCreateAttachmentCallback createAttachmentCb = new IPhoneDsaCreateAttachmentCallback() {
        @Override
        public void onFileCreated(String filepath, String note) {
            Log.d(TAG, "onFileCreated=" + filepath);
            List<DsaAntechPickupItemAttachment> attachments = DsaAntechDeliveryData.getPodAttachments(getContext());
            DsaAntechPickupItemAttachment attachment = new DsaAntechPickupItemAttachment();
            //fake item_index
            attachment.item_index = Integer.toString(attachments.size());
            attachment.path = filepath;
            attachment.type = AttachmentTypes.PHOTO.getValue();
            attachment.note = note;
            attachments.add(attachment);
            DsaAntechDeliveryData.savePodAttachments(getContext(), attachments);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so stop keeps whatever setStop assigned.
        if (savedInstanceState != null) {
            stop = new Gson().fromJson(savedInstanceState.getString(STATE_STOP), DsaStopData.class);
        }
        // The adapter takes the stop at this point, so a setStop call made after onCreate never
        // reaches the list.
        adapter = new PhoneDsaAntechRouteSummaryFragmentAdapter(getContext(), stop);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_STOP, new Gson().toJson(stop));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_route_summary, null);
        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks can arrive after the fragment is detached, when getActivity and
                // getContext would no longer be usable.
                if (!isAdded()) {
                    return;
                }
                // A position that yields no clinic data is only logged, and nothing opens.
                PhoneDsaAntechRouteSummaryFragmentAdapter.ClinicData clinicData = adapter.getFromPosition(position);
                if (clinicData != null) {
                    openQtyEditor(clinicData);
                } else {
                    Log.d(TAG, "clinicData is null");
                }
            }
        });
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                // Cancel behaves exactly like the back key, leaving this screen without saving
                // anything.
                getActivity().onBackPressed();
            }
        });
        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                // Entry point of the finishing chain: promptVerifiedBy, then checkQty, then the
                // attachment prompts, then promptDeliverAntechPickups.
                promptVerifiedBy();
            }
        });
        // Only the two buttons are styled, through the middle group of views.
        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{btnCancel, btnNext},
                new TextView[]{});
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_route_summary)));
        // Marks the app as finishing a sprint while this screen is visible; onStop clears the flag
        // again, so the two calls stay paired.
        AppData.getInstance().setFinishingSprint(true);
        if (adapter != null) {
            // Redraws the rows when the screen comes back to the front, so changes made on a
            // screen opened on top of it are shown.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the drawer toggle that onResume turned off.
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
    }

    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    public void setStop(DsaStopData stop) {
        this.stop = stop;
    }

    private void promptDeliverAntechPickups() {
        if (!isAdded()) {
            return;
        }
        // Yes starts the background save of the stop. No dismisses the dialog and leaves the
        // driver on this screen.
        DialogUtils.showConfirmationDialog(getActivity(),
                getString(R.string.dialog_title_info),
                getString(R.string.dialog_message_prompt_deliver_antech_pickups),
                getString(R.string.button_yes),
                getString(R.string.button_no),
                new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        SaveStopPacksAllScanned task = new SaveStopPacksAllScanned(stop);
                        task.execute();
                    }

                    @Override
                    public void onNoPress() {
                    }
                });
    }

    /**
     * Opens the item editor on the back stack under this fragment's tag, so going back returns
     * here.
     */
    private void openQtyEditor(PhoneDsaAntechRouteSummaryFragmentAdapter.ClinicData clinicData) {
        PhoneDsaAntechRouteItemEditFragment fragment = new PhoneDsaAntechRouteItemEditFragment();
        fragment.setClinicData(clinicData);
        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaAntechRouteItemEditFragment.TAG, true, TAG);
    }

    /**
     * Asks for a name only when none is stored. An empty submission or a cancel stops the chain
     * there, so Next has to be pressed again.
     */
    private void promptVerifiedBy(){
        String contact_person = DsaAntechDeliveryData.getContactPerson(getContext());
        if (contact_person.length() == 0) {
            DialogUtils.showTextInputDialog(getActivity(), getString(R.string.label_verified_by),
                    false, getString(R.string.button_all_caps_submit), getString(R.string.button_all_caps_cancel), new ITextInputDialogListener() {
                @Override
                public void onSubmit(String value) {
                    if (value.length() > 0) {
                        DsaAntechDeliveryData.setContactPerson(getContext(), value);
                        checkQty();
                    }
                }

                @Override
                public void onCancel() {
                }
            });

        } else {
            checkQty();
        }
    }

    /**
     * plural picks the "add more" wording. checkAttachments passes true once a photo is already
     * stored, and checkQty passes false when no package has a zero quantity.
     */
    private void promptAddAttachments(boolean plural) {
        if (!isAdded()) {
            return;
        }
        DialogUtils.showConfirmationDialog(getActivity(),
                getString(R.string.dialog_title_info),
                plural ? getString(R.string.dialog_message_prompt_add_more_attachment):getString(R.string.dialog_message_prompt_add_attachment),
                getString(R.string.button_yes),
                getString(R.string.button_no),
                new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        showAntechDeliveryAttachments();
                    }

                    @Override
                    public void onNoPress() {
                        promptDeliverAntechPickups();
                    }
                });
    }

    /**
     * Opens the attachments screen for the same stop, on the back stack under this fragment's tag.
     */
    private void showAntechDeliveryAttachments() {
        if (!isAdded()) {
            return;
        }
        PhoneDsaAntechRouteSummaryPODFragment fragment = new PhoneDsaAntechRouteSummaryPODFragment();
        fragment.setStop(this.stop);
        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaAntechRouteSummaryPODFragment.TAG, true, TAG);
    }

    /**
     * Quantities are compared as text. For packages with quantities "3" and "0", the loop reaches
     * "0" and calls checkAttachments. With all quantities non-zero, or with no packages at all,
     * the driver is only asked whether to add attachments.
     */
    private void checkQty(){
        List<PackageDataModel> packs = stop.packages;
        for(PackageDataModel pack: packs){
            Log.d(TAG, "checkQty=" + pack.quantity);
            if(pack.quantity.equalsIgnoreCase("0")){
                checkAttachments();
                return;
            }
        }
        promptAddAttachments(false);
    }

    /**
     * The photo screen reports each saved file through createAttachmentCb.
     */
    private void openPodPhoto(){
        if (!isAdded()) {
            return;
        }
        PhoneDsaCreatePhotoFragment fragment = new PhoneDsaCreatePhotoFragment();
        fragment.setCallback(createAttachmentCb);
        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaCreatePhotoFragment.TAG, true, TAG);
    }

    /**
     * If any stored attachment is a photo, the driver is asked whether to add more. Otherwise a
     * photo screen opens directly, so a zero-quantity delivery cannot reach the delivery prompt
     * without passing through the photo step first.
     */
    private void checkAttachments(){
        List<DsaAntechPickupItemAttachment> attachments = DsaAntechDeliveryData.getPodAttachments(getContext());
        if(attachments.size() > 0){
            for(DsaAntechPickupItemAttachment p : attachments){
                Log.d(TAG, "checkAttachments type=" + p.type);
                if(p.type != null && p.type.equalsIgnoreCase(AttachmentTypes.PHOTO.getValue())){
                   promptAddAttachments(true);
                    return;
                }
            }
        }
        openPodPhoto();
    }

    /**
     * Captures the activity when the task is constructed, so the background work and its callbacks
     * keep a context even if the fragment detaches meanwhile.
     */
    private class SaveStopPacksAllScanned extends AsyncTask<Void, Void, Void> {
        private DsaStopData stop;
        private final Activity activity;

        public SaveStopPacksAllScanned(DsaStopData stop) {
            this.stop = stop;
            this.activity = getActivity();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Processing completion is reported through the callback. The list update and the UI
            // work run only after it fires.
            DsaAntechDeliveryData.processData(activity, this.stop, new DsaAntechDeliveryData.IProcessDataCallback() {
                @Override
                public void onFinishedProcessing() {
                    Log.d(TAG, "DsaAntechDeliveryData onFinishedProcessing");
                    // Both values are reset before the sprint list is refreshed.
                    AppSettingsUtils.setLastSync(activity, 0);
                    AppStateUtils.setLastShownCheckDetails(activity, 0);
                    DsaSprintListViewData.getInstance(activity).update(new ISprintListViewDataCallback() {
                        @Override
                        public void onUpdateData() {
                            // Hiding the progress indicator and going back touch views and
                            // fragments, so this work is posted to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();

                                    // Stored delivery data is cleared only after the processing
                                    // and the list update have both finished.
                                    DsaAntechDeliveryData.clearAllData(activity);

                                    if (callback != null) {
                                        callback.onSavedData();
                                    }

                                    // The driver may have left this screen while the work ran.
                                    // Going back only if the fragment is still attached avoids
                                    // acting on a screen that is gone.
                                    if (isAdded()) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            });
                        }
                    });
                }
            });
            // Results are delivered only through the nested callbacks, so the task itself returns
            // nothing.
            return null;
        }
    }
}
