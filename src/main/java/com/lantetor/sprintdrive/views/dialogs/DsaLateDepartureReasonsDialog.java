/*
 * Lets the user pick one late-departure reason code from a list and returns it as a string through
 * an ITextInputDialogListener. The list and the selection state live in a
 * DsaLateDepartureReasonsDialogAdapter. That adapter is created in onCreateDialog from the codes
 * set beforehand, so setReason_codes must run before show().
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.dialogs.adapters.DsaLateDepartureReasonsDialogAdapter;

import java.util.List;

public class DsaLateDepartureReasonsDialog extends DialogFragment {
    public static final String TAG = DsaLateDepartureReasonsDialog.class.getSimpleName();

    private List<String> reason_codes;
    /**
     * Holds the current selection: the row click handler writes it and the Done handler reads it.
     */
    private DsaLateDepartureReasonsDialogAdapter adapter;
    private ITextInputDialogListener listener;
    private String message;

    public void setListener(ITextInputDialogListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReason_codes(List<String> reason_codes) {
        this.reason_codes = reason_codes;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_reasons_for_late_departure));

        View v = View.inflate(getContext(), R.layout.dialog_dsa_late_departure_reasons, null);
        builder.setView(v);

        adapter = new DsaLateDepartureReasonsDialogAdapter(getContext(), reason_codes);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // A tap only marks the row and redraws the list through notifyDataSetChanged; nothing is
        // reported until Done is pressed, so the user can still change the choice.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setPositiveButton(getString(R.string.button_all_caps_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the selection before dismissing and passes whatever getSelectedReason
                // returns to onSubmit without checking it.
                String valueStr = adapter.getSelectedReason();
                dialog.dismiss();
                if (listener != null) {
                    listener.onSubmit(valueStr);
                }
            }
        });
        // Cancel reports onCancel; because DsaDialogUtils makes this dialog non-cancelable, these
        // two buttons are the only ways to close it.
        builder.setNegativeButton(getString(R.string.button_all_caps_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        return builder.create();
    }
}
