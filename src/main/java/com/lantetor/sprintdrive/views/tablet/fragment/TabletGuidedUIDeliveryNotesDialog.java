/*
 * Shows a frameless dialog with a list of delivery-note choices. On Done it either asks for
 * free-text notes or copies the chosen note onto every pack of the given group and then broadcasts
 * the next guided step. The adapter is built in onCreate, and both list taps and the Done handler
 * read its selection. setGroup and setCallback should be called before Done: with no group no
 * notes are written, and with no callback no follow-up broadcast is sent. All outcomes go out
 * through LocalBroadcastManager, and the dialog dismisses itself on every path.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseDialogFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletDeliveryNotesDialogAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletFinishSprintFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletGuidedUIFinishSprintFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletGuidedUIDeliveryNotesDialogCallback;

public class TabletGuidedUIDeliveryNotesDialog extends BaseDialogFragment {
    public static final String TAG = TabletGuidedUIDeliveryNotesDialog.class.getSimpleName();

    private TabletDeliveryNotesDialogAdapter adapter;
    private ITabletGuidedUIDeliveryNotesDialogCallback callback;
    private FinishSprintModel group;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than onCreateView so the list and the Done handler share one
        // adapter and its selection state.
        adapter = new TabletDeliveryNotesDialogAdapter(getContext());

        // STYLE_NO_FRAME together with the transparent window background set in onCreateView
        // leaves all visible framing to the inflated layout.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tablet_delivery_notes, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        v.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tvDeliveryNotesDialogTitle = (TextView) v.findViewById(R.id.tvDeliveryNotesDialogTitle);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap only toggles that row in the adapter; the selection is read back later
                // through isSelected by the Done handler and saveNotes.
                adapter.toggleItem(position);
            }
        });
        listView.setAdapter(adapter);

        final Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

                // The adapter's last row is the special case: when it is selected, nothing is
                // saved here and SHOW_ADD_NOTES is broadcast instead. For example, with 4 rows and
                // index 3 selected, the notes screen is requested.
                if (adapter.isSelected(adapter.getCount() - 1)) {
                    // show notes fragment

                    Intent intent = new Intent(TabletFinishSprintFragmentBroadcast.SHOW_ADD_NOTES.getValue());
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    // Notes are written into the group before any broadcast, so listeners reacting
                    // to CHANGE_MODE or PICKUP_ALL_SCANNED already see the updated packs.
                    saveNotes();

                    if (callback != null) {
                        // When the callback reports hasPickup, CHANGE_MODE is sent; otherwise
                        // PICKUP_ALL_SCANNED is sent.
                        if (callback.hasPickup()) {
                            // change mode

                            Intent intent = new Intent(TabletGuidedUIFinishSprintFragmentBroadcast.CHANGE_MODE.getValue());
                            localBroadcastManager.sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent(TabletGuidedUIFinishSprintFragmentBroadcast.PICKUP_ALL_SCANNED.getValue());
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }

                // Reached on every branch, so the dialog closes only after its broadcast has been
                // sent.
                dismiss();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{},
                new TextView[]{tvDeliveryNotesDialogTitle,
                        btnCancel,
                        btnDone},
                new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setCallback(ITabletGuidedUIDeliveryNotesDialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Held by reference; saveNotes writes into this same object's packs in place.
     */
    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    /**
     * Scans from index 0 and takes the first selected row. With rows 1 and 2 selected, row 1's
     * string is used. If no row is selected, position stays -1 and is passed to getItem unchanged.
     */
    private void saveNotes() {
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isSelected(i)) {
                position = i;
                break;
            }
        }

        String deliveryNotes = (String) adapter.getItem(position);

        if (group != null) {
            // Every pack receives the same string, and each one is cast to
            // FinishSprintDeliveryGroupItemModel, so the group's packs must be of that subtype.
            for (FinishSprintGroupItemModel item : group.packs) {
                ((FinishSprintDeliveryGroupItemModel) item).notes = deliveryNotes;
            }
        }
    }
}
