/*
 * Shows the clinic name and formatted address of a pickup package, lists flag choices through an
 * adapter, and on Next sends the driver to the next pickup screen. Its state arrives through the
 * setters before the fragment is created, or after recreation from the saved bundle and the shared
 * pickup data. Next goes straight to the pickup items when no lock box is required or when
 * flagData.lb is set. Otherwise it opens the POD attachments if any item has a count or a photo
 * attachment is stored, and photo capture if neither holds. While resumed it marks the app as
 * finishing a sprint and hides the drawer toggle.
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

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechNLockFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Each screen it opens receives the same pack, flagData, items and filePod, so choices made here
 * travel on with the pickup.
 */
public class PhoneDsaAntechNLockFragment extends BaseFragment {
    public static final String TAG = PhoneDsaAntechNLockFragment.class.getSimpleName();
    private static final String STATE_PACK = "pack";
    private static final String STATE_FILE_POD = "filePod";
    private static final String STATE_REQUIRE_LOCK_BOX = "require_lock_box";
    private PhoneDsaAntechNLockFragmentAdapter adapter;
    private PackageDataModel pack;
    private DsaAntechPickupData.FlagData flagData;
    private HashMap<String, DsaAntechPickupItemData> items;
    private String filePod;
    private boolean require_lock_box;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The flags and items are the ones the pickup screens share, re-read from where the app
            // keeps them.
            pack = new Gson().fromJson(savedInstanceState.getString(STATE_PACK), PackageDataModel.class);
            flagData = DsaAntechPickupData.getFlagData();
            items = DsaAntechPickupData.getItems(getContext());
            filePod = savedInstanceState.getString(STATE_FILE_POD);
            require_lock_box = savedInstanceState.getBoolean(STATE_REQUIRE_LOCK_BOX);
        }
        // On a first creation flagData must already have been given through setFlagData, because
        // it is dereferenced here whether or not a bundle exists; nlb is forced true on every
        // create, restored or not.
        flagData.nlb = true;
        // The adapter gets the same flagData object that openNextScreen reads and passes on, so
        // what the list edits is what the next screens see.
        adapter = new PhoneDsaAntechNLockFragmentAdapter(getContext(), flagData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only pack, filePod and the lock-box flag are written; flags and items are reloaded from
        // DsaAntechPickupData in onCreate instead.
        outState.putString(STATE_PACK, new Gson().toJson(pack));
        outState.putString(STATE_FILE_POD, filePod);
        outState.putBoolean(STATE_REQUIRE_LOCK_BOX, require_lock_box);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from the fragment container
        // when it is attached.
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_nlock, null);
        TextView tvClinicHint = (TextView) v.findViewById(R.id.tvClinicHint);
        TextView tvClinicValue = (TextView) v.findViewById(R.id.tvClinicValue);
        tvClinicValue.setText(pack.company_name);
        TextView tvAddressHint = (TextView) v.findViewById(R.id.tvAddressHint);
        TextView tvAddressValue = (TextView) v.findViewById(R.id.tvAddressValue);
        tvAddressValue.setText(AddressDataUtil.getFormattedAddress(pack, ""));

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is handed over; the adapter works on the flagData instance
                // shared with this fragment.
                adapter.selectActive(position);
            }
        });

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can still be delivered after the fragment is detached, when
                // getActivity() would return null.
                if (!isAdded()) return;
                getActivity().onBackPressed();
            }
        });

        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) return;
                openNextScreen();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[] {tvAddressHint, tvAddressValue, tvClinicHint, tvClinicValue}, new TextView[]{btnBack, btnNext}, new TextView[]{});
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onStop, which restores the drawer toggle and clears the finishing-sprint
        // mark set below.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_antech_pickup)));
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

    public void setFlagData(DsaAntechPickupData.FlagData flagData) {
        this.flagData = flagData;
    }

    public void setItems(HashMap<String, DsaAntechPickupItemData> items) {
        this.items = items;
    }

    public void setFilePod(String filePod) {
        this.filePod = filePod;
    }

    public void setRequire_lock_box(boolean require_lock_box) {
        this.require_lock_box = require_lock_box;
    }

    /**
     * Example: with require_lock_box true and lb false, routing falls through to checkItemQties;
     * with require_lock_box false, the lb flag is never read.
     */
    private void openNextScreen() {
        if (require_lock_box) {
            if (flagData.lb)
                openPickupItems();
            else
                checkItemQties();
        } else {
            openPickupItems();
        }
    }

    private void openPickupItems() {
        if (!isAdded()) return;
        // Each navigation method builds a fresh fragment and copies this fragment's state into it
        // before handing it to the activity's openFragment.
        PhoneDsaAntechPickupFragment pickup = new PhoneDsaAntechPickupFragment();
        pickup.setPack(pack);
        pickup.setFlagData(flagData);
        pickup.setItems(items);
        pickup.setFilePod(filePod);
        ((BaseSprintDriveActivity) getActivity()).openFragment(pickup, R.id.mainContent, PhoneDsaAntechPickupFragment.TAG, true, TAG);
    }

    private void openPickupSummary() {
        if (!isAdded()) return;
        PhoneDsaAntechPickupSummaryFragment summary = new PhoneDsaAntechPickupSummaryFragment();
        summary.setPack(pack);
        summary.setFilePod(filePod);
        summary.setFlagData(flagData);
        summary.setItems(items);
        ((BaseSprintDriveActivity) getActivity()).openFragment(summary, R.id.mainContent, PhoneDsaAntechPickupSummaryFragment.TAG, true, TAG);
    }

    private void openPodPhoto() {
        if (!isAdded()) return;
        PhoneDsaCreatePhotoFragment photo = new PhoneDsaCreatePhotoFragment();
        // The callback runs when the photo screen has produced a file, and it records that file in
        // the stored POD attachment list.
        photo.setCallback(new IPhoneDsaCreateAttachmentCallback() {


            @Override
            public void onFileCreated(String path, String note) {
                List<DsaAntechPickupItemAttachment> attachments = DsaAntechPickupData.getPodAttachments(getContext());
                // No attachments have been stored yet, so the first photo starts a new list.
                if (attachments == null) {
                    attachments = new ArrayList<>();
                }
                DsaAntechPickupItemAttachment attachment = new DsaAntechPickupItemAttachment();
                // The index is the list size before the add, so it is zero-based and follows
                // insertion order: with two stored attachments the new one gets "2".
                attachment.item_index = Integer.toString(attachments.size());
                attachment.path = path;
                attachment.type = AttachmentTypes.PHOTO.getValue();
                attachment.note = note;
                attachments.add(attachment);
                // The whole list is saved back, so checkPhotoAttachments will find this photo the
                // next time Next is pressed.
                DsaAntechPickupData.savePodAttachments(getContext(), attachments);
            }
        });
        ((BaseSprintDriveActivity) getActivity()).openFragment(photo, R.id.mainContent, PhoneDsaCreatePhotoFragment.TAG, true, TAG);
    }

    private void openAttachments() {
        if (!isAdded()) return;
        PhoneDsaAntechPickupPODFragment antechPODFragment = new PhoneDsaAntechPickupPODFragment();
        antechPODFragment.setPack(pack);
        antechPODFragment.setFilePod(filePod);
        antechPODFragment.setFlagData(flagData);
        antechPODFragment.setItems(items);
        ((BaseSprintDriveActivity) getActivity()).openFragment(antechPODFragment, R.id.mainContent, PhoneDsaAntechPickupPODFragment.TAG, true, TAG);
    }

    /**
     * Sums count over all items; a null map or null entries add nothing, while each present item
     * needs a non-null count. Example: counts 0 and 3 give 3, which opens the attachments.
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
            openAttachments();
        } else {
            checkPhotoAttachments();
        }
    }

    /**
     * Any stored attachment whose type matches the photo value, ignoring case, is enough to open
     * the attachments; a null or empty list, or one with no photo, leads to photo capture instead.
     */
    private void checkPhotoAttachments() {
        List<DsaAntechPickupItemAttachment> attachments = DsaAntechPickupData.getPodAttachments(getContext());
        if (attachments != null && attachments.size() > 0) {
            for (DsaAntechPickupItemAttachment attachment : attachments) {
                if (attachment.type != null && attachment.type.equalsIgnoreCase(AttachmentTypes.PHOTO.getValue())) {
                    openAttachments();
                    return;
                }
            }
        }
        openPodPhoto();
    }
}
