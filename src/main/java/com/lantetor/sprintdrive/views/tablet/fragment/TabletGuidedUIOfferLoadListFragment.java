/*
 * Lists offered load lists beside a child details panel and lets the driver grab one. Selecting a
 * new row updates the adapter and broadcasts SELECT_UPDATE. The details fragment gets this
 * fragment as its parent and can ask for the selected item through getCurrentItem. Grabbing runs
 * GetOfferedLoadListSyncManager for the item's load-list id behind a progress indicator. On
 * success it broadcasts LOAD_LIST_ASSIGNED, sets the did-grab flag to true and switches to the
 * sprint list tab; onResume resets that flag to false. The adapter reaches onPressGrab and
 * onAdapterRefreshed through the controller interface.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.syncmanagers.GetOfferedLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IGetOfferedLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppStateModel;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.ITabbedTabletView;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletOfferLoadListFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller.ITabletOfferLoadListFragmentAdapterController;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletOfferLoadListFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletOfferLoadListFragmentCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.parent.ITabletOfferLoadListDetailsFragmentParent;

public class TabletGuidedUIOfferLoadListFragment extends BaseFragment implements ITabletOfferLoadListFragmentAdapterController, ITabletOfferLoadListDetailsFragmentParent {
    public static final String TAG = TabletGuidedUIOfferLoadListFragment.class.getSimpleName();

    private TabletOfferLoadListFragmentAdapter adapter;
    private ITabletOfferLoadListFragmentCallback callback;

    /**
     * Both outcomes first hide the progress shown by onPressGrab, so the indicator is cleared even
     * when the fragment is paused.
     */
    private IGetOfferedLoadListSyncManagerCallback getOfferedLoadListSyncManagerCb = new IGetOfferedLoadListSyncManagerCallback() {
        @Override
        public void onGetOfferedLoadListSyncManagerOk() {
            hideProgress();

            // Results that arrive while paused only hide the progress. No broadcast, app-state
            // change or tab switch happens for them.
            if (isPaused) {
                return;
            }

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

            Intent intent = new Intent(TabletOfferLoadListFragmentBroadcast.LOAD_LIST_ASSIGNED.getValue());
            localBroadcastManager.sendBroadcast(intent);

            // This flag is set to true only on a successful grab, and onResume clears it on each
            // visit.
            AppStateModel.getInstance(getContext()).setDidGrabLoadList(true);

            ((ITabbedTabletView) getActivity()).switchToTab(MainMenuTabTablet.SPRINT_LIST);
        }

        @Override
        public void onGetOfferedLoadListSyncManagerFailed(String error_message) {
            hideProgress();

            // A failure that arrives while paused is dropped: no toast is shown.
            if (isPaused) {
                return;
            }

            showMessage(error_message);
        }

        @Override
        public void showMessage(String message) {
            showToast(message);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter receives this fragment as its controller, which is how its grab button and
        // refreshes call back into onPressGrab and onAdapterRefreshed.
        adapter = new TabletOfferLoadListFragmentAdapter(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_offer_load_list, null);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through the activity's back handling instead of removing the
                // fragment directly.
                getActivity().onBackPressed();
            }
        });

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already selected does nothing, so no redundant
                // SELECT_UPDATE is sent.
                if (position != adapter.getSelected()) {
                    adapter.setSelected(position);

                    notifyUpdateSelected();
                }
            }
        });
        listView.setAdapter(adapter);

        // A new details fragment is created on every onCreateView, and replace swaps out any
        // previous one in llDetailsPanel. setParent runs before commit, so the fragment can call
        // getCurrentItem once attached.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        TabletOfferLoadListDetailsFragment fragment = new TabletOfferLoadListDetailsFragment();
        fragment.setParent(this);
        ft.replace(R.id.llDetailsPanel, fragment, TabletOfferLoadListDetailsFragment.TAG);
        ft.commit();

        FontUtils.setTypeFaceForViews(new TextView[]{},
                new TextView[]{btnCancel},
                new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer toggle is disabled while this screen is shown; onStop turns it back on before
        // notifying the callback.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_offer_load)));

        AppStateModel appState = AppStateModel.getInstance(getContext());
        // Resetting on each resume means the flag only reflects a grab made during the current
        // visit.
        appState.setDidGrabLoadList(false);
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        if (callback != null) {
            callback.onStopTabletOfferLoadListFragment();
        }

        super.onStop();
    }

    public void setCallback(ITabletOfferLoadListFragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPressGrab(int position) {
        // The position comes from the adapter's grab action, and only the item's
        // vehicle_load_list_id is sent to the sync manager.
        OfferLoadDetailsItem item = (OfferLoadDetailsItem) adapter.getItem(position);

        showProgress(getString(R.string.label_loader_assigning_load));
        GetOfferedLoadListSyncManager syncManager = new GetOfferedLoadListSyncManager(getContext(), item.vehicle_load_list_id, getOfferedLoadListSyncManagerCb);
        syncManager.start();
    }

    @Override
    public void onAdapterRefreshed() {
        // Each refresh creates a Handler on the calling thread's looper and broadcasts
        // SELECT_UPDATE after 1000 ms. Two refreshes within a second therefore produce two
        // broadcasts.
        Handler h = new Handler();
        h.postDelayed(detailsLoader, 1000);
    }

    @Override
    public OfferLoadDetailsItem getCurrentItem() {
        // Returns whatever row the adapter holds as selected; what a position with no selection
        // yields depends on the adapter's getItem.
        int position = adapter.getSelected();
        return (OfferLoadDetailsItem) adapter.getItem(position);
    }

    private void notifyUpdateSelected() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        Intent intent = new Intent(TabletOfferLoadListFragmentBroadcast.SELECT_UPDATE.getValue());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Kept as a field so the same Runnable instance is posted on every refresh.
     */
    private Runnable detailsLoader = new Runnable() {
        @Override
        public void run() {
            notifyUpdateSelected();
        }
    };
}
