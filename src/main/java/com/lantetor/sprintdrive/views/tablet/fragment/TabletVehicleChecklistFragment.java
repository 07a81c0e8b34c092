/*
 * Shows the vehicle checklist stored in the database, lets the driver toggle items, and on Done
 * records today's date and marks the checklist complete before moving on. Done is accepted only
 * when the adapter reports every item done; otherwise an error alert is shown. Moving on switches
 * to the sprint list tab in tabbed mode when a load list is assigned, and otherwise goes back. The
 * drawer toggle indicator is hidden while this screen is resumed, and restored in onStop or before
 * going back.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.tablet.ITabbedTabletView;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletVehicleChecklistFragmentAdapter;

import java.util.TimeZone;

public class TabletVehicleChecklistFragment extends BaseFragment {
    public static final String TAG = TabletVehicleChecklistFragment.class.getSimpleName();

    private TabletVehicleChecklistFragmentAdapter adapter;
    private LinearLayout llEmptyPanel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        // The checklist is read once here and is not reloaded on resume.
        adapter = new TabletVehicleChecklistFragmentAdapter(getContext(), db.getVehicleChecklist());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_vehicle_checklist, null);

        llEmptyPanel = (LinearLayout) v.findViewById(R.id.llEmptyPanel);
        
        TextView tvHintChecklistEmpty = (TextView) v.findViewById(R.id.tvHintChecklistEmpty);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {				
                if (adapter.allDone()) {
                    // Stores only the calendar date in the device's default time zone, so the
                    // record changes per day, not per moment.
                    String currentDate = DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd");
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                    appSettings.setLastVehicleChecklistValue(currentDate);
                    // The sprint list's refresh checks this flag before it will start a sync.
                    AppData.getInstance().setVehicleChecklistDone(true);
                    activateNextView();
                } else {

                    DialogUtils.displayAlert(getActivity(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.error_message_dashboard_checklist_not_finished),
                            getString(R.string.button_ok),
                            null
                    );
                }
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{},
                new TextView[]{btnBack, btnDone},
                new TextView[] {});

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling only changes the adapter's item state; allDone reads that state when
                // Done is pressed.
                adapter.toggleItem(position);
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[]{tvHintChecklistEmpty},
                new TextView[]{},
                new TextView[]{}
        );

        return v;
    }

    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Hidden while the checklist is showing and re-enabled in onStop.
        setActionBarDrawerToggleIndicatorEnabled(false);
        
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_vehicle_checklist)));

        renderHint();
    }

    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        Log.d(TAG, "onStop");
        super.onStop();
    }

    private void activateNextView() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

        if (appSettings.getUiModeTabbed()) {
            AppData appData = AppData.getInstance();
            // A load list counts as assigned only when its id is non-null and greater than zero.
            if (appData.getVehicle_load_list_id() != null && appData.getVehicle_load_list_id() > 0) {
                ((ITabbedTabletView) getActivity()).switchToTab(MainMenuTabTablet.SPRINT_LIST);
            } else {
                // The indicator is re-enabled before leaving rather than waiting for onStop.
                setActionBarDrawerToggleIndicatorEnabled(true);
                getActivity().onBackPressed();
            }
        } else {
            setActionBarDrawerToggleIndicatorEnabled(true);
            getActivity().onBackPressed();
        }			
    }
    
    private void renderHint() {
    	// Runs only in onResume; toggling items never changes the count, so the panel stays as
    	// set.
    	if (adapter.getCount() > 0) {
    		llEmptyPanel.setVisibility(View.GONE);
    	} else {
    		llEmptyPanel.setVisibility(View.VISIBLE);
    	}
    }
}
