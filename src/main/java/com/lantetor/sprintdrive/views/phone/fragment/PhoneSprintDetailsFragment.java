/*
 * Shows the details of one sprint and the package that was handed in: the sprint id, the pickup
 * and delivery names with formatted addresses, and a list whose rows come from
 * PhoneSprintDetailsFragmentAdapter. The caller must call setSprintDetails and setPack before the
 * fragment is created. After recreation, both are read back from JSON that onSaveInstanceState
 * wrote into the bundle. onCreate builds the adapter from those two fields, onCreateView binds the
 * views and attaches that adapter, and onResume sets the title and shows or hides the empty-notes
 * panel from the adapter's row count. The back button returns through the activity, and the
 * tracking-label button opens a preview for this single package.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.SprintDetailsModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneSprintDetailsFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class PhoneSprintDetailsFragment extends BaseFragment {
    public static final String TAG = PhoneSprintDetailsFragment.class.getSimpleName();
    /**
     * Bundle keys under which the two model fields are stored as Gson JSON strings, so they
     * survive recreation without the models being Parcelable.
     */
    private static final String STATE_SPRINT_DETAILS = "sprintDetails";
    private static final String STATE_PACK = "pack";

    private PhoneSprintDetailsFragmentAdapter adapter;
    private SprintDetailsModel sprintDetails;
    private PackageDataModel pack;

    private View llNoNotesPanel;

    /**
     * Android re-creates fragments through this no-argument constructor, so the models arrive
     * through the setters instead of constructor arguments.
     */
    public PhoneSprintDetailsFragment() {}

    /**
     * Must be called before the view is created: onCreateView dereferences sprintDetails directly
     * when it fills in the sprint id.
     */
    public void setSprintDetails(SprintDetailsModel sprintDetails) {
        this.sprintDetails = sprintDetails;
    }

    public void setPack(PackageDataModel pack) {
        this.pack = pack;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // On recreation the JSON copies replace whatever the setters supplied. Gson builds new
            // objects, so these are not the caller's instances.
            sprintDetails = new Gson().fromJson(savedInstanceState.getString(STATE_SPRINT_DETAILS), SprintDetailsModel.class);
            pack = new Gson().fromJson(savedInstanceState.getString(STATE_PACK), PackageDataModel.class);
        }
        // Built after the restore above so the adapter receives the restored models rather than
        // null fields.
        adapter = new PhoneSprintDetailsFragmentAdapter(getContext(), pack, sprintDetails);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SPRINT_DETAILS, new Gson().toJson(sprintDetails));
        outState.putString(STATE_PACK, new Gson().toJson(pack));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view to its
        // container.
        View v = inflater.inflate(R.layout.fragment_phone_sprint_details, null);

        llNoNotesPanel = v.findViewById(R.id.llNoNotesPanel);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen through the activity's own back handling, the same path as the
                // hardware back key.
                getActivity().onBackPressed();
            }
        });

        Button btnTrackingLabel = (Button) v.findViewById(R.id.btnTrackingLabel);
        btnTrackingLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview screen takes a list, so this fragment's single package is wrapped in
                // a one-element list.
                List<PackageDataModel> packs = new ArrayList<>();
                packs.add(pack);
                PhoneTrackingLabelPreviewFragment f = new PhoneTrackingLabelPreviewFragment();
                f.setSelectedPacks(packs);

                ((BaseSprintDriveActivity) getActivity()).openFragment(f,
                        R.id.mainContent,
                        PhoneTrackingLabelPreviewFragment.TAG,
                        true,
                        PhoneSprintDetailsFragment.TAG);
            }
        });

        TextView tvSprintIdLabel = (TextView) v.findViewById(R.id.tvSprintIdLabel);

        TextView tvSprintId = (TextView) v.findViewById(R.id.tvSprintId);
        tvSprintId.setText(Long.toString(sprintDetails.sprint_id));

        TextView tvFromLabel = (TextView) v.findViewById(R.id.tvFromLabel);

        TextView tvFrom = (TextView) v.findViewById(R.id.tvFrom);
        TextView tvFromAddress = (TextView) v.findViewById(R.id.tvFromAddress);

        TextView tvToLabel = (TextView) v.findViewById(R.id.tvToLabel);

        TextView tvTo = (TextView) v.findViewById(R.id.tvTo);
        TextView tvToAddress = (TextView) v.findViewById(R.id.tvToAddress);

        TextView tvZeroNotesLabel = (TextView) v.findViewById(R.id.tvZeroNotesLabel);
        TextView tvNotesLabel = (TextView) v.findViewById(R.id.tvNotesLabel);

        // The views are split into three groups for the shared font helper: labels and values
        // first, the notes label and both buttons second, and an empty third group.
        FontUtils.setTypeFaceForViews(
                new TextView[] {
                        tvSprintIdLabel,
                        tvSprintId,
                        tvFromLabel,
                        tvFrom,
                        tvFromAddress,
                        tvToLabel,
                        tvTo,
                        tvToAddress,
                        tvZeroNotesLabel
                },
                new TextView[] {
                        tvNotesLabel,
                        btnBack,
                        btnTrackingLabel
                },
                new TextView[] { }
        );

        // Either address may be null. The matching name and address views are then left with
        // whatever text the layout gives them.
        if(sprintDetails.pickup_address != null) {
            tvFrom.setText(sprintDetails.pickup_address.full_name);
            // The util gets the default_string resource as its second argument alongside the
            // address model.
            tvFromAddress.setText(
                    AddressDataUtil.getFormattedAddress(
                            sprintDetails.pickup_address,
                            getString(R.string.default_string)
                    )
            );
        }

        if(sprintDetails.delivery_address != null) {
            tvTo.setText(sprintDetails.delivery_address.full_name);
            tvToAddress.setText(
                    AddressDataUtil.getFormattedAddress(
                            sprintDetails.delivery_address,
                            getString(R.string.default_string)
                    )
            );
        }

        ListView listView = (ListView)v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer toggle indicator is off while this screen is resumed; onStop turns it back
        // on.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(
                getTitleWithCustomFont(getString(R.string.label_fragment_title_sprint_details))
        );

        // Runs on every resume, so the empty-notes panel reflects the adapter's row count at that
        // moment. Nothing else in this class calls it.
        renderHint();
    }

    @Override
    public void onStop() {
        // Re-enables the indicator before super.onStop so the next screen starts with the drawer
        // toggle shown.
        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }

    /**
     * The no-notes panel is the reverse of the list: 3 rows hides it (GONE), 0 rows shows it
     * (VISIBLE).
     */
    private void renderHint() {
        if(adapter.getCount() > 0) {
            llNoNotesPanel.setVisibility(View.GONE);
        }
        else {
            llNoNotesPanel.setVisibility(View.VISIBLE);
        }
    }
}
