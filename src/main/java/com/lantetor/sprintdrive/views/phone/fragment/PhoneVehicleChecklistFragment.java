/*
 * Runs the vehicle checklist screen. The adapter is built in onCreate from items read from
 * SprintDriveDb, and a tap on a row toggles that item. Done is accepted only when the adapter
 * reports every item done. On success it stores today's date in AppSettingsModel, flags AppData,
 * and leaves through showNextScreen, which switches tabs on a tabbed host or pops back otherwise.
 * onResume refreshes the empty-list panel through renderHint. onResume and onStop disable and
 * re-enable the action bar drawer indicator around the screen's visible time.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneVehicleChecklistFragmentAdapter;

import java.util.TimeZone;

public class PhoneVehicleChecklistFragment extends BaseFragment {
    public static final String TAG = PhoneVehicleChecklistFragment.class.getSimpleName();

    private AppData appData;

    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its toggle states are
     * rebound if the view is rebuilt while the fragment lives.
     */
    private PhoneVehicleChecklistFragmentAdapter adapter;

    private LinearLayout llEmptyPanel;

    /**
     * Shows the empty panel only when the adapter count is zero; e.g. an empty checklist from the
     * database gives count 0 and the panel turns VISIBLE. It reads llEmptyPanel, so it must not
     * run before onCreateView has assigned it.
     */
    private Runnable renderHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter.getCount() > 0) {
                llEmptyPanel.setVisibility(View.GONE);
            } else {
                llEmptyPanel.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = AppData.getInstance();

        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        // The checklist is read from the database once per fragment instance, not on each view
        // creation or resume.
        adapter = new PhoneVehicleChecklistFragmentAdapter(getActivity(), db.getVehicleChecklist());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_vehicle_checklist, null);

        llEmptyPanel = (LinearLayout) v.findViewById(R.id.llEmptyPanel);
        TextView tvHintChecklistEmpty = (TextView) v.findViewById(R.id.tvHintChecklistEmpty);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setTypeface(appData.getFontData().bold);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is disabled before going back.
                setActionBarDrawerToggleIndicatorEnabled(false);
                getActivity().onBackPressed();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setTypeface(appData.getFontData().bold);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.allDone()) {
                    // Formatted in the device's default time zone with pattern yyyy-MM-dd, so the
                    // stored value is the local calendar day.
                    String currentDate = DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd");
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                    appSettings.setLastVehicleChecklistValue(currentDate);
                    // Must be set before showNextScreen, because its tabbed branch checks
                    // isVehicleChecklistDone to choose between Sprint List and Dashboard.
                    appData.setVehicleChecklistDone(true);
                    showNextScreen();
                } else {
                    // When any item is unfinished, settings and AppData are left unchanged and
                    // only an alert with an OK button is shown.
                    DialogUtils.displayAlert(getActivity(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.error_message_dashboard_checklist_not_finished),
                            getString(R.string.button_ok), null);
                }
            }
        });

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling is delegated to the adapter by row position.
                adapter.toggleItem(position);
            }
        });
        listView.setAdapter(adapter);

        // Only the empty-list hint is passed, in the first of the three groups FontUtils takes.
        FontUtils.setTypeFaceForViews(new TextView[]{
                tvHintChecklistEmpty,
        }, new TextView[]{
        }, new TextView[]{
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_vehicle_checklist)));

        // Runs on each resume so the empty panel matches the adapter's current count.
        renderHint();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }

    private void renderHint() {
        // Skips the work when the fragment is not attached, since getActivity() would have no
        // activity to post to.
        if (!isAdded()) {
            return;
        }

        // Posting through runOnUiThread keeps the visibility change on the UI thread whichever
        // thread calls renderHint.
        getActivity().runOnUiThread(renderHintRunnable);
    }

    private void showNextScreen() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // In tabbed UI mode the host switches tabs in place, and the host must implement
        // ITabbedPhoneView for the casts. In non-tabbed mode the fragment pops back.
        if (appSettings.getUiModeTabbed()) {
            // Sprint List is chosen only when all four hold: clocked in, a vehicle id, a stored
            // load list id, and the checklist done. If any is missing, the driver goes to the
            // Dashboard.
            if (appData.is_clocked_in() &&
                    appData.getVehicle_id() != null && AppStateUtils.getVehicle_load_list_id(getContext()) != null &&
                    appData.isVehicleChecklistDone()) {
                // go to Sprint List screen
                ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.SPRINT_LIST);
            } else {
                ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.DASHBOARD);
            }
        } else {
            // Turned back on before leaving; onStop does the same.
            setActionBarDrawerToggleIndicatorEnabled(true);
            getActivity().onBackPressed();
        }
    }
}
