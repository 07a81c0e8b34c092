/*
 * Shows and edits one pickup item, picked by its index in a shared map keyed "0", "1", and so on,
 * together with the photo and signature attachments stored under the same index. When index equals
 * the map size the screen adds a new item with a count of 1. Otherwise it loads the stored type
 * and count. Saving writes the item map and the attachment map through DsaAntechPickupData, tells
 * the callback and goes back. Deleting renumbers the remaining items and their attachment lists so
 * their keys run from 0 again. The setters must run before onCreate and onResume read index,
 * item_type and items.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IAntechAttachmentTypeDialogCallback;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechItemDetailsFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaAntechItemDetailsFragmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaReviewPhotoAttachmentFragmentCallback;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A phone fragment for the driver to enter details and attachment collection for an antech pickup item.
 *
 */

public class PhoneDsaAntechItemDetailsFragment extends BaseFragment {

    /**
     * Used as the log tag, and passed to openFragment when this screen opens a photo, signature or
     * review screen.
     */
    public static final String TAG = PhoneDsaAntechItemDetailsFragment.class.getSimpleName();

    // ==================================================================================================
    // Variables and Getters/Setters
    //___________________________________________________________________________________________________

    private IPhoneDsaAntechItemDetailsFragmentCallback callback;

    /**
     * Holds the item count as text; renderValues fills it and onPressSave parses it.
     */
    private EditText etValue;
    private GridView gvPhotoCollection;

    /**
     * Position of the item in items; a value equal to items.size() means a new item, and the same
     * number as a string keys the item's attachment list.
     */
    private int index;
    /**
     * Gives the title and type of a new item; for an existing item renderValues replaces it with
     * the stored type, and onCreate treats null here as the edit case.
     */
    private String item_type;

    private PhoneDsaAntechItemDetailsFragmentAdapter adapter;

    /**
     * Keyed by the decimal index string; save changes the map given to setItems in place, while
     * delete builds a new map and points this field at it.
     */
    private HashMap<String, DsaAntechPickupItemData> items;

    /**
     * Shown by the grid and saved under this item's index; the same list is given to the adapter
     * in onCreate.
     */
    private List<DsaAntechPickupItemAttachment> attachments;

    public void setItem_type(String item_type) {
        this.item_type = item_type;
    }

    public void setItems(HashMap<String, DsaAntechPickupItemData> items) {
        this.items = items;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCallback(IPhoneDsaAntechItemDetailsFragmentCallback callback) {
        this.callback = callback;
    }

    // ==================================================================================================
    // Overrides
    //___________________________________________________________________________________________________

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null item_type marks an existing item, so only then is the delete menu enabled and the
        // stored attachments for this index loaded.
        if (item_type == null) {
            setHasOptionsMenu(true);

            HashMap<String, List<DsaAntechPickupItemAttachment>> attachmentMap = DsaAntechPickupData.getAttachments(getContext());
            attachments = attachmentMap.get(Integer.toString(index));
        }
        // A new item, or an index with no stored entry, starts with an empty list so the add, size
        // and save calls always have a list to work on.
        if (attachments == null) {
            attachments = new ArrayList<DsaAntechPickupItemAttachment>();
        }

        // The grid built in onCreateView uses this adapter, so onCreate has to run first.
        adapter = new PhoneDsaAntechItemDetailsFragmentAdapter(getContext(), attachments);
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_item_details, null);

        // Item/Value Section
        etValue = (EditText) v.findViewById(R.id.etValue);

