/*
 * Shows one barcode photo attachment full-screen and lets the user discard it. The caller hands
 * over the attachment through setAttachment before the fragment resumes, and onResume then loads
 * the photo file with Picasso, sized to the free screen area. Discard asks for confirmation. A yes
 * runs a background task that drops the attachment from the stored finish-sprint data, deletes the
 * photo file and then backs out of the screen. Between onResume and onStop the shared AppData
 * finishing-sprint flag is set and the drawer toggle indicator is off.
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
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaFinishSprintSummaryFragmentAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhoneDsaFinishSprintPhotoReviewFragment extends BaseFragment {

    public static final String TAG = PhoneDsaFinishSprintPhotoReviewFragment.class.getSimpleName();

    private ImageView ivIncidentPhoto;
    private Button btnDiscard;
    /**
     * Set from outside through setAttachment. When it is null, or its file path is null, nothing
     * is shown and Discard deletes nothing.
     */
    private PhoneDsaFinishSprintSummaryFragmentAdapter.BarcodeAttachment attachment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_phone_dsa_finish_sprint_photo_review, null);

        ivIncidentPhoto = (ImageView)v.findViewById(R.id.ivIncidentPhoto);

        btnDiscard = (Button)v.findViewById(R.id.btnDiscard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressDiscard();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[] {}
                , new TextView[] {btnDiscard}
                , new TextView[] {});

        return v;
    }

    // fragment lifecycle methods

    @Override
    public void onResume() {
        super.onResume();
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_review_attachment)));

        // Raised on every resume and cleared again in onStop, so the shared flag follows whether
        // this screen is in the foreground.
        AppData.getInstance().setFinishingSprint(true);

        // Rendering on each resume also picks up an attachment set after the view was created.
        renderAttachment();
    }

    @Override
    public void onStop() {

        // Reverses the two settings made in onResume before handing off to the superclass.
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    public void setAttachment(PhoneDsaFinishSprintSummaryFragmentAdapter.BarcodeAttachment attachment) {
        this.attachment = attachment;
    }

    /**
     * Loads the attachment's photo from its local file path into the image view. Both null checks
     * return before any action bar or display work is done.
     */
    private void renderAttachment() {

        if (attachment == null) return;
        String picFile = attachment.attachment;
        if (picFile == null) return;

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();

        // Fit the photo into the screen area left below the action bar and above the buttons
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float button_height = getResources().getDimension(R.dimen.panel_button_two_item_height);
        // Example: a 1080x1920 screen with a 168 px action bar and a 144 px button panel gives a
        // 1080x1608 target. centerCrop fills that box and trims the overflow, and a failed load
        // shows the placeholder drawable instead.
        Picasso
                .with(getActivity())
                .load(Uri.fromFile(new File(picFile)))
                .resize(metrics.widthPixels, metrics.heightPixels - (actionBar.getHeight() + (int)button_height))
                .centerCrop()
                .error(R.drawable.file_image_818181)
                .into(ivIncidentPhoto);
    }

    private void onPressDiscard() {

        // getString and getActivity in the dialog need the fragment to be attached, so a tap that
        // arrives after detach is ignored.
        if (!isAdded()) return;
        showConfirmDelete();
    }

    private void showConfirmDelete() {

        DialogUtils.showConfirmationDialog(
                getActivity(),
                getString(R.string.dialog_title_warning),
                getString(R.string.dialog_message_delete_photo),
                getString(R.string.button_yes),
                getString(R.string.button_no),
                new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        // The deletion touches storage, so it runs off the UI thread. The dialog
                        // returns at once and the screen closes only in onPostExecute.
                        DeleteAttachmentTask deleteAttachmentTask = new DeleteAttachmentTask();
                        deleteAttachmentTask.execute();
                    }

                    @Override
                    public void onNoPress() {
                    }
                });
    }

    /**
     * Holds no state of its own. It reads the fragment's attachment field when it runs on the
     * background thread.
     */
    private class DeleteAttachmentTask extends AsyncTask<Void, Void, Void> {

        DeleteAttachmentTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (attachment == null) return null;
            String path = attachment.attachment;
            if (path == null) return null;
            // The stored record is matched by both barcode and path, and it is removed before the
            // file itself is deleted.
            DsaFedExFinishSprintData.removeFromBarcodeAttachments(getContext(), attachment.barcode, path);
            ImageUtils.deleteFileFullPath(path);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs whether or not anything was deleted, so Discard returns to the previous
            // screen while the fragment is still attached.
            if (!isAdded() || getActivity() == null) return;
            getActivity().onBackPressed();
        }
    }
}
