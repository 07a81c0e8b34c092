/*
 * Collects a drawn signature and the signee's name, stores both, and hands the finish-sprint data
 * off for processing. Save first checks that a signature exists and that the name is non-empty.
 * The bitmap is captured on the UI thread, then scaled and written to a JPEG file in the
 * background, and the file path and name are stored. The collected data is then processed behind a
 * progress indicator, sync timestamps are reset, the sprint list is refreshed and the back stack
 * is cleared. If the signature view is minimized when Save is pressed, the saving flag defers the
 * save until the view's next layout change.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.ISignatureViewLayoutChange;
import com.lantetor.sprintdrive.views.custom.SignatureView;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;

public class PhoneDsaFinishSprintSignatureFragment extends BaseFragment {

    public static final String TAG = PhoneDsaFinishSprintSignatureFragment.class.getSimpleName();

    private SignatureView signatureView;
    private EditText etSignee;
    /**
     * Pending-save flag. submit sets it when the signature view is minimized, and the next layout
     * callback consumes and clears it.
     */
    private boolean saving;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_phone_dsa_finish_sprint_signature, null);

        signatureView = (SignatureView)v.findViewById(R.id.signatureView);

        signatureView.setCallback(new ISignatureViewLayoutChange() {
            @Override
            public void onUpdate(boolean changed, int l, int t, int r, int b) {

                Log.d(TAG, "signatureView ISignatureViewLayoutChange");

                // The flag is cleared whether or not the save starts. If the view is still
                // minimized after this layout pass, the request is dropped and Save must be
                // pressed again.
                if (saving) {

                    if (!signatureView.isMinimized()) {
                        SaveSignatureTask saveSignatureTask = new SaveSignatureTask();
                        saveSignatureTask.execute();
                    }
                    saving = false;
                }
            }
        });

        etSignee = (EditText)v.findViewById(R.id.etSignee);

        Button btnClear = (Button)v.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        Button btnSave = (Button)v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        TextView tvHint = (TextView)v.findViewById(R.id.tvHint);

        FontUtils.setTypeFaceForViews(new TextView[] {etSignee, tvHint}
                , new TextView[] {btnClear, btnSave}
                , new TextView[] {});

        return v;
    }

    // fragment lifecycle methods

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume and reset in onStop, so the shared flag stays tied to this screen
        // being in the foreground.
        AppData.getInstance().setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_signature)));
    }

    @Override
    public void onStop() {

        Log.d(TAG, "onStop");
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    // other methods

    private boolean signatureHasName() {

        // Any non-empty text counts, including text made only of spaces.
        return etSignee.getText().length() > 0;
    }

    private void submit() {

        if (signatureView.hasSignature()) {
            if (signatureHasName()) {
                boolean minimized = signatureView.isMinimized();
                Log.d(TAG, "submit minimized=" + minimized);
                // Hiding the keyboard changes the layout. The save then starts from the layout
                // callback once the view is no longer minimized.
                if (signatureView.isMinimized()) {
                    ((BaseSprintDriveActivity) getActivity()).hideKeyboard();
                    saving = true;
                } else {
                    // The view is already full size, so the save can start at once.
                    SaveSignatureTask saveSignatureTask = new SaveSignatureTask();
                    saveSignatureTask.execute();
                }
            }
            else {
                showToast(getString(R.string.error_message_empty_signature_name));
            }
        }
        else {
            showToast(getString(R.string.error_message_empty_signature));
        }
    }

    // helper classes

    private class SaveSignatureTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured from the view in onPreExecute, then replaced by its half-size copy in
         * doInBackground.
         */
        private Bitmap signatureBmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Drawing the view into a bitmap touches the view, so it is done here on the UI thread
            // rather than in doInBackground.
            signatureBmp = signatureView.convertToBitmap();
        }

        /**
         * Integer division halves each side, so an 801x400 bitmap becomes 400x200. The file path
         * and the name are then stored for processing.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // scale the signature down to half size before saving
            signatureBmp = Bitmap.createScaledBitmap(signatureBmp, signatureBmp.getWidth() / 2, signatureBmp.getHeight() / 2, true);
            // The file name is the current time in milliseconds plus .jpg, so each save writes a
            // new file.
            String path = ImageUtils.saveBmpToFile(getActivity(), signatureBmp, System.currentTimeMillis() + ".jpg");
            String signature_name = etSignee.getText().toString();
            DsaFedExFinishSprintData.saveSignatureFile(getContext(), path);
            // The name is read from the text field when the task runs, not when Save was pressed.
            DsaFedExFinishSprintData.saveSignatureName(getContext(), signature_name);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Processing starts only if the view still holds a signature. If it was cleared in the
            // meantime, nothing is processed and the screen stays open.
            if (signatureView.hasSignature()) {
                // The progress indicator gets a timeout of 180 * 1000 = 180000 ms, which is three
                // minutes.
                showProgress(getString(R.string.label_loader_saving), 180 * 1000L);

                // The application context is kept so the nested callbacks need nothing from the
                // fragment, which may be detached by the time processing ends.
                final Context appContext = getContext().getApplicationContext();
                DsaFedExFinishSprintData.processData(getContext(), new DsaFedExFinishSprintData.IProcessDataCallback() {
                    @Override
                    public void onFinishedProcessing() {
                        // Both timestamps are reset to 0 once the data has been processed, before
                        // the sprint list refresh starts.
                        AppSettingsUtils.setLastSync(appContext, 0L);
                        AppStateUtils.setLastShownCheckDetails(appContext, 0L);

                        DsaSprintListViewData.getInstance(appContext).update(new ISprintListViewDataCallback() {
                            @Override
                            public void onUpdateData() {
                                // The progress is hidden before the attachment check, so it is
                                // dismissed even if the fragment has left. Navigation happens only
                                // while the fragment is still attached.
                                hideProgress();
                                if (!isAdded()) return;
                                ((BaseSprintDriveActivity) getActivity()).hideKeyboard();
                                ((PhoneMainActivity) getActivity()).clearBackStack();
                            }
                        });
                    }
                });
            }
        }
    }
}
