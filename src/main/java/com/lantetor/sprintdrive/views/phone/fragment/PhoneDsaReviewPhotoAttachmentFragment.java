/*
 * Shows a photo file full screen while a sprint is being finished, and lets the user delete it
 * after confirming. The caller supplies the file path and a callback before the screen resumes.
 * Each resume loads the image through Picasso, sized to the space left below the action bar, and
 * sets the app-wide finishing-sprint flag, which onStop clears. Discard asks for confirmation,
 * deletes the file on a background thread, reports the path to the callback and then pops the
 * screen with a back press.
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
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaReviewPhotoAttachmentFragmentCallback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhoneDsaReviewPhotoAttachmentFragment extends BaseFragment {
    public static final String TAG = PhoneDsaReviewPhotoAttachmentFragment.class.getSimpleName();
    private ImageView ivIncidentPhoto;
    private Button btnDiscard;
    private IPhoneDsaReviewPhotoAttachmentFragmentCallback callback;

    /**
     * Path of the photo file, set through setFilePath before the screen resumes; while it is null
     * nothing is drawn and discard deletes nothing, yet the screen still closes.
     */
    private String filePath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_finish_sprint_photo_review, null);
        ivIncidentPhoto = (ImageView) v.findViewById(R.id.ivIncidentPhoto);

        btnDiscard = (Button) v.findViewById(R.id.btnDiscard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressDiscard();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[] {}, new TextView[] {btnDiscard}, new TextView[] {});
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the drawer toggle while the photo is reviewed; onStop shows it again.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_review_attachment)));
        // The app-wide finishing-sprint flag is true only from this resume until the next stop.
        AppData.getInstance().setFinishingSprint(true);

        // Loading runs on every resume, so the photo is drawn again when the screen comes back
        // from the background.
        renderAttachment();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    public void setCallback(IPhoneDsaReviewPhotoAttachmentFragmentCallback callback) {
        this.callback = callback;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private void renderAttachment() {
        // load image
        if (this.filePath == null) return;
        String picFile = this.filePath;
        if (picFile != null) {
            ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The photo fills the space below the action bar minus the button panel height. On a
            // 1080 by 1920 screen with a 168 px bar and a 144 px panel it is resized to 1080 by
            // 1608 and center-cropped, and the error drawable appears if the file can't be loaded.
            float button_height = getResources().getDimension(R.dimen.panel_button_two_item_height);

            Picasso.with(getActivity()).load(Uri.fromFile(new File(picFile)))
                    .resize(metrics.widthPixels, metrics.heightPixels - (actionBar.getHeight() + (int) button_height))
                    .centerCrop()
                    .error(R.drawable.file_image_818181)
                    .into(ivIncidentPhoto);

        }
    }

    private void onPressDiscard() {
        // Taps after the fragment is detached are ignored, since the confirmation dialog needs
        // getString and getActivity from an attached fragment.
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
                        // The file is deleted on a background thread; onPostExecute then reports
                        // the deletion and closes the screen on the main thread.
                        DeleteAttachmentTask task = new DeleteAttachmentTask();
                        task.execute();
                    }

                    @Override
                    public void onNoPress() {

                    }
                }
        );
    }

    /**
     * Deletes the photo file, tells the callback which path was removed and leaves the screen with
     * a back press if it is still attached.
     */
    private class DeleteAttachmentTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (filePath == null) return null;

            String picFile = filePath;
            if (picFile != null) {
                ImageUtils.deleteFileFullPath(picFile);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The delete call's outcome is not checked, so the callback hears about the path
            // whenever one was set and a callback is present.
            if (filePath != null && callback != null) callback.didDeleteAttachment(filePath);
            // close this fragment
            if (isAdded()) getActivity().onBackPressed();
        }
    }
}
