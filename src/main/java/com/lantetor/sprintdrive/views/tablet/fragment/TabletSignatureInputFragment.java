/*
 * Captures a hand-drawn signature, shrinks it, saves it as a JPEG and writes the saved path onto
 * every pack of the FinishSprintModel passed in through setGroup. On Save, an empty pad shows an
 * error dialog and keeps the screen open; otherwise the file is written, the packs are updated and
 * the screen pops back. onResume disables the drawer toggle indicator, and onStop enables it
 * again.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.SignatureView;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

public class TabletSignatureInputFragment extends BaseFragment {
    public static final String TAG = TabletSignatureInputFragment.class.getSimpleName();

    private SignatureView signatureView;

    /**
     * Supplied by setGroup before the user saves. If it is null, the file is still written, but no
     * pack receives its path.
     */
    private FinishSprintModel group;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_signature_input, null);
        Button btnClear = (Button) v.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read before saving so that the exit decision matches the check
                // inside saveSignatureToFile.
                boolean hadSignature = signatureView.hasSignature();
                saveSignatureToFile();
                // Leaves the screen only when a signature was drawn and saved.
                if (hadSignature) {
                    getActivity().onBackPressed();
                }
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[]{},
                new TextView[]{btnClear, btnSave},
                new TextView[]{}
        );

        // Looked up after the listeners are created, which works because they only dereference it
        // when clicked, after this method has returned.
        signatureView = (SignatureView) v.findViewById(R.id.signatureView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_signature)));
    }

    @Override
    public void onStop() {
        // Re-enables the indicator that onResume disabled, so screens shown after this one get the
        // drawer toggle back.
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    private void saveSignatureToFile() {
        if (signatureView.hasSignature()) {
            Bitmap signatureBmp = signatureView.convertToBitmap();
            // Halves both dimensions with filtering; integer division drops odd pixels, so 801x400
            // becomes 400x200.
            signatureBmp = Bitmap.createScaledBitmap(signatureBmp, signatureBmp.getWidth() / 2, signatureBmp.getHeight() / 2, true);

            // Named by the current time in milliseconds, so each save normally creates a new file
            // rather than overwriting an earlier signature.
            String filepath = ImageUtils.saveBmpToFile(getActivity(), signatureBmp, System.currentTimeMillis() + ".jpg");

            // update group and items with the signature
            if (group != null) {
                // Every pack gets the same path. The cast requires each pack to be a
                // FinishSprintDeliveryGroupItemModel; any other subtype throws a
                // ClassCastException partway through the loop.
                for (FinishSprintGroupItemModel item : group.packs) {
                    ((FinishSprintDeliveryGroupItemModel) item).signature = filepath;
                }
            }
        } else {
            // Shown only when nothing was drawn; no file is written, and the Save listener stays
            // on this screen.
            DialogUtils.displayAlert(getActivity(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.error_message_empty_signature),
                    getString(R.string.button_ok),
                    null);
        }
    }
}
