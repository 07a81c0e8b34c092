/*
 * Shows the delivery address of a group's first package and lets the driver type notes that are
 * written onto every package item in that group. The host must call setGroup before the dialog
 * resumes, and may call setCallback. On Done, empty text only shows a toast. Otherwise the notes
 * are saved, a callback that reports a pickup is told to switch to scan mode, and the dialog
 * closes. Close and Cancel dismiss without saving anything.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseDialogFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletGuidedUIAddNotesDialogCallback;

public class TabletGuidedUIAddNotesDialog extends BaseDialogFragment {
    public static final String TAG = TabletGuidedUIAddNotesDialog.class.getSimpleName();

    /**
     * Read in onResume, renderSprint and saveNotes; when it is still null at resume the dialog
     * dismisses itself rather than rendering.
     */
    private FinishSprintModel group;

    private TextView tvSprintValue;
    private EditText etDescription;

    private ITabletGuidedUIAddNotesDialogCallback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the default dialog frame, so only the inflated layout and the
        // transparent window background set in onCreateView give the dialog its look.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tablet_add_notes, null);

        // Transparent Background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvAddNotesDialogTitle = (TextView) v.findViewById(R.id.tvAddNotesDialogTitle);

        TextView tvSprintLabel = (TextView) v.findViewById(R.id.tvSprintLabel);
        tvSprintValue = (TextView) v.findViewById(R.id.tvSprintValue);

        etDescription = (EditText) v.findViewById(R.id.etDescription);

        View ivClose = v.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notes are saved before the callback runs, so the group items already hold the
                // text when scan mode is switched on.
                if (fieldsOk()) {
                    // Save notes
                    saveNotes();
                    // The callback is optional; without one, Done only saves and dismisses.
                    if (callback != null && callback.hasPickup()) {
                        callback.switchScanMode();
                    }
                    dismiss();
                } else {
                    showToast(getString(R.string.dialog_message_delivery_notes_empty));
                }
            }
        });

        // Font
        FontUtils.setTypeFaceForViews(new TextView[]{tvSprintLabel, tvSprintValue, etDescription},
                new TextView[]{btnCancel, btnDone, tvAddNotesDialogTitle}, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // renderSprint dereferences group, so a dialog shown without setGroup closes here instead
        // of failing.
        if (group == null) {
            dismiss();
            return;
        }
        renderSprint();
    }

    public void setCallback(ITabletGuidedUIAddNotesDialogCallback callback) {
        this.callback = callback;
    }

    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    private void renderSprint() {
        // Only the first item's package is shown, so packs must hold at least one item, since
        // get(0) on an empty list throws.
        PackageDataModel pack = group.packs.get(0).pack;
        // The default string and the pack are both passed to AddressDataUtil, and its return value
        // is what the label shows.
        String formattedAddress = getString(R.string.default_string);

        formattedAddress = AddressDataUtil.getFormattedAddress(pack, formattedAddress);

        tvSprintValue.setText(formattedAddress);
    }

    private boolean fieldsOk() {
        // Only emptiness is checked, so whitespace alone counts as valid notes.
        return etDescription.getText().length() > 0;
    }

    private void saveNotes() {
        String deliveryNotes = etDescription.getText().toString();

        if (group != null) {
            // Every item gets the same notes string, and each is cast to
            // FinishSprintDeliveryGroupItemModel, so an item of any other type throws
            // ClassCastException.
            for (FinishSprintGroupItemModel item : group.packs) {
                ((FinishSprintDeliveryGroupItemModel) item).notes = deliveryNotes;
            }
        }
    }

}