        // Collection Section
        TextView tvAttachmentsTitle = (TextView) v.findViewById(R.id.tvAttachmentsTitle);
        gvPhotoCollection = (GridView) v.findViewById(R.id.gvPhotoCollection);
        gvPhotoCollection.setAdapter(adapter);
        // Each cell tap goes to onSelectGridItem, which tells the add cell apart from the existing
        // attachments.
        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelectGridItem(position);
            }
        });

        // Buttons
        Button btnBack  = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener can still fire after the fragment is detached, when getActivity()
                // returns null; the guard stops the cast and the back press.
                if (!isAdded()) return;
                ((BaseSprintDriveActivity)getActivity()).hideKeyboard();
                getActivity().onBackPressed();
            }
        });

        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) return;
                onPressSave();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{
                etValue,
                tvAttachmentsTitle
        }, new TextView[]{
                btnBack,
                btnSave
        }, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarDrawerToggleIndicatorEnabled(false);

        // Runs on every resume, so coming back from a photo or signature screen resets the count
        // field to the stored count, or to 1 for a new item.
        renderValues();

        // Refreshes the grid after a child screen has added or removed attachments.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the incident report menu resource, but only its delete item is handled below, and
        // the menu shows only when onCreate enabled it.
        inflater.inflate(R.menu.incident_report_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ab_menu_incident_report_delete) {
            Log.d(TAG, "Selected Delete");
            deletePickupItem();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // ==================================================================================================
    // Interaction and Logic
    //___________________________________________________________________________________________________

    private void renderValues() {
        String title = null;

        String item_type = this.item_type;

        // items must be set before resume, because a null map fails here.
        Log.d(TAG, "renderValues index=" + index + ", items.size=" + items.size());

        // Example: with keys "0" and "1", index 2 is a new item titled from the format string and
        // filled with 1, while index 1 loads item "1".
        if (index == items.size()) {
            String format = getString(R.string.format_antech_add_item);
            title = String.format(format, this.item_type);
            etValue.setText("1");
        } else {
            // An existing item takes its type from storage and overwrites whatever setItem_type
            // gave; an index below the size must be a present key.
            this.item_type = items.get(Integer.toString(index)).type;
            title = this.item_type;
            String count = items.get(Integer.toString(index)).count.toString();
            etValue.setText(count);
        }

        if (title != null) {
            ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle(getTitleWithCustomFont(title));
        }
    }

    private void onPressSave() {
        if (!isAdded()) return;

        String countStr = etValue.getText().toString();

        // An empty field, text that is not a whole number, zero or a negative count falls through
        // to the toast.
        if (countStr.length() > 0) {
            BigInteger count;
            try {
                // BigInteger takes any number of digits with an optional sign, so large input
                // cannot overflow; text it rejects becomes zero and fails the next check. Example:
                // "007" gives 7 and passes, "-3" fails, "2.5" throws and becomes 0.
                count = new BigInteger(countStr);
            } catch (NumberFormatException e) {
                count = BigInteger.ZERO;
            }
            if (count.signum() > 0) {
                DsaAntechPickupItemData item = new DsaAntechPickupItemData();

                // A new item uses index as its key and the type from the setter; an existing item
                // keeps its stored key and type, so only its count changes.
                if (index == items.size()) {
                    item.index = Integer.toString(index);
                    item.type = this.item_type;
                } else {
                    item.index = items.get(Integer.toString(index)).index;
                    item.type = items.get(Integer.toString(index)).type;
                }

                // Parsing again cannot throw here, because the same text already parsed above.
                item.count = new BigInteger(countStr);

                // For a new item the key equals the old size, so the keys stay consecutive, e.g.
                // "0" and "1" plus "2".
                items.put(item.index, item);
                DsaAntechPickupData.saveItems(getContext(), items);

                // adjust our currently item related data
                persistAttachments();

                // The callback runs only after both save calls have been made.
                if (callback != null) callback.onSave();

                ((BaseSprintDriveActivity)getActivity()).hideKeyboard();
                // Returning here skips the error toast below.
                getActivity().onBackPressed();
                return;
            }
        }

        showToast(getString(R.string.error_message_antech_pickup_no_item_count));
    }

    private void deletePickupItem() {
        if (!isAdded()) return;

        // Nothing changes unless the driver confirms; onNoPress leaves all state as it is.
        DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.dialog_message_confirm_delete_antech_pickup_item), getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener() {
            @Override
            public void onYesPress() {
                items.remove(Integer.toString(index));

                // Emptying the list makes persistAttachments below remove this index's entry
                // instead of writing it back.
                attachments = new ArrayList<DsaAntechPickupItemAttachment>();
                HashMap<String, DsaAntechPickupItemData> updatedItems = new HashMap<String, DsaAntechPickupItemData>();
                HashMap<String, List<DsaAntechPickupItemAttachment>> attachmentMap = DsaAntechPickupData.getAttachments(getContext());
                HashMap<String, List<DsaAntechPickupItemAttachment>> updatedAttachments = new HashMap<String, List<DsaAntechPickupItemAttachment>>();
                // The remaining items are numbered from 0 in whatever order keySet() iterates.
                Set<String> keys = items.keySet();
                for (String key : keys) {
                    List<DsaAntechPickupItemAttachment> itemAttachments = attachmentMap.get(key);
                    if (itemAttachments != null) {
                        // updatedItems.size() is read before the item is put, so each item and its
                        // attachment list get the same new key. Example: if keys 0 and 2 remain
                        // after deleting 1 and iterate in that order, they become 0 and 1, and
                        // their lists move to match.
                        updatedAttachments.put(Integer.toString(updatedItems.size()), itemAttachments);
                    }
                    DsaAntechPickupItemData itemCopy = new DsaAntechPickupItemData();
                    itemCopy.index = Integer.toString(updatedItems.size());
                    // The copy gets an index field equal to its new key; count and type carry
                    // over.
                    itemCopy.count = items.get(key).count;
                    itemCopy.type = items.get(key).type;
                    updatedItems.put(Integer.toString(updatedItems.size()), itemCopy);
                }

                // The renumbered map is saved before this item's attachment entry is dropped. The
                // attachments, rekeyed to match, are saved next. Only then does items point at it.
                DsaAntechPickupData.saveItems(getContext(), updatedItems);
                persistAttachments();
                DsaAntechPickupData.saveAttachments(getContext(), updatedAttachments);
                // From here the fragment reads the renumbered map; the map passed to setItems only
                // had the deleted key removed.
                items = updatedItems;

                if (callback != null) callback.onSave();

                ((BaseSprintDriveActivity)getActivity()).hideKeyboard();
                getActivity().onBackPressed();
            }

            @Override
            public void onNoPress() {

            }
        });
    }

    private void onSelectGridItem(int position) {
        // The last grid position is treated as the add cell; every other position opens the
        // attachment at that position.
        if (position == adapter.getCount() - 1) {
            addAttachment(position);
        } else {
            openReviewAttachment(position);
        }
    }

    private void addAttachment(final int position) {
        if (!isAdded()) return;

        // Dialog choice 0 opens the photo screen and any other choice opens the signature screen.
        DsaDialogUtils.showAntechAttachmentTypeSelection(getActivity(), new IAntechAttachmentTypeDialogCallback() {
            @Override
            public void onSelectItem(int position) {
                if (position == 0) {
                    openAttachItemPhoto();
                } else {
                    openAttachItemSignature();
                }
            }

            @Override
            public void onPressCancel() {

            }
        });
    }

    private void openAttachItemPhoto() {
        if (!isAdded()) return;

        PhoneDsaCreatePhotoFragment fragment = new PhoneDsaCreatePhotoFragment();
        fragment.setCallback(createPhotoCb);
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaCreatePhotoFragment.TAG, true, TAG);
    }

    /**
     * Called by the photo screen with the saved file's path; a null or empty path adds nothing.
     */
    private IPhoneDsaCreateAttachmentCallback createPhotoCb = new IPhoneDsaCreateAttachmentCallback() {
        @Override
        public void onFileCreated(String path, String note) {
            if (path != null && path.length() > 0) {
                DsaAntechPickupItemAttachment attachment = new DsaAntechPickupItemAttachment();
                // The new attachment is numbered by the list size before adding, e.g. "2" when two
                // already exist.
                attachment.item_index = Integer.toString(attachments.size());
                attachment.path = path;
                attachment.type = AttachmentTypes.PHOTO.getValue();
                attachment.note = note;
                attachments.add(attachment);
                // The grid is rebuilt and the list saved under this index at once, so the
                // attachment is stored even if the item itself is never saved.
                adapter.initItems();
                persistAttachments();
            }
        }
    };

    private void openAttachItemSignature() {
        if (!isAdded()) return;

        PhoneDsaCreateSignatureFragment fragment = new PhoneDsaCreateSignatureFragment();
        fragment.setCallback(createSignatureCb);
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaCreateSignatureFragment.TAG, true, TAG);
    }

    /**
     * Works like the photo callback but records the signature type.
     */
    private IPhoneDsaCreateAttachmentCallback createSignatureCb = new IPhoneDsaCreateAttachmentCallback() {
        @Override
        public void onFileCreated(String path, String note) {
            if (path != null && path.length() > 0) {
                DsaAntechPickupItemAttachment attachment = new DsaAntechPickupItemAttachment();
                attachment.item_index = Integer.toString(attachments.size());
                attachment.path = path;
                attachment.type = AttachmentTypes.SIGNATURE.getValue();
                attachment.note = note;
                attachments.add(attachment);
                adapter.initItems();
                persistAttachments();
            }
        }
    };

    /**
     * Reads the whole stored map, replaces or removes only this index's entry and writes the map
     * back, leaving other items' lists unchanged. An empty list removes the key, so an item
     * without attachments has no entry.
     */
    private void persistAttachments() {
        HashMap<String, List<DsaAntechPickupItemAttachment>> attachmentMap = DsaAntechPickupData.getAttachments(getContext());
        if (attachments.size() == 0) {
            attachmentMap.remove(Integer.toString(index));
        } else {
            attachmentMap.put(Integer.toString(index), attachments);
        }
        DsaAntechPickupData.saveAttachments(getContext(), attachmentMap);
    }

    private void openReviewAttachment(final int position) {
        if (!isAdded()) return;

        // Positions outside the list, such as the add cell, are ignored.
        if (position > -1 && position < attachments.size()) {
            String attachment = attachments.get(position).path;
            PhoneDsaReviewPhotoAttachmentFragment fragment = new PhoneDsaReviewPhotoAttachmentFragment();
            fragment.setFilePath(attachment);
            fragment.setCallback(new IPhoneDsaReviewPhotoAttachmentFragmentCallback() {
                @Override
                public void didDeleteAttachment(String filePath) {
                    // Removes by the position captured when the review opened, then saves the list
                    // and rebuilds the grid.
                    attachments.remove(position);
                    persistAttachments();
                    adapter.initItems();
                }
            });
            ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaReviewPhotoAttachmentFragment.TAG, true, TAG);
        }
    }

}
