/*
 * Captures a signee's signature and printed name for the pickup packages of a sprint being
 * finished, and stores both on the model. The caller passes a FinishSprintModel through setGroup.
 * Each resume sets the finishing-sprint flag and prefills the name from the first package's full
 * name. Save needs both a drawn signature and a non-empty name. A background task then renders the
 * pad to a bitmap, halves it, saves it to a file ending in .jpg, and writes the path and name into
 * every package. Only one save runs at a time, and afterwards the screen closes, or closes on the
 * next resume if it was paused.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.SignatureView;

import java.util.List;

public class PhoneDsaSignatureInputFragment extends BaseFragment {
    public static final String TAG = PhoneDsaSignatureInputFragment.class.getSimpleName();

    private SignatureView signatureView;
    private EditText etSignee;
    private FinishSprintModel group;
    /**
     * Non-null while a save is running; submit ignores taps until onPostExecute clears it.
     */
    private SaveSignatureTask saveTask;
    /**
     * Set when a save finishes while the screen is paused, so the next resume pops the screen
     * instead of showing it again.
     */
    private boolean closeOnResume;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_signature_input, null);
        signatureView = (SignatureView) v.findViewById(R.id.signatureView);
        etSignee = (EditText) v.findViewById(R.id.etSignee);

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
                submit();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[] {etSignee}, new TextView[] {btnClear, btnSave}, new TextView[] {});
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (closeOnResume) {
            // Cleared before the back press so the close happens only once.
            closeOnResume = false;
            getActivity().onBackPressed();
            return;
        }
        AppData.getInstance().setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_signature)));
        // Runs on every resume, so a name the user typed is replaced by the package's full name
        // whenever one exists.
        renderUserInput();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    private void renderUserInput() {
        if (group == null) return;
        List<FinishSprintGroupItemModel> groupItems = group.packs;
        if (groupItems == null) return;
        // Only the first package supplies the name; an empty or missing list leaves the field as
        // it is.
        if (groupItems.size() <= 0) return;
        FinishSprintGroupItemModel groupItem = groupItems.get(0);
        PackageDataModel pack = groupItem.pack;
        if (pack == null) return;
        if (pack.full_name != null) etSignee.setText(pack.full_name);
    }

    private boolean signatureHasName() {
        // Any character counts as a name, so a field of three spaces passes.
        return etSignee.getText().length() > 0;
    }

    private void submit() {
        // A tap during a running save does nothing, so two saves never overlap.
        if (saveTask != null) return;
        if (signatureView.hasSignature()) {
            if (!signatureHasName()) {
                showToast(getString(R.string.error_message_empty_signature_name));
            } else {
                saveTask = new SaveSignatureTask();
                saveTask.execute();
            }
        } else {
            showToast(getString(R.string.error_message_empty_signature));
        }
    }

    private class SaveSignatureTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Drawing the pad into a bitmap happens on the background thread, away from the UI.
            Bitmap signatureBmp = signatureView.convertToBitmap();

            // scale image to half size
            signatureBmp = Bitmap.createScaledBitmap(
                    signatureBmp,
                    signatureBmp.getWidth()/2,
                    signatureBmp.getHeight()/2,
                    true
            );
            // The file name is the current time in milliseconds plus ".jpg", so saves made at
            // different milliseconds get different names.
            String path = ImageUtils.saveBmpToFile(
                    signatureView.getContext(),
                    signatureBmp,
                    System.currentTimeMillis() + ".jpg"
            );

            // Every entry in packs is cast to FinishSprintPickupGroupItemModel, so the group must
            // hold only that type, and each entry gets the same path and the name as typed.
            if (group != null) {
                for (FinishSprintGroupItemModel item : group.packs) {
                    ((FinishSprintPickupGroupItemModel) item).signature = path;
                    ((FinishSprintPickupGroupItemModel) item).signature_name = etSignee.getText().toString();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // hasSignature is checked again before closing. If the pad was cleared during the
            // save, the screen stays open even though the file was already written. A screen left
            // during the save has nothing to close; one sent to the background closes on its next
            // resume.
            super.onPostExecute(aVoid);
            // Cleared first so a later submit can start a new save, even when the screen is not
            // closed below.
            saveTask = null;
            if (!isAdded() || !signatureView.hasSignature()) return;
            // close fragment
            if (isPaused) closeOnResume = true; else getActivity().onBackPressed();
        }
    }
}
