/*
 * Shows the stored route notifications in a list view inside an alert dialog. The rows and their
 * data come from the notifications adapter, and the dialog reports nothing back.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaNotificationsListFragmentAdapter;

/**
 * Read-only list of the stored route notifications, closed with OK.
 */
public class DsaLoadListNotificationsDialog extends DialogFragment {
    public static final String TAG = DsaLoadListNotificationsDialog.class.getSimpleName();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list view is built in code and handed to the builder, so the dialog needs no layout
        // of its own.
        ListView listView = new ListView(getContext());
        listView.setAdapter(new PhoneDsaNotificationsListFragmentAdapter(getContext()));

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_fragment_title_notifications));
        builder.setView(listView);
        // With a null listener, OK only closes the dialog.
        builder.setPositiveButton(getString(R.string.button_ok), null);
        return builder.create();
    }
}
