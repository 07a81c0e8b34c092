/*
 * Gives dialog fragments helpers to show or hide a progress dialog, an error alert and a short
 * centred toast from any thread. Each public method returns early when the fragment is not added,
 * then posts a runnable to the activity's UI thread. The progress and toast helpers reuse one
 * runnable each, so a later call made before the earlier post runs overwrites its message. The
 * progress dialog is looked up by ProgressDialog.TAG, which lets show and hide act on the same
 * instance.
 */
package com.lantetor.sprintdrive.views;

import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.Toast;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ProgressDialog;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Starts true until the first onResume; it only mirrors the lifecycle here and is left for
     * subclasses to read.
     */
    protected boolean isPaused = true;
    private ShowProgressRunnable showProgressRunnable = new ShowProgressRunnable();
    private Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time because the fragment can be detached between posting and
            // running.
            if (!isAdded()) {
                return;
            }
            ProgressDialog progressDialog = (ProgressDialog) getFragmentManager().findFragmentByTag(ProgressDialog.TAG);
            if(progressDialog != null) {
                // Allowing state loss lets the dismissal go through even after the activity has
                // saved its state, where a plain dismiss would throw.
                progressDialog.dismissAllowingStateLoss();
            }
        }
    };
    private ShowToastRunnable showToastRunnable = new ShowToastRunnable();

    public void showProgress(String message) {
        if (!isAdded()) {
            return;
        }
        
        // The runnable is shared, so two quick calls may both show only the second message.
        showProgressRunnable.setMessage(message);
        getActivity().runOnUiThread(showProgressRunnable);
    }

    public void hideProgress() {
        if (!isAdded()) {
            return;
        }
        
        getActivity().runOnUiThread(hideProgressRunnable);
    }

    public void showError(String error_message) {
        if (!isAdded()) {
            return;
        }
        
        // A fresh runnable per call keeps each queued error's own message, unlike progress and
        // toast.
        ShowErrorRunnable errorRunnable = new ShowErrorRunnable();
        errorRunnable.setMessage(error_message);
        getActivity().runOnUiThread(errorRunnable);
    }

    public void showToast(String message) {
        if (!isAdded()) {
            return;
        }
        
        showToastRunnable.setMessage(message);
        getActivity().runOnUiThread(showToastRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    private class ShowProgressRunnable implements Runnable {

        private String message;

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            ProgressDialog progressDialog = (ProgressDialog) getFragmentManager().findFragmentByTag(ProgressDialog.TAG);

            // An existing dialog only gets its text updated. A new one is retained across
            // configuration changes and cannot be cancelled, so only hideProgress closes it.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog();
                progressDialog.setRetainInstance(true);
                progressDialog.setDefaultMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show(getFragmentManager(), ProgressDialog.TAG);
            }
            else {
                progressDialog.setMessage(message);
            }
        }
    }

    private class ShowErrorRunnable implements Runnable {

        private String error_message;

        public void setMessage(String error_message) {
            this.error_message = error_message;
        }

        @Override
        public void run() {
            String formattedMessage = error_message;
            // Both a null and an empty message fall back to the default error text.
            if(formattedMessage == null) {
                formattedMessage = getString(R.string.error_message_default);
            }
            if(formattedMessage.length() == 0) {
                formattedMessage = getString(R.string.error_message_default);
            }
            DialogUtils.displayAlert(
                    getActivity(),
                    getString(R.string.dialog_title_error),
                    formattedMessage,
                    getString(R.string.button_ok), null);
        }
    }

    private class ShowToastRunnable implements Runnable {

        private String message;

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
