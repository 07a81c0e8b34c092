/*
 * Shows one barcode attachment photo and lets the user delete it. setAttachment must be called
 * before the fragment resumes; onResume then loads the image file with Picasso, sized to fill the
 * screen below the action bar and above the button panel. Discard asks for confirmation, and
 * DeleteAttachmentTask then removes the barcode-to-file record and the file itself off the main
 * thread before going back. While the fragment is visible, the drawer toggle is disabled and the
 * finishing-sprint flag is set; onStop restores both.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaWarehousePickupSummaryFragmentAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhoneDsaWarehousePhotoReviewFragment extends BaseFragment {

    public final static String TAG = PhoneDsaWarehousePhotoReviewFragment.class.getSimpleName();

    private ImageView ivIncidentPhoto;
    private Button btnDiscard;

    /**
     * Supplies the barcode and the photo's full file path; it is null until setAttachment is
     * called.
     */
    private PhoneDsaWarehousePickupSummaryFragmentAdapter.BarcodeAttachment attachment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_dsa_finish_sprint_photo_review, null);

        ivIncidentPhoto = (ImageView) view.findViewById(R.id.ivIncidentPhoto);

        btnDiscard = (Button) view.findViewById(R.id.btnDiscard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressDiscard();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{btnDiscard},
                new TextView[]{});

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(
                getTitleWithCustomFont(getString(R.string.label_fragment_title_review_attachment)));

        AppData.getInstance().setFinishingSprint(true);

        renderAttachment();
    }

    @Override
    public void onStop() {

        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    public void setAttachment(
            PhoneDsaWarehousePickupSummaryFragmentAdapter.BarcodeAttachment attachment) {
        this.attachment = attachment;
    }

    private void renderAttachment() {

        // With no attachment or no path, nothing is loaded and the image view keeps its layout
        // default.
        if (null == attachment) return;

        String picFile = attachment.attachment;

        if (null != picFile) {

            ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();

            // put the image on the screen
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The target height is the screen height minus the action bar and button panel
            // heights. For example, 1920 − (168 + 144) = 1608 px. centerCrop fills that box, and a
            // file that fails to load shows the error drawable instead.
            float button_height = getResources().getDimension(R.dimen.panel_button_two_item_height);

            Picasso.with(getActivity())
                    .load(Uri.fromFile(new File(picFile)))
                    .resize(displayMetrics.widthPixels,
                            displayMetrics.heightPixels - (actionBar.getHeight() +
                                    (int) button_height))
                    .centerCrop()
                    .error(R.drawable.file_image_818181)
                    .into(ivIncidentPhoto);
        }
    }


    private void onPressDiscard() {

        if (!isAdded()) return;

        showConfirmDelete();
    }

    private void showConfirmDelete() {

        DialogUtils.showConfirmationDialog(getActivity(),
                getString(R.string.dialog_title_warning),
                getString(R.string.dialog_message_delete_photo),
                getString(R.string.button_yes),
                getString(R.string.button_no), new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {

                        // The task runs only when the user confirms; No leaves the photo and
                        // screen unchanged.
                        DeleteAttachmentTask task = new DeleteAttachmentTask();
                        task.execute();
                    }

                    @Override
                    public void onNoPress() {

                    }
                });
    }

    private class DeleteAttachmentTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // The stored record for this barcode and path is removed before the file is deleted.
            // When the attachment or its path is null, nothing is removed, but onPostExecute still
            // navigates back.
            if (null != attachment) {
                String picFile = attachment.attachment;

                if (null != picFile) {

                    DsaWarehousePickupData.removeFromBarcodeAttachments(getContext(),
                            attachment.barcode,
                            picFile);
                    ImageUtils.deleteFileFullPath(picFile);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The fragment may be detached while the background work runs, so it only goes back
            // when still attached.
            if (!isAdded()) return;
            getActivity().onBackPressed();

        }
    }
}
