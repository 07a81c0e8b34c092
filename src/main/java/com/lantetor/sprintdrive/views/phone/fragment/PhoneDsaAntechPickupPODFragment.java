/*
 * Proof-of-pickup screen. It shows the stored photo and signature attachments in a grid, lets the
 * user add new ones or review and delete existing ones, and decides whether the pickup may move on
 * to its summary. The attachment list is loaded in onCreate and shared with the grid adapter;
 * every change edits that list, saves the whole list and asks the adapter to rebuild. Next opens
 * the summary when the entered item counts add up to more than zero, or else when at least one
 * photo is attached. Package, proof path, flags and items come from the previous screen and are
 * passed on.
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
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IAntechAttachmentTypeDialogCallback;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechPickupPODFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaReviewPhotoAttachmentFragmentCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PhoneDsaAntechPickupPODFragment extends BaseFragment {
    public static final String TAG = PhoneDsaAntechPickupPODFragment.class.getSimpleName();

    /**
     * Members
     */
    private PackageDataModel pack;
    private String filePod;
    private DsaAntechPickupData.FlagData flagData;
    private HashMap<String,DsaAntechPickupItemData> items;
    /**
     * Loaded in onCreate and given to the adapter. The create callbacks and the delete handler all
     * edit this same list, then save it and call initItems.
     */
    private List<DsaAntechPickupItemAttachment> attachments;

    private GridView gvPhotoCollection;
    private PhoneDsaAntechPickupPODFragmentAdapter adapter;

    /**
     * Handlers
     */
    private IPhoneDsaCreateAttachmentCallback createPhotoCb = new IPhoneDsaCreateAttachmentCallback() {
        @Override
        public void onFileCreated(String filePhoto, String photoNote) {
            // A null or empty path means no file was produced, so no attachment is added.
            if(filePhoto == null || filePhoto.length() <= 0)
                return;

            DsaAntechPickupItemAttachment photo = new DsaAntechPickupItemAttachment();
            // The index is the list size before the add; with two attachments stored, the new one
            // gets "2".
            photo.item_index = Integer.toString(attachments.size());
            photo.path = filePhoto;
            photo.type = AttachmentTypes.PHOTO.getValue();
            photo.note = photoNote;
            attachments.add(photo);

            // The whole list is saved each time, and then the grid is rebuilt from it.
            DsaAntechPickupData.savePodAttachments(getContext(), attachments);
            adapter.initItems();
        }
    };
    private IPhoneDsaCreateAttachmentCallback createSignatureCb = new IPhoneDsaCreateAttachmentCallback() {
        @Override
        public void onFileCreated(String fileSignature, String note) {
            if(fileSignature == null || fileSignature.length() <= 0)
                return;

            DsaAntechPickupItemAttachment signature = new DsaAntechPickupItemAttachment();
            // Same steps as the photo callback apart from the type. Signatures show in the grid
            // but do not satisfy the photo check in checkPhotoAttachments.
            signature.item_index = Integer.toString(attachments.size());
            signature.path = fileSignature;
            signature.type = AttachmentTypes.SIGNATURE.getValue();
            signature.note = note;
            attachments.add(signature);

            DsaAntechPickupData.savePodAttachments(getContext(), attachments);
            adapter.initItems();
        }
    };

    /**
     * Lifecycle
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from storage each time the fragment is created, so attachments saved earlier in
        // this pickup reappear.
        attachments = DsaAntechPickupData.getPodAttachments(getContext());
        adapter = new PhoneDsaAntechPickupPODFragmentAdapter(getContext(), attachments);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_pod, null);

        TextView tvAttachmentsTitle = v.findViewById(R.id.tvAttachmentsTitle);

        gvPhotoCollection  = v.findViewById(R.id.gvPhotoCollection);
        // The adapter holds the same list that the callbacks modify, which is why initItems is
        // enough to refresh the grid.
        gvPhotoCollection.setAdapter(adapter);
        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelectGridItem(position);
            }
        });

        Button btnBack = v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdded())
                    return;

                // Back behaves like the system back action and leaves the attachments as they were
                // last saved.
                getActivity().onBackPressed();
            }
        });
        Button btnNext = v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdded())
                    return;

                checkInputs();
            }
        });

        TextView[] bold = new TextView[] {
                tvAttachmentsTitle
        };
        TextView[] regular = new TextView[]{
                btnBack,
                btnNext
        };
        FontUtils.setTypeFaceForViews(bold, regular, new TextView[0]);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_pod)));

        // Marks the app as finishing a sprint while this screen is shown.
        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Accessors / Mutators
     */
    public void setPack(PackageDataModel pack) { this.pack = pack; }
    /**
     * Set by the opening screen before this one is shown and passed unchanged to the summary.
     */
    public void setFilePod(String filePod) { this.filePod = filePod; }
    public void setFlagData(DsaAntechPickupData.FlagData flagData) { this.flagData = flagData; }
    /**
     * Only counted here and then forwarded to the summary.
     */
    public void setItems(HashMap<String,DsaAntechPickupItemData> items) { this.items = items; }

    /**
     * Methods
     */

    /**
     * Count the entered pickup items; without any,
     * a photo attachment is required.
     */
    private void checkInputs() {
        if(!isAdded())
            return;

        // Sums the counts of all entries; a null map or a null entry adds nothing. For example,
        // counts 0 and 3 give 3, so the summary opens without any photo check.
        int count = 0;
        if(items != null) {
            Set<String> keys = items.keySet();
            for(String key : keys) {
                DsaAntechPickupItemData item = items.get(key);
                if(item != null)
                    count += item.count.intValue();
            }
        }

        if(count > 0)
            openPickupSummary();
        else
            checkPhotoAttachments();
    }

    /**
     * Check if there are photo attachments that were added.
     * If there are no photo attachments, then show an error.
     */
    private void checkPhotoAttachments() {
        boolean hasAttachments = false;

        // Opens the summary at the first attachment whose type matches PHOTO, ignoring case, and
        // stops scanning. A list holding only signatures falls through to the error toast.
        if(attachments != null && attachments.size() > 0) {
            for(DsaAntechPickupItemAttachment attachment : attachments) {
                if(attachment.type != null && attachment.type.equalsIgnoreCase(AttachmentTypes.PHOTO.getValue()))
                    hasAttachments = true;

                if(hasAttachments) {
                    openPickupSummary();
                    break;
                }
            }
        }

        if(!hasAttachments)
            showToast(getString(R.string.error_message_antech_pod_photo_required));
    }

    /**
     * Collect the attachments, package information, and items
     * and show a summary before submitting the package details.
     */
    private void openPickupSummary() {
        if(!isAdded())
            return;

        PhoneDsaAntechPickupSummaryFragment f = new PhoneDsaAntechPickupSummaryFragment();
        f.setPack(pack);
        f.setFilePod(filePod);
        f.setFlagData(flagData);
        f.setItems(items);
        // The summary receives the same attachment list that this screen edits and saves.
        f.setAttachments(attachments);
        ((BaseSprintDriveActivity)getActivity()).openFragment(f, R.id.mainContent, PhoneDsaAntechPickupSummaryFragment.TAG, true, TAG);
    }

    /**
     * Grid Methods
     */
    private void onSelectGridItem(int position) {
        // The last grid cell adds a new attachment
        if(position == adapter.getCount() - 1) {
            // With an adapter count of 4, position 3 arrives here and positions 0 to 2 open
            // review.
            addAttachment(position);
        }
        else {
            openReviewAttachment(position);
        }
    }

    /**
     * The position argument is not used; the dialog supplies its own index to onSelectItem.
     */
    private void addAttachment(int position) {
        if(!isAdded())
            return;

        DsaDialogUtils.showAntechAttachmentTypeSelection(getActivity(), new IAntechAttachmentTypeDialogCallback() {
            @Override
            public void onSelectItem(int position) {
                // Choice 0 opens the photo screen, and any other choice opens the signature
                // screen.
                if(position == 0)
                    openAttachItemPhoto();
                else
                    openAttachItemSignature();
            }

            @Override
            public void onPressCancel() {}
        });
    }

    private void openReviewAttachment(int position) {
        if(!isAdded())
            return;

        // Positions outside the attachment list are ignored, so only stored attachments can be
        // reviewed.
        if(position > -1 && position < attachments.size()) {
            String attachment = attachments.get(position).path;

            PhoneDsaReviewPhotoAttachmentFragment f = new PhoneDsaReviewPhotoAttachmentFragment();
            f.setFilePath(attachment);
            f.setCallback(new IPhoneDsaReviewPhotoAttachmentFragmentCallback() {
                @Override
                public void didDeleteAttachment(String filePath) {
                    // Removes the entry at the position captured when review was opened; the
                    // returned path is not used to find it.
                    attachments.remove(position);

                    DsaAntechPickupData.savePodAttachments(getContext(), attachments);

                    adapter.initItems();
                }
            });
            ((BaseSprintDriveActivity)getActivity()).openFragment(f, R.id.mainContent, PhoneDsaReviewPhotoAttachmentFragment.TAG, true, TAG);
        }
    }

    private void openAttachItemPhoto() {
        if(!isAdded())
            return;

        PhoneDsaCreatePhotoFragment f = new PhoneDsaCreatePhotoFragment();
        // An attachment is added only if the photo screen calls createPhotoCb with a non-empty
        // file path.
        f.setCallback(createPhotoCb);
        ((BaseSprintDriveActivity)getActivity()).openFragment(f, R.id.mainContent, PhoneDsaCreatePhotoFragment.TAG, true, TAG);
    }

    private void openAttachItemSignature() {
        if(!isAdded())
            return;

        PhoneDsaCreateSignatureFragment f = new PhoneDsaCreateSignatureFragment();
        // An attachment is added only if the signature screen calls createSignatureCb with a
        // non-empty file path.
        f.setCallback(createSignatureCb);
        ((BaseSprintDriveActivity)getActivity()).openFragment(f, R.id.mainContent, PhoneDsaCreateSignatureFragment.TAG, true, TAG);
    }
}
