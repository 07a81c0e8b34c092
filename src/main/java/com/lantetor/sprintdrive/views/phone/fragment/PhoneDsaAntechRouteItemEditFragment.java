/*
 * Lists the packs of one clinic and lets the driver change each pack's quantity through a dialog,
 * writing the value straight into the PackageDataModel the adapter returns. Quantities stay
 * strings throughout. Leaving through the on-screen back button rebuilds clinicData.packsLabel
 * from the edited packs before the fragment is popped. setClinicData has to run before onCreate,
 * which builds the adapter from clinicData, and before onResume, which titles the action bar with
 * clinicData.name.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IAntechPickupQtyInputDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechRouteItemEditFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechRouteSummaryFragmentAdapter;

public class PhoneDsaAntechRouteItemEditFragment extends BaseFragment {
    public static final String TAG = PhoneDsaAntechRouteItemEditFragment.class.getSimpleName();
    private static final String STATE_CLINIC_DATA = "clinicData";

    private PhoneDsaAntechRouteSummaryFragmentAdapter.ClinicData clinicData;

    private PhoneDsaAntechRouteItemEditFragmentAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // On restore, clinicData comes back from its Gson JSON; the adapter below is built
            // from whatever clinicData holds at this point.
            clinicData = new Gson().fromJson(savedInstanceState.getString(STATE_CLINIC_DATA), PhoneDsaAntechRouteSummaryFragmentAdapter.ClinicData.class);
        }

        adapter = new PhoneDsaAntechRouteItemEditFragmentAdapter(getContext(), clinicData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CLINIC_DATA, new Gson().toJson(clinicData));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_edit_route, null);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // showQtyInput checks the position range itself.
                showQtyInput(position);
            }
        });

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) { return; }

                // The label is rebuilt before leaving, so it matches the quantities edited on this
                // screen.
                updateClinicData();

                getActivity().onBackPressed();
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[] { },
                new TextView[] { btnBack },
                new TextView[] {  }
        );
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // While resumed, the drawer toggle is hidden and the finishing-sprint flag is set; onStop
        // reverses both.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(clinicData.name));

        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStart() { super.onStart(); }

    @Override
    public void onStop() {
        super.onStop();

        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);
    }

    public void setClinicData(PhoneDsaAntechRouteSummaryFragmentAdapter.ClinicData clinicData) {
        this.clinicData = clinicData;
    }

    private void showQtyInput(int position) {
        // Positions outside 0 to getCount() - 1 are ignored, and no dialog opens for them.
        if (position > -1 && position < adapter.getCount()) {
            PackageDataModel pack = (PackageDataModel) adapter.getItem(position);

            DsaDialogUtils.showAntechPickupQtyInput(
                    getActivity(),
                    pack.package_description,
                    pack.quantity,
                    false,
                    new IAntechPickupQtyInputDialogListener() {
                        // The listener keeps its own copy of the row position, set through
                        // setPosition when it is created; onSubmit uses it to fetch the pack again
                        // from the adapter.
                        private int position;

                        @Override public void onPressDelete() { }

                        @Override public void onSubmit(String value) {
                            // Empty input is ignored; any other text is stored as the quantity
                            // exactly as entered, and the list redraws.
                            if (value.length() > 0) {
                                PackageDataModel pack = (PackageDataModel) adapter.getItem(position);
                                pack.quantity = value;
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override public void onCancel() { }

                        // Returns this so the call can be chained onto the anonymous class
                        // creation, which is how the position reaches the listener.
                        public IAntechPickupQtyInputDialogListener setPosition(int it) {
                            position = it;
                            return this;
                        }
                    }.setPosition(position)
            );
        }
    }

    /**
     * Joins each pack as "quantity description", separated by commas. For example, packs (2,
     * Slides) and (1, Tubes) give "2 Slides, 1 Tubes". With null or empty packs, the label becomes
     * an empty string.
     */
    private void updateClinicData() {
        StringBuilder sb = new StringBuilder("");
        if (clinicData.packs != null) {
            for (PackageDataModel pack : clinicData.packs) {
                if (sb.length() > 0) { sb.append(", "); }
                sb.append(String.format("%s %s", pack.quantity, pack.package_description));
            }
        }

        clinicData.packsLabel = sb.toString();
    }

}
