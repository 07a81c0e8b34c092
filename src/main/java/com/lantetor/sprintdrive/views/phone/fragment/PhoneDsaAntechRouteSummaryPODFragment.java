/*
 * Shows the proof-of-delivery attachments for an Antech stop in a grid and lets the driver add
 * photos or signatures, or review and delete existing ones. onCreate loads the saved attachment
 * list once and hands that same list to the adapter. The create and delete callbacks change the
 * list, save it through DsaAntechDeliveryData and call adapter.initItems to redraw the grid. The
 * Next button runs checkQty, then checkAttachments, then promptDeliverAntechPickups, and finally
 * SaveStopPacksAllScanned, which processes the stop, refreshes the sprint list, clears the stored
 * data and empties the back stack.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DsaAntechDeliveryData;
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
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IAntechAttachmentTypeDialogCallback;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechRouteSummaryPODFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaReviewPhotoAttachmentFragmentCallback;

import java.util.List;

/**
 * setStop must be called before Next is pressed, because checkQty reads stop.packages and the
 * confirmation task processes that stop.
 */
public class PhoneDsaAntechRouteSummaryPODFragment extends BaseFragment {
    public static final String TAG = PhoneDsaAntechRouteSummaryPODFragment.class.getSimpleName();

    private DsaStopData stop;
    private GridView gvPhotoCollection;
    private PhoneDsaAntechRouteSummaryPODFragmentAdapter adapter;

