/*
 * Lists delivery notes for finishing a sprint, and the user selects entries through the adapter.
 * Done copies the text of the lowest-index selected entry into every pack of the group passed in
 * by setGroup, then goes back. When the last list entry is selected, the button reads Next and
 * instead opens PhoneAddNotesFragment with the same group. AppData's finishing-sprint flag is
 * raised in onResume and cleared in onStop.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDeliveryNotesFragmentAdapter;

public class PhoneDeliveryNotesFragment extends BaseFragment {

    public static final String TAG = PhoneDeliveryNotesFragment.class.getSimpleName();

    /**
     * Created in onCreate rather than onCreateView, so its selection state belongs to the fragment
     * and survives recreation of the view.
     */
    private PhoneDeliveryNotesFragmentAdapter adapter;
    /**
     * Receives the notes on Done; if it is null, saveNotes writes nothing but the screen still
     * goes back.
     */
    private FinishSprintModel group;
    private Button btnDone;

    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PhoneDeliveryNotesFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_phone_delivery_notes, null);
        AppData appData = AppData.getInstance();

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(appData.getFontData().bold);
        // Cancel leaves without writing any notes into the group.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setTypeface(appData.getFontData().bold);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the last item opens the custom notes screen
                if (adapter.isSelected(adapter.getCount()-1)) {
                    // Passes the same group reference on to the next screen instead of saving
                    // here.
                    PhoneAddNotesFragment fragment = new PhoneAddNotesFragment();
                    fragment.setGroup(group);

                    ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneAddNotesFragment.TAG);

                } else {
                    // saveNotes runs before onBackPressed, while the adapter still holds the
                    // current selection.
                    saveNotes();
                    getActivity().onBackPressed();
                }
            }
        });

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick=" + position);
                // After toggling, the button label is recomputed, because selecting or clearing
                // the last entry switches it between Next and Done.
                adapter.toggleItem(position);
                renderDone();
            }
        });
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume and cleared in onStop, so the flag stays true from resume until this
        // screen stops.
        AppData.getInstance().setFinishingSprint(true);

        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_delivery_notes)));

        renderDone();
    }

    @Override
    public void onStop() {

        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    private void renderDone() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderDoneRunnable);
    }

    private Runnable renderDoneRunnable = new Runnable() {
        @Override
        public void run() {
            // The label follows the same last-entry test the Done click handler uses to choose its
            // branch.
            if (adapter.isSelected(adapter.getCount()-1)) {
                btnDone.setText(R.string.button_all_caps_next);
            } else {
                btnDone.setText(R.string.button_all_caps_done);
            }
        }
    };

    private void saveNotes() {
        int selectedIndex = -1;
        // Scans from index 0 and stops at the first selected entry, so the lowest selected index
        // wins: with selections at 1 and 3, item 1 is saved.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isSelected(i)) {
                selectedIndex = i;
                break;
            }
        }

        String notes = (String) adapter.getItem(selectedIndex);
        if (group != null) {
            for (FinishSprintGroupItemModel groupItemModel : group.packs) {
                // Each pack must be a FinishSprintDeliveryGroupItemModel, or the cast throws
                // ClassCastException; every pack receives the same notes string.
                FinishSprintDeliveryGroupItemModel deliveryGroupItemModel = (FinishSprintDeliveryGroupItemModel) groupItemModel;
                deliveryGroupItemModel.notes = notes;
            }
        }
    }
}
