/*
 * Lets the driver type one delivery note for a finished sprint group and copies it to every
 * package in that group. The caller must call setGroup before the dialog resumes, because onResume
 * shows the first package's address as the sprint value. Done saves and dismisses only when the
 * text field is non-empty. Close and cancel dismiss without writing anything.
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

public class TabletAddNotesDialog extends BaseDialogFragment {

    public static final String TAG = TabletAddNotesDialog.class.getSimpleName();

    /**
     * Both views are assigned in onCreateView and later read by renderSprint, fieldsOk and
     * saveNotes.
     */
    private TextView tvSprintValue;
    private EditText etDescription;

    /**
     * Set from outside. Its packs list is read for display and written by saveNotes.
     */
    private FinishSprintModel group;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_FRAME with the app theme drops the standard dialog frame, so the inflated
        // layout draws its own dialog look.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tablet_add_notes, null);

        // A transparent window background leaves only the layout's own background visible around
        // its content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView tvAddNotesDialogTitle = v.findViewById(R.id.tvAddNotesDialogTitle);
        final TextView tvSprintLabel = v.findViewById(R.id.tvSprintLabel);

        tvSprintValue = v.findViewById(R.id.tvSprintValue);
        etDescription = v.findViewById(R.id.etDescription);

        View ivClose = v.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button btnDone = v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input keeps the dialog open and only shows a toast, so the typed text is
                // not lost.
                if(fieldsOk()) {
                    saveNotes();

                    dismiss();
                }
                else {
                    showToast(getString(R.string.dialog_message_delivery_notes_empty));
                }
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[] {tvSprintLabel, tvSprintValue, etDescription},
                new TextView[] {btnCancel, btnDone, tvAddNotesDialogTitle},
                new TextView[] {}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rendering on resume uses whatever group was set after creation. It needs a non-null
        // group with at least one pack.
        renderSprint();
    }

    // ------------------------------------------------------------------------------------------//
    // PUBLIC METHODS
    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    // ------------------------------------------------------------------------------------------//
    // PRIVATE METHODS
    private void renderSprint() {
        // Only the first package's address is shown, whatever the number of packages in the group.
        PackageDataModel pack = group.packs.get(0).pack;

        String formattedAddress = getString(R.string.default_string);

        // The default string is passed in together with the pack, and whatever AddressDataUtil
        // returns is displayed.
        formattedAddress = AddressDataUtil.getFormattedAddress(pack, formattedAddress);

        tvSprintValue.setText(formattedAddress);
    }

    private boolean fieldsOk() {
        // Any character counts as filled: a single space passes, while an empty field fails.
        return etDescription.getText().length() > 0;
    }

    private void saveNotes() {
        String deliveryNotes = etDescription.getText().toString();

        // With no group set, the text is dropped, although the Done handler still dismisses the
        // dialog.
        if(group != null) {
            for (FinishSprintGroupItemModel item : group.packs) {
                // The cast assumes every item in packs is a delivery item; any other subtype
                // throws ClassCastException here.
                FinishSprintDeliveryGroupItemModel delivery = (FinishSprintDeliveryGroupItemModel) item;
                delivery.notes = deliveryNotes;
            }
        }
    }

}