    /**
     * The adapter holds this same list instance. Grid positions below the last cell are indexes
     * into it, so any change to it must be followed by savePodAttachments and adapter.initItems.
     */
    private List<DsaAntechPickupItemAttachment> attachments;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded once for each fragment instance, so a view rebuilt after returning from the
        // pushed photo, signature or review screens reuses this list and adapter.
        attachments = DsaAntechDeliveryData.getPodAttachments(getContext());
        adapter = new PhoneDsaAntechRouteSummaryPODFragmentAdapter(getContext(), attachments);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_pod, null);

        TextView tvAttachmentsTitle     = (TextView)v.findViewById(R.id.tvAttachmentsTitle);

        gvPhotoCollection               = (GridView)v.findViewById(R.id.gvPhotoCollection);
        gvPhotoCollection.setAdapter(adapter);
        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelectGridItem(position);
            }
        });

        Button btnBack                  = (Button)v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can still arrive after the fragment is detached, when getActivity()
                // would no longer give a usable activity.
                if(!isAdded()) {
                    return;
                }

                getActivity().onBackPressed();
            }
        });

        Button btnNext                  = (Button)v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdded()) {
                    return;
                }

                checkQty();
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[]{ tvAttachmentsTitle },
                new TextView[]{ btnBack, btnNext },
                new TextView[]{}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer indicator stays hidden while this screen is shown, and onStop turns it back
        // on.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_pod)));

        // The finishing-sprint flag is on only while this screen is visible and is switched off
        // again in onStop.
        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);
    }

    public void setStop(DsaStopData s) {
        stop = s;
    }

    private void onSelectGridItem(int position) {
        // Only the last grid position starts the add flow. Any other position is treated as an
        // attachment index, and openReviewAttachment checks it against attachments.size().
        if(position == (adapter.getCount() - 1)) {
            // add attachment
            addAttachment(position);
        }
        else {
            openReviewAttachment(position);
        }
    }

    private void addAttachment(int position) {
        if(!isAdded()) {
            return;
        }

        DsaDialogUtils.showAntechAttachmentTypeSelection(getActivity(), new IAntechAttachmentTypeDialogCallback() {
            @Override
            public void onSelectItem(int position) {
                // Index 0 in the type dialog means photo, and any other index means signature.
                // This position parameter hides the outer one.
                if(position == 0) {
                    openAttachItemPhoto();
                }
                else {
                    openAttachItemSignature();
                }
            }

            @Override
            public void onPressCancel() {
                // do nothing
            }
        });
    }

    private void openReviewAttachment(final int position) {
        if(!isAdded()) {
            return;
        }

        if(position > -1 && position < attachments.size()) {
            String attachment = attachments.get(position).path;
            PhoneDsaReviewPhotoAttachmentFragment fragment = new PhoneDsaReviewPhotoAttachmentFragment();
            fragment.setFilePath(attachment);
            fragment.setCallback(new IPhoneDsaReviewPhotoAttachmentFragmentCallback() {
                @Override
                public void didDeleteAttachment(String filePath) {
                    // The entry is removed by the position captured when the review opened, not by
                    // the returned filePath, so the list must not change while the review screen
                    // is open.
                    attachments.remove(position);
                    DsaAntechDeliveryData.savePodAttachments(getContext(), attachments);

                    adapter.initItems();
                }
            });
            ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaReviewPhotoAttachmentFragment.TAG, true, TAG);
        }
    }

    private void openAttachItemPhoto() {
        if(!isAdded()) {
            return;
        }

        PhoneDsaCreatePhotoFragment fragment = new PhoneDsaCreatePhotoFragment();
        fragment.setCallback(createPhotoCb);
        ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaCreatePhotoFragment.TAG, true, TAG);
    }

    private void openAttachItemSignature() {
        if(!isAdded()) {
            return;
        }

        PhoneDsaCreateSignatureFragment fragment = new PhoneDsaCreateSignatureFragment();
        fragment.setCallback(createSignatureCb);
        ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaCreateSignatureFragment.TAG, true, TAG);
    }

    private void promptDeliverAntechPickups() {
        if(!isAdded()) {
            return;
        }

        DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_info), getString(R.string.dialog_message_prompt_deliver_antech_pickups), getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener() {
            @Override
            public void onYesPress() {
                // Processing runs on an AsyncTask so it stays off the UI thread, and the task then
                // finishes through callbacks.
                SaveStopPacksAllScanned task = new SaveStopPacksAllScanned(stop);
                task.execute();
            }

            @Override
            public void onNoPress() {

            }
        });
    }

    private void checkAttachments() {
        // Reads the saved list from storage rather than the field. Both agree because every add
        // and delete saves straight away.
        List<DsaAntechPickupItemAttachment> attachments = DsaAntechDeliveryData.getPodAttachments(getContext());
        if(attachments.size() > 0) {
            for(DsaAntechPickupItemAttachment attachment : attachments) {
                Log.d(TAG, "checkAttachments type="+attachment.type);
                // Only an entry whose type matches PHOTO, ignoring case, allows delivery.
                // Signatures and null types do not count. With no photo, the camera screen opens
                // so the driver can take one.
                if(attachment.type != null && attachment.type.equalsIgnoreCase(AttachmentTypes.PHOTO.getValue())) {
                    promptDeliverAntechPickups();
                    return;
                }
            }
        }

        openAttachItemPhoto();
    }

    private void checkQty() {
        List<PackageDataModel> packs = stop.packages;
        for(PackageDataModel pack : packs) {
            Log.d(TAG, "checkQty="+pack.quantity);
            // Quantity is compared as the string "0". For example, packages with quantities "3"
            // and "0" lead to the photo check, while "3" and "1" go straight to the delivery
            // prompt.
            if(pack.quantity.equalsIgnoreCase("0")) {
                checkAttachments();
                return;
            }
        }

        promptDeliverAntechPickups();
    }

    private class SaveStopPacksAllScanned extends AsyncTask<Void, Void, Void> {
        private DsaStopData stop;
        private final Context appContext;

        public SaveStopPacksAllScanned(DsaStopData stop) {
            this.stop = stop;
            // The application context is taken here, on the UI thread while the fragment is
            // attached, so the background callbacks do not depend on the fragment's context.
            this.appContext = getContext().getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DsaAntechDeliveryData.processData(appContext, stop, new DsaAntechDeliveryData.IProcessDataCallback() {
                @Override
                public void onFinishedProcessing() {
                    Log.d(TAG, "DsaAntechDeliveryData onFinishedProcessing");
                    // The stored last-sync and last-shown-check-details values are reset to 0
                    // before the sprint list is refreshed.
                    AppSettingsUtils.setLastSync(appContext, 0);
                    AppStateUtils.setLastShownCheckDetails(appContext, 0);
                    DsaSprintListViewData.getInstance(appContext).update(new ISprintListViewDataCallback() {
                        @Override
                        public void onUpdateData() {
                            // The update callback may arrive off the UI thread, so hiding progress
                            // and the fragment transactions are posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();

                                    // Stored delivery data is cleared even when the fragment is
                                    // gone. Only the keyboard and back-stack navigation need an
                                    // attached activity.
                                    DsaAntechDeliveryData.clearAllData(appContext);
                                    if(isAdded()) {
                                        ((BaseSprintDriveActivity) getActivity()).hideKeyboard();
                                        ((BaseSprintDriveActivity) getActivity()).clearBackStack();
                                    }
                                }
                            });

                        }
                    });
                }
            });
            // Returns as soon as processData has been started. All the completion work happens in
            // the nested callbacks, not in onPostExecute.
            return null;
        }
    }

    /***********************
     ** CALLBACKS
     ***********************/

    private IPhoneDsaCreateAttachmentCallback createPhotoCb = new IPhoneDsaCreateAttachmentCallback() {
        @Override
        public void onFileCreated(String path, String note) {
            // A null or empty path means nothing was captured, so no entry is added.
            if(path != null && path.length() > 0) {
                DsaAntechPickupItemAttachment attachment = new DsaAntechPickupItemAttachment();
                // item_index is the list size before this entry is added, which makes it the new
                // zero-based position. With two entries already present it becomes "2".
                attachment.item_index = Integer.toString(attachments.size());
                attachment.path = path;
                attachment.type = AttachmentTypes.PHOTO.getValue();
                attachment.note = note;
                attachments.add(attachment);
                DsaAntechDeliveryData.savePodAttachments(getContext(), attachments);

                adapter.initItems();
            }
        }
    };

    private IPhoneDsaCreateAttachmentCallback createSignatureCb = new IPhoneDsaCreateAttachmentCallback() {
        @Override
        public void onFileCreated(String path, String note) {
            if(path != null && path.length() > 0) {
                DsaAntechPickupItemAttachment attachment = new DsaAntechPickupItemAttachment();
                attachment.item_index = Integer.toString(attachments.size());
                attachment.path = path;
                // Identical to the photo callback except for the SIGNATURE type, which
                // checkAttachments does not accept as a photo.
                attachment.type = AttachmentTypes.SIGNATURE.getValue();
                attachment.note = note;
                attachments.add(attachment);
                DsaAntechDeliveryData.savePodAttachments(getContext(), attachments);

                adapter.initItems();
            }
        }
    };

}
