/*
 * Previews tracking labels for the packages passed to setSelectedPacks and lets the user print
 * them or dismiss the screen. onCreate wraps that list in
 * PhoneTrackingLabelPreviewFragmentAdapter, and onCreateView attaches it to the list view. Print
 * hands the list view and adapter to TabletPrintLabelFragment.printLabels with every row marked
 * selected, and shows a toast when it reports nothing printed. While the screen is resumed the
 * drawer toggle indicator is off and the title is set.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneTrackingLabelPreviewFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletPrintLabelFragment;

import java.util.Collections;
import java.util.List;

public class PhoneTrackingLabelPreviewFragment extends BaseFragment {
    public static final String TAG = PhoneTrackingLabelPreviewFragment.class.getSimpleName();

    private PhoneTrackingLabelPreviewFragmentAdapter adapter;
    private List<PackageDataModel> selectedPacks;

    private AppData appData;

    public PhoneTrackingLabelPreviewFragment() {}

    /**
     * Must be called before onCreate, because the adapter is built there from this reference.
     */
    public void setSelectedPacks(List<PackageDataModel> selectedPacks) {
        this.selectedPacks = selectedPacks;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared AppData instance is kept so onCreateView can read the bold font for both
        // buttons.
        appData = AppData.getInstance();
        adapter = new PhoneTrackingLabelPreviewFragmentAdapter(getActivity(), selectedPacks);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_tracking_label_preview, null);

        Button btnDismiss = (Button) v.findViewById(R.id.btnDismiss);
        btnDismiss.setTypeface(appData.getFontData().bold);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss goes back through the activity's back handling, returning to the screen
                // that opened this one.
                getActivity().onBackPressed();
            }
        });

        Button btnPrint = (Button) v.findViewById(R.id.btnPrint);
        btnPrint.setTypeface(appData.getFontData().bold);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list view is looked up from getView() at click time rather than captured, so
                // it is the one currently attached.
                ListView listView = (ListView) getView().findViewById(R.id.listView);
                // nCopies builds an immutable list with one true per adapter row: 3 rows gives
                // [true, true, true], so every label is sent. A false return means nothing was
                // printed, and the user is told so.
                if (!TabletPrintLabelFragment.printLabels(getActivity(), listView, adapter,
                        Collections.nCopies(adapter.getCount(), true), TAG)) {
                    showToast(getString(R.string.error_message_nothing_to_print));
                }
            }
        });

        ListView listView = (ListView)v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drawer toggle indicator is hidden while this screen is resumed and restored in onStop.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(
                getTitleWithCustomFont(getString(R.string.label_fragment_title_tracking_label_preview))
        );
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }
}
