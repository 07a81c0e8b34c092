/*
 * Gives fragments a LogService, a helper to style titles with the app's regular font, and control
 * of the host activity's drawer indicator. These sit beside thread-safe progress, error and toast
 * helpers. Each helper checks isAdded, fills a runnable and posts it. The runnables check isAdded
 * again when they run, since the fragment may detach in between. The progress dialog is found by
 * ProgressDialog.TAG, so showProgress and hideProgress share one dialog. isPaused follows onResume
 * and onPause.
 */
package com.lantetor.sprintdrive.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lantetor.sprintdrive.IActionBarDrawerToggleOwner;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.TypefaceOxygenRegularSpan;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ProgressDialog;

/**
 * Fragment base class with the same UI-thread helpers as BaseDialogFragment, plus a progress
 * timeout and a long toast. Work other than hideProgress is posted through
 * FragmentUtils.runOnUiThread.
 */
public class BaseFragment extends Fragment {

    /**
     * Null until onCreate runs; subclasses must not use it earlier.
     */
    protected LogService log;
    protected boolean isPaused = true;
    private ShowProgressRunnable showProgressRunnable = new ShowProgressRunnable();
    private Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            ProgressDialog progressDialog = (ProgressDialog) getFragmentManager().findFragmentByTag(ProgressDialog.TAG);
            if(progressDialog != null) {
                Log.d(BaseFragment.class.getSimpleName(), "hideProgress");
                progressDialog.dismissAllowingStateLoss();
            }
            else {
                Log.d(BaseFragment.class.getSimpleName(), "hideProgress progressDialog is null");
            }
        }
    };
    private ShowToastRunnable showToastRunnable = new ShowToastRunnable();

    public void showProgress(String message) {

        if (!isAdded()) {
            Log.d(BaseFragment.class.getSimpleName(), "showProgress fragment not added");
            return;
        }

        showProgressRunnable.setMessage(message);
        // The default timeout is 90000 ms, that is 90 seconds. It reaches ProgressDialog only when
        // a new dialog is created.
        showProgressRunnable.setTimeout(90000L);

        FragmentUtils.runOnUiThread(this, showProgressRunnable);
    }

    public void showProgress(String message, long timeout) {

        if (!isAdded()) {
            Log.d(BaseFragment.class.getSimpleName(), "showProgress fragment not added");
            return;
        }

        showProgressRunnable.setMessage(message);
        // If a dialog is already showing, only its message changes, and it keeps the timeout it
        // was created with.
        showProgressRunnable.setTimeout(timeout);

        FragmentUtils.runOnUiThread(this, showProgressRunnable);
    }

    public void hideProgress() {

        if (!isAdded()) {
            Log.d(BaseFragment.class.getSimpleName(), "hideProgress fragment not added");
            return;
        }
        
        // Posted while paused or stopped too, as BaseDialogFragment does: FragmentUtils would drop
        // it then and leave the dialog shown, and the dismissal allows state loss.
        getActivity().runOnUiThread(hideProgressRunnable);
    }

    public void showError(String error_message) {

        if (!isAdded()) {
            Log.d(BaseFragment.class.getSimpleName(), "showError fragment not added");
            return;
        }
        
        ShowErrorRunnable errorRunnable = new ShowErrorRunnable();
        // A new runnable per call, so several queued errors each keep their own text.
        errorRunnable.setError_message(error_message);

        FragmentUtils.runOnUiThread(this, errorRunnable);
    }

    public void showToast(String message) {

        if (!isAdded()) {
            Log.d(BaseFragment.class.getSimpleName(), "showToast fragment not added");
            return;
        }

        showToastRunnable.setMessage(message);
        // setMessage already resets isLong to false, so setLong must come after it; in the reverse
        // order showToastLong would show a short toast.
        showToastRunnable.setLong(false);

        FragmentUtils.runOnUiThread(this, showToastRunnable);
    }

    public void showToastLong(String message) {

        if (!isAdded()) {
            Log.d(BaseFragment.class.getSimpleName(), "showToastLong fragment not added");
            return;
        }

        showToastRunnable.setMessage(message);
        showToastRunnable.setLong(true);

        FragmentUtils.runOnUiThread(this, showToastRunnable);
    }

    public SpannableString getTitleWithCustomFont(String text) {

        // The span covers the whole text, from 0 to length.
        SpannableString s = new SpannableString(text);

        AppData appData = AppData.getInstance();
        // The font comes from the AppData singleton's font data, so that data must be loaded
        // before titles are built.
        TypefaceOxygenRegularSpan span = new TypefaceOxygenRegularSpan("", appData.getFontData().regular);
        s.setSpan(span, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log = LogService.getInstance(getContext());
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

    protected void setActionBarDrawerToggleIndicatorEnabled(boolean enabled) {
        // The host activity must implement IActionBarDrawerToggleOwner, or this cast throws
        // ClassCastException. A null toggle is skipped. syncState redraws the indicator after the
        // change.
        ActionBarDrawerToggle actionBarDrawerToggle = ((IActionBarDrawerToggleOwner) getActivity()).getActionBarDrawerToggle();
        if(actionBarDrawerToggle != null) {
            actionBarDrawerToggle.setDrawerIndicatorEnabled(enabled);
            actionBarDrawerToggle.syncState();
        }
    }

    private class ShowProgressRunnable implements Runnable {

        private String message;
        private long timeout;

        public void setMessage(String message) {
            this.message = message;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        @Override
        public void run() {

            if (!isAdded()) {
                return;
            }
            
            // Reusing the dialog found by tag stops a second progress dialog from stacking when
            // several fragments call showProgress.
            ProgressDialog progressDialog = (ProgressDialog) getFragmentManager().findFragmentByTag(ProgressDialog.TAG);

            if(progressDialog == null) {
                progressDialog = new ProgressDialog();
                progressDialog.setRetainInstance(true);
                progressDialog.setDefaultMessage(message);
                progressDialog.setTimeout(timeout);
                progressDialog.setCancelable(false);
                progressDialog.show(getFragmentManager(), ProgressDialog.TAG);
            }
            else {
                progressDialog.setMessage(message);
            }
            Log.d(BaseFragment.class.getSimpleName(), "showProgress");
        }
    }

    private class ShowErrorRunnable implements Runnable {

        private String error_message;

        public void setError_message(String error_message) {
            this.error_message = error_message;
        }

        @Override
        public void run() {

            if (!isAdded()) {
                return;
            }
            
            String formattedMessage = error_message;
            // Both null and empty messages are replaced by the default error text.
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
            Log.d(BaseFragment.class.getSimpleName(), "showError");
        }
    }

    private class ShowToastRunnable implements Runnable {

        private String message;

        private boolean isLong = false;

        public void setMessage(String message) {
            this.message = message;
            // This reset makes a plain showToast short even when the previous toast was long.
            this.isLong = false;
        }

        public void setLong(boolean aLong) {
            isLong = aLong;
        }

        @Override
        public void run() {

            if (!isAdded()) {
                return;
            }
            
            Toast toast = Toast.makeText(getActivity(), message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Log.d(BaseFragment.class.getSimpleName(), "showToast");
        }
    }

}
