/*
 * Shows the driver's package list on a tablet next to a child details panel, and refreshes it
 * through LoadListSyncManager when the user taps refresh, when a broadcast arrives, when a dialog
 * or finish screen reports a save, or when the last sync is ten minutes old or more. The adapter
 * holds both the rows and the selected index. Each selection change is announced with a local
 * SELECT_UPDATE broadcast, and the details panel reads the selected package back through
 * getCurrentPackage. Sync results return through loadListSyncManagerCb, which refreshes the title,
 * the rows, the empty-list hint and the pick-up warnings. Receivers are registered in onResume and
 * removed in onPause.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.syncmanagers.LoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.AppStateModel;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.OperatingLocationModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.ITabbedTabletView;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletSprintListFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletOfferLoadListFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletSprintListFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletEditSprintDialogCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletFinishSprintFragmentCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletSprintListFragmentAdapterCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.parent.ITabletSprintDetailsFragmentParent;

import java.util.List;

/**
 * Serves as the adapter's callback for the finish, directions and delete buttons, as parent of the
 * details panel, and as callback of the edit dialog and the finish screen.
 */
public class TabletSprintListFragment extends BaseFragment implements
		ITabletSprintListFragmentAdapterCallback,
		ITabletSprintDetailsFragmentParent,
		ITabletEditSprintDialogCallback, ITabletFinishSprintFragmentCallback {
	public static final String TAG = TabletSprintListFragment.class.getSimpleName();
	
	private ListView listView;
	private TabletSprintListFragmentAdapter adapter;
	private View rlEmptyListPanel;
	private AppData appData;
	/**
	 * The adapter is built from this reference in onCreate, so setPacks must run before onCreate
	 * for the adapter to get it; onResume only tests it for emptiness.
	 */
	private List<PackageDataModel> packs;
	/**
	 * Created on the first refresh and reused for every later one.
	 */
	private LoadListSyncManager loadListSyncManager;

	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.appData = AppData.getInstance();

		// Built before any view exists, so every callback below can rely on a non-null adapter
		// once onCreate has run.
		adapter = new TabletSprintListFragmentAdapter(getContext(), packs, this);

		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tablet_sprint_list, null);

		listView = (ListView) v.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "onItemClick=" + position);
				// Tapping the row that is already selected does nothing; only a real change moves
				// the selection and broadcasts it.
				if (position != adapter.getSelected()) {
					adapter.setSelected(position);
					notifyUpdateSelected();
				}
			}
		});
		listView.setAdapter(adapter);
		
		rlEmptyListPanel = v.findViewById(R.id.rlEmptyListPanel);
		// Starts hidden; renderHint shows it only once the adapter is known to be empty.
		rlEmptyListPanel.setVisibility(View.GONE);

		// The details panel lives in the child fragment manager and is added with replace under
		// its tag, so a recreated view swaps out the old panel instead of stacking a second one.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		TabletSprintDetailsFragment fragment = new TabletSprintDetailsFragment();
		fragment.setParent(this);
		ft.replace(R.id.llDetailsPanel, fragment, TabletSprintDetailsFragment.TAG);
		ft.commit();

		TextView tvHintSprintsEmpty = (TextView) v.findViewById(R.id.tvHintSprintsEmpty);
		
		Button btnBackToHq = (Button) v.findViewById(R.id.btnBackToHq);
		btnBackToHq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackToHq();
			}
		});
		Button btnDashboard = (Button) v.findViewById(R.id.btnDashboard);
		btnDashboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ITabbedTabletView) getActivity()).switchToTab(MainMenuTabTablet.DASHBOARD);
			}
		});
		
		FontUtils.setTypeFaceForViews(
				new TextView[]{
						tvHintSprintsEmpty
				},
				new TextView[]{
						btnBackToHq, btnDashboard
				},
				new TextView[]{
				}
		);
		
		return v;
	}

	public void onResume() {
		super.onResume();
		
		AppStateModel appState = AppStateModel.getInstance(getContext());
		
		// The flag is cleared before refreshing, so one grab of the load list causes one adapter
		// refresh.
		if (appState.isDidGrabLoadList()) {
			appState.setDidGrabLoadList(false);
			Log.d(TAG, "onResume isDidGrabLoadList=" + appState.isDidGrabLoadList());
			updateAdapter();
		}
		
		// A null list skips the hint; only a list that was handed in empty shows it here.
		if ((packs != null) && (packs.size() == 0)) {
			renderHint();
		}
		
		updateTitleBar();

		// The notes reminder runs only when the first package is picked up; otherwise
		// checkIfPickedUp has already shown its warning.
		if (checkIfPickedUp()) {
			checkIfHasNotes();
		}
		
		notifyUpdateSelected();
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		localBroadcastManager.registerReceiver(completeLoadListBr, new IntentFilter("1d07dcf2754b7ab308d8fbf40458d1f9"));
		
		localBroadcastManager.registerReceiver(loadAssignedBr, new IntentFilter(TabletOfferLoadListFragmentBroadcast.LOAD_LIST_ASSIGNED.getValue()));
		
		// Runs after the receivers are registered, and may schedule a delayed reload.
		checkLastSync();
	}
	
	public void onPause() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		localBroadcastManager.unregisterReceiver(completeLoadListBr);
		localBroadcastManager.unregisterReceiver(loadAssignedBr);
		
		super.onPause();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sprint_list_action, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.ab_menu_sprint_list_refresh:
			Log.d(TAG, "Selected Refresh");
			getLoadList();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void setPacks(List<PackageDataModel> packs) {
		this.packs = packs;
	}
	
	private void updateTitleBar() {
		// Returns early when the fragment is detached, because getActivity() would then be null;
		// sync callbacks can arrive after the fragment is gone.
		if(!isAdded()) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppData appData = AppData.getInstance();
				ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
				String formattedTitle = getString(R.string.label_fragment_title_sprint_list); 
				// For example, load list id 42 gives the title plus ": 42"; a null or zero id
				// leaves the plain title.
				if (appData.getVehicle_load_list_id() != null ) {
					long vehicle_load_list_id = appData.getVehicle_load_list_id().longValue();
					
					if (vehicle_load_list_id > 0) {
						formattedTitle += ": " + vehicle_load_list_id;
					}
				}
				actionBar.setTitle(getTitleWithCustomFont(formattedTitle));
			}
		});
	}
	
	private void updateAdapter() {
		if(!isAdded()) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.updatePackages();
			}
		});
	}
	
	/**
	 * A sync starts only when a vehicle is checked out and its checklist is done; otherwise a
	 * toast names the missing step and nothing is fetched.
	 */
	private void getLoadList() {
		if (appData.getVehicle_id() != null) {
			if (appData.isVehicleChecklistDone()) {
				if (loadListSyncManager == null) {
					loadListSyncManager = new LoadListSyncManager(getActivity().getApplicationContext(), loadListSyncManagerCb);
				}
				loadListSyncManager.start();
			} else {
				showToast(getString(R.string.error_message_dashboard_checklist_not_finished));
			}
		} else {
			showToast(getString(R.string.error_message_checkout_vehicle));
		}
	}
	
	private ILoadListSyncManagerCallback loadListSyncManagerCb = new ILoadListSyncManagerCallback() {
		@Override
		public void onLoadListSyncOk() {
			// Results that arrive while paused are dropped here.
			if (isPaused) {
				return;
			}
			updateTitleBar();

			updateAdapter();

			if (checkIfPickedUp()) {
				checkIfHasNotes();
			}

			TrackingLogService.getInstance(getActivity()).execute(TAG);
			// Both the success path and the failure path stamp the sync time.
			AppSettingsUtils.setLastSync(getContext(), System.currentTimeMillis());
		}

		@Override
		public void onLoadListSyncFailed(String error_message) {
			if (isPaused) {
				return;
			}

			// The failure path also re-evaluates the empty-list hint, because the list may still
			// be empty.
			hideProgress();

			updateTitleBar();

			updateAdapter();

			renderHint();

			if (checkIfPickedUp()) {
				checkIfHasNotes();
			}

			showToast(error_message);

			TrackingLogService.getInstance(getActivity()).execute(TAG);
			AppSettingsUtils.setLastSync(getContext(), System.currentTimeMillis());
		}

		@Override
		public void showMessage(String message) {
			if (isPaused) {
				return;
			}

			// When rows are already shown, a fixed "updating" label replaces the manager's own
			// message.
			if (adapter.getCount() > 0) {
				showProgress(getString(R.string.label_loader_updating_load_list));
			} else {
				showProgress(message);
			}
		}
	};

	private BroadcastReceiver completeLoadListBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPaused) {
				return;
			}

			// Each receipt starts a full refresh, subject to the same vehicle and checklist
			// checks.
			getLoadList();
		}
	};
	
	private BroadcastReceiver loadAssignedBr = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "loadAssignedBr");
		}
		
	};
	
	// Reloads the list when the last sync is at least ten minutes old.
	private void checkLastSync() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		long lastSync = appSettings.getLastSprintListSyncValue();
		long timeNow = System.currentTimeMillis();
		
		// Uses the absolute distance, so a stored time ahead of the clock also counts: a lastSync
		// five minutes in the future gives 300000 and no reload.
		long timeDiff = Math.abs(timeNow - lastSync);
		Log.d(TAG, "checkLastSync timeDiff="+timeDiff+", limit=600000");
		
		if (timeDiff >= 600000L) {
			// A Handler created on the UI thread posts the reload half a second later, and
			// loadSyncer checks isPaused again when it fires.
			Handler handler = new Handler();
			handler.postDelayed(loadSyncer, 500);
		}
	}
	
	private Runnable loadSyncer = new Runnable() {

		@Override
		public void run() {
			if (isPaused) {
				return;
			}
			getLoadList();
		}
		
	};
	
	private void notifyUpdateSelected() {
		LocalBroadcastManager.getInstance(getContext())
			.sendBroadcast(new Intent(TabletSprintListFragmentBroadcast.SELECT_UPDATE.getValue()));
	}
	
	private void renderHint() {
		if(!isAdded()) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter.getCount() > 0) {
					rlEmptyListPanel.setVisibility(View.GONE);
				} else {
					rlEmptyListPanel.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Only the first package in adapter order is checked. An empty list counts as picked up and
	 * returns true.
	 */
	private boolean checkIfPickedUp() {
		if (adapter.getCount() > 0) {
			PackageDataModel pack = (PackageDataModel) adapter.getItem(0);
			
			if (!PackageDataUtil.isPickedUp(pack)) {
				showToast(getString(R.string.error_message_sprint_list_package_not_picked_up));
				return false;
			}
		}
		
		return true;
	}
	
	private void checkIfHasNotes() {
		if (adapter.getCount() > 0) {
			PackageDataModel pack = (PackageDataModel) adapter.getItem(0);
			// The long toast is shown only when the first package has notes.
			if (PackageDataUtil.hasNotes(getContext(), pack)) {
				showToastLong(getString(R.string.info_message_read_package_notes));
			}
		}
	}

	public void onPressedFinish() {
		Log.d(TAG, "onPressedFinish");

		// Finishes from the selected row, gathering every package that getSimilarSprints matches
		// with it.
		PackageDataModel pack = (PackageDataModel)adapter.getItem(adapter.getSelected());

		List<PackageDataModel> packs = PackageDataUtil.getSimilarSprints(getContext(), adapter.getPackages(), pack);

		// With matches, the finish screen opens with them and reports back through
		// onUpdateLoadList or onSavedData. With none, only the pick-up warning is repeated.
		if (packs.size() > 0) {
			TabletFinishSprintFragment finishSprintFragment = new TabletFinishSprintFragment();
			finishSprintFragment.setCallback(this);
			finishSprintFragment.setPacks(packs);
			((BaseSprintDriveActivity) getActivity()).openFragment(finishSprintFragment, R.id.mainContent,
					TabletFinishSprintFragment.TAG, true, TAG);
		} else {
			checkIfPickedUp();
		}
	}

	@Override
	public void onPressedDirections() {
		Log.d(TAG, "onPressedDirections");

		PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());

		TabletDirectionSelectionFragment fragment = new TabletDirectionSelectionFragment();
		fragment.setDestination(pack);
		((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent,
				TabletDirectionSelectionFragment.TAG, true, TAG);
	}

	@Override
	public void onPressedDelete() {
		Log.d(TAG, "onPressedDelete");

		TabletEditSprintDialog dialog = new TabletEditSprintDialog();
		// Retained so the dialog and its callback survive a configuration change.
		dialog.setRetainInstance(true);
		dialog.setCallback(this);
		dialog.show(getChildFragmentManager(), TabletEditSprintDialog.TAG);
	}

	@Override
	public void onUpdateFinished() {
		Handler h = new Handler();
		// Waits one second before hiding progress and refreshing the hint and the selection.
		h.postDelayed(detailsLoader, 1000);
	}

	@Override
	public PackageDataModel getCurrentPackage() {
		// Returns null when there are no rows, so callers must handle a missing package.
		if (adapter != null && adapter.getCount() > 0) {
			return (PackageDataModel) adapter.getItem(adapter.getSelected());
		} else {
			return null;
		}
	}

	private Runnable detailsLoader = new Runnable() {
		@Override
		public void run() {
			hideProgress();
			renderHint();
			notifyUpdateSelected();
		}
	};

	@Override
	public void onUpdateLoadList() {
		// Announces the selection, updates the title, then fetches a fresh list; onSavedData
		// follows the same order.
		notifyUpdateSelected();
		updateTitleBar();
		getLoadList();
	}

	@Override
	public void onSavedData() {
		notifyUpdateSelected();
		updateTitleBar();
		getLoadList();
	}

	private void onBackToHq() {
		GeocodedAddressDataModel destination = new GeocodedAddressDataModel();
		// Coordinates come from the HQ location as strings; the address fields are filled only
		// when the database has the user's operating location.
		destination.latitude = Double.toString(appData.getHqLocation().getLatitude());
		destination.longitude = Double.toString(appData.getHqLocation().getLongitude());
		
		SprintDriveDb db = SprintDriveDb.getInstance(getContext());
		OperatingLocationModel operatingLocation = db.getOperatingLocation(appData.getUserData().operating_location_id);
		if (operatingLocation != null) {
			destination.address_1 = operatingLocation.address_1;
			destination.address_2 = operatingLocation.address_2;
			destination.city = operatingLocation.city;
			destination.state = operatingLocation.state;
			destination.postal_code = operatingLocation.postal_code;
		}

		TabletDirectionSelectionFragment fragment = new TabletDirectionSelectionFragment();
		fragment.setDestination(destination);
		((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent,
				TabletDirectionSelectionFragment.TAG, true, TAG);
	}
}
