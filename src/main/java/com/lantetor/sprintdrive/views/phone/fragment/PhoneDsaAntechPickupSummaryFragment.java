/*
 * Shows a summary of an Antech pickup for one package (contact person, clinic name, address,
 * counted items and a checklist), lets the driver edit item counts, and submits the pickup. Item
 * counts live in a map keyed "0", "1", and so on. Each edit saves the map through
 * DsaAntechPickupData.saveItems and then reads it back, so the adapter shows the stored copy.
 * Submitting goes through checkItemQties, which may require a POD photo or a confirmed total, and
 * ends in processData. processData hands the pickup to DsaAntechPickupData and clears the back
 * stack once the sprint list has refreshed.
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

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IAntechPickupQtyInputDialogListener;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechPickupSummaryChecklistAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechPickupSummaryItemsAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PhoneDsaAntechPickupSummaryFragment extends BaseFragment {
    public static final String TAG = PhoneDsaAntechPickupSummaryFragment.class.getSimpleName();
    private static final String STATE_PACK = "pack";
    private static final String STATE_FILE_POD = "filePod";

    /**
     * Read without a null check in onCreateView and processData, so it has to be set through
     * setPack or restored before the view is built.
     */
    private PackageDataModel pack;
    private String filePod;
    private DsaAntechPickupData.FlagData flagData;
    /**
     * Keys are the decimal row positions as strings, and each item's index field holds the same
     * string; the items adapter receives this map in onCreate and later replacements through
     * refreshItems.
     */
    private HashMap<String, DsaAntechPickupItemData> items;
    private List<DsaAntechPickupItemAttachment> attachments;

    private PhoneDsaAntechPickupSummaryItemsAdapter itemsAdapter;
    private PhoneDsaAntechPickupSummaryChecklistAdapter checklistAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore, only pack and filePod come from the bundle; attachments is not restored.
        if (savedInstanceState != null) {
            // The flags and items are the ones the pickup screens share, re-read from where the app
            // keeps them.
            pack = new Gson().fromJson(savedInstanceState.getString(STATE_PACK), PackageDataModel.class);
            filePod = savedInstanceState.getString(STATE_FILE_POD);
            flagData = DsaAntechPickupData.getFlagData();
            items = DsaAntechPickupData.getItems(getContext());
        }

        // Both adapters are built from whatever items and flagData hold at this point, so on first
        // creation setItems and setFlagData need to have run already.
        itemsAdapter = new PhoneDsaAntechPickupSummaryItemsAdapter(getContext(), items);
        checklistAdapter = new PhoneDsaAntechPickupSummaryChecklistAdapter(getContext(), flagData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pack is stored as JSON and parsed back with Gson in onCreate.
        outState.putString(STATE_PACK, new Gson().toJson(pack));
        outState.putString(STATE_FILE_POD, filePod);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_pickup_summary, null);

        TextView tvClinicContactPerson = (TextView) v.findViewById(R.id.tvClinicContactPerson);
        TextView tvClinicContactPersonValue = (TextView) v.findViewById(R.id.tvClinicContactPersonValue);
        tvClinicContactPersonValue.setText(DsaAntechPickupData.getContactPerson(getContext()));

        TextView tvClinicHint = (TextView) v.findViewById(R.id.tvClinicHint);
        TextView tvClinicValue = (TextView) v.findViewById(R.id.tvClinicValue);
        tvClinicValue.setText(pack.company_name);

        TextView tvAddressHint = (TextView) v.findViewById(R.id.tvAddressHint);
        TextView tvAddressValue = (TextView) v.findViewById(R.id.tvAddressValue);
        tvAddressValue.setText(AddressDataUtil.getFormattedAddress(pack, ""));

        ListView itemListView = (ListView) v.findViewById(R.id.itemListView);
        itemListView.setAdapter(itemsAdapter);

        ListView checklistView = (ListView) v.findViewById(R.id.checklistView);
        checklistView.setAdapter(checklistAdapter);

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks arriving after the fragment is detached are dropped, since the handlers
                // need the activity and resources.
                if (!isAdded()) { return; }

                // No type is passed; the row position alone selects which stored item is edited,
                // because it is also the item's map key.
                openItemDetails(null, position);
            }
        });

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) { return; }

                getActivity().onBackPressed();
            }
        });

        Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) { return; }

                // Submission starts with the quantity check; checkItemQties decides which dialog
                // or screen comes next.
                checkItemQties();
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[] { tvClinicHint, tvClinicValue, tvAddressHint, tvAddressValue, tvClinicContactPerson, tvClinicContactPersonValue },
                new TextView[] { btnBack, btnSubmit },
                new TextView[] {  }
        );
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // While this screen is resumed, the drawer toggle is hidden and the app is marked as
        // finishing a sprint; onStop reverses both.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_antech_pickup_summary)));

        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    public void setPack(PackageDataModel pack) {
        this.pack = pack;
    }

    public void setFilePod(String filePod) {
        this.filePod = filePod;
    }

    public void setFlagData(DsaAntechPickupData.FlagData flagData) {
        this.flagData = flagData;
    }

    public void setItems(HashMap<String, DsaAntechPickupItemData> items) {
        this.items = items;
    }

    public void setAttachments(List<DsaAntechPickupItemAttachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Opens the quantity dialog for the row at position. When position equals items.size(), the
     * row counts as a new item of item_type, and the message comes from the add-item format.
     * Otherwise the message is the stored item's type and the dialog is prefilled with its count.
     * Example: with keys "0" and "1", position 1 edits the item under "1", while position 2 would
     * add a new one under "2".
     */
    private void openItemDetails(final String item_type, final int position) {
        if (!isAdded()) { return; }

        Log.d(TAG, "item_type=" + item_type + ", position=" + position + ", items=" + items.size());
        final String message;
        String item_count = "";
        if (position == items.size()) {
            String format = getString(R.string.format_antech_add_item);
            message = String.format(format, item_type);
        } else {
            message = items.get(Integer.toString(position)).type;
            item_count = items.get(Integer.toString(position)).count.toString();
        }

        DsaDialogUtils.showAntechPickupQtyInput(getActivity(), message, item_count, new IAntechPickupQtyInputDialogListener() {
            @Override public void onSubmit(String value) {
                // Empty input and counts of zero or less are ignored, leaving the map and storage
                // unchanged.
                if (value.length() > 0) {
                    BigInteger count = new BigInteger(value);
                    if (count.longValue() > 0) {
                        DsaAntechPickupItemData item;

                        if (position == items.size()) {
                            item = new DsaAntechPickupItemData();
                            item.type = item_type;
                        } else {
                            item = items.get(Integer.toString(position));
                        }

                        // The item is keyed by its position, so the map key and item.index stay
                        // equal.
                        item.index = Integer.toString(position);
                        item.count = count;

                        items.put(item.index, item);
                        // Storage is written first, then onSave reads it back into items and hands
                        // it to the adapter before the list redraws.
                        DsaAntechPickupData.saveItems(getContext(), items);

                        onSave();
                        itemsAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override public void onPressDelete() {
                // Removing a key leaves a gap, so the remaining items are copied into a new map
                // renumbered from 0 in HashMap iteration order. For example, keys 0, 1 and 2 with
                // 1 removed become 0 and 1. The renumbered map is saved, and onSave loads it back
                // into items.
                items.remove(Integer.toString(position));

                HashMap<String, DsaAntechPickupItemData> updatedItems = new HashMap<>();
                Set<String> keys = items.keySet();
                for (String key : keys) {
                    DsaAntechPickupItemData itemCopy = new DsaAntechPickupItemData();
                    itemCopy.index = Integer.toString(updatedItems.size());
                    itemCopy.count = items.get(key).count;
                    itemCopy.type = items.get(key).type;
                    updatedItems.put(Integer.toString(updatedItems.size()), itemCopy);
                }

                DsaAntechPickupData.saveItems(getContext(), updatedItems);

                onSave();
                itemsAdapter.notifyDataSetChanged();
            }

            @Override public void onCancel() { }
        });
    }

    /**
     * Replaces items with the stored copy, so the fragment and its adapter hold what was last
     * saved.
     */
    private void onSave() {
        items = DsaAntechPickupData.getItems(getContext());
        itemsAdapter.refreshItems(items);
    }

    /**
     * Sums all item counts. With a positive total, the driver must accept it in a yes/no dialog
     * before processData runs, and "No" leaves the screen as it is. With a total of 0, processData
     * runs at once; this is the path after checkPhotoAttachments finds a photo. Example: counts 3
     * and 2 build the message with "5".
     */
    private void confirmPickupTotals() {
        if (!isAdded()) { return; }

        int total = 0;

        // A null map or a null entry adds nothing, so the total is 0 when there are no items.
        if (items != null) {
            Set<String> keys = items.keySet();
            for (String key : keys) {
                DsaAntechPickupItemData item = items.get(key);
                if (item != null) {
                    total += item.count.intValue();
                }
            }
        }

        if (total > 0) {
            String format = getString(R.string.format_antech_confirm_pickup_totals);
            String message = String.format(format, Integer.toString(total));
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getString(R.string.label_submit_pickup),
                    message,
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            processData();
                        }

                        @Override
                        public void onNoPress() { }
                    });
        } else {
            processData();
        }
    }

    /**
     * First step of submit: with any items counted it goes on to the total confirmation; with none
     * counted, a POD photo has to exist first.
     */
    private void checkItemQties() {
        int total = 0;

        if (items != null) {
            Set<String> keys = items.keySet();
            for (String key : keys) {
                DsaAntechPickupItemData item = items.get(key);
                if (item != null) {
                    total += item.count.intValue();
                }
            }
        }

        if (total > 0) {
            confirmPickupTotals();
        } else {
            checkPhotoAttachments();
        }
    }

    /**
     * Reads the stored POD attachments and continues to confirmPickupTotals as soon as one has the
     * PHOTO type, compared ignoring case. Attachments of other types, or with no type, don't
     * count. If none qualifies, the photo screen opens instead and submission stops there.
     */
    private void checkPhotoAttachments() {
        List<DsaAntechPickupItemAttachment> attachments
                = DsaAntechPickupData.getPodAttachments(getContext());

        if (attachments != null && attachments.size() > 0) {
            for (DsaAntechPickupItemAttachment attachment : attachments) {
                if (attachment.type != null && attachment.type.equalsIgnoreCase(AttachmentTypes.PHOTO.getValue())) {
                    confirmPickupTotals();
                    return;
                }
            }
        }

        openPodPhoto();
    }

    /**
     * Opens the photo screen on top of this fragment. Its callback appends the new photo to the
     * stored POD attachments, with the current list size as item_index (two stored attachments
     * give "2"). A later submit then passes checkPhotoAttachments.
     */
    private void openPodPhoto() {
        if (!isAdded()) { return; }

        PhoneDsaCreatePhotoFragment fragment = new PhoneDsaCreatePhotoFragment();
        fragment.setCallback(new IPhoneDsaCreateAttachmentCallback() {
            @Override
            public void onFileCreated(String path, String note) {
                List<DsaAntechPickupItemAttachment> attachments
                        = DsaAntechPickupData.getPodAttachments(getContext());

                DsaAntechPickupItemAttachment attachment = new DsaAntechPickupItemAttachment();
                attachment.item_index = Integer.toString(attachments.size());
                attachment.path = path;
                attachment.type = AttachmentTypes.PHOTO.getValue();
                attachment.note = note;

                attachments.add(attachment);

                DsaAntechPickupData.savePodAttachments(getContext(), attachments);
            }
        });
        ((BaseSprintDriveActivity) getActivity())
                .openFragment(fragment, R.id.mainContent, PhoneDsaCreatePhotoFragment.TAG, true, TAG);

    }

    /**
     * A non-empty filePod is saved as a proof-of-delivery attachment of the package before the
     * pickup data is processed.
     */
    private void processData() {
        if (this.filePod != null && this.filePod.length() > 0) {
            SprintDriveDb db = SprintDriveDb.getInstance(getContext());
            db.saveAntechAttachment(pack.package_id, this.filePod, "Proof of delivery", "pickup=0");
        }

        // Only after processing finishes are the last sync and last shown check details reset to 0
        // and the sprint list refreshed.
        DsaAntechPickupData.processData(getContext(), pack, new DsaAntechPickupData.IProcessDataCallback() {
            @Override public void onFinish() {
                AppSettingsUtils.setLastSync(getContext(), 0);
                AppStateUtils.setLastShownCheckDetails(getContext(), 0);

                DsaSprintListViewData.getInstance(getContext()).update(new ISprintListViewDataCallback() {
                    @Override public void onUpdateData() {
                        Log.d(TAG, "SprintListViewData onUpdateData");

                        // Progress is hidden in every case, but the activity is used only while
                        // still attached; the saved arrived flag is cleared last.
                        hideProgress();
                        if (isAdded()) {
                            ((BaseSprintDriveActivity) getActivity()).hideKeyboard();
                            ((BaseSprintDriveActivity) getActivity()).clearBackStack();
                        }

                        DsaAntechPickupData.setSavedArrived(getContext(), false);
                    }
                });
            }
        });
    }
}
