/*
 * Shows the tablet sprint list of packages beside a child details panel, and keeps both in step
 * with load-list syncs. The selected row index lives in the adapter: row clicks, details-panel
 * actions and the dialog and finish callbacks all read the selected package from it and broadcast
 * SELECT_UPDATE so receivers follow the selection. A lazily created, reused LoadListSyncManager
 * runs on menu refresh, on save callbacks, on a local broadcast, and from onResume once the stored
 * last-sync value is ten minutes old or more. Its callback refreshes the title, the adapter and
 * the empty-list hint. Receivers live only between onResume and onPause.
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
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletSprintListFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletOfferLoadListFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletSprintListFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletEditSprintDialogCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletFinishSprintFragmentCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletSprintListFragmentAdapterCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.parent.ITabletSprintDetailsFragmentParent;

import java.util.List;

/**
 * Serves as the adapter's callback, the details fragment's parent, and the callback of the edit
 * dialog and the finish screen; each route ends in a selection broadcast, a screen change or a
 * load-list sync.
 */
public class TabletGuidedUISprintListFragment extends BaseFragment implements ITabletSprintListFragmentAdapterCallback,
		ITabletSprintDetailsFragmentParent, ITabletEditSprintDialogCallback, ITabletFinishSprintFragmentCallback
{

	public static final String TAG						= TabletGuidedUISprintListFragment.class.getSimpleName();

	private ListView		listView;
	private View			rlEmptyListPanel;

	private AppData			appData;
	private TabletSprintListFragmentAdapter	adapter;
	/**
	 * Set through setPacks and handed to the adapter only in onCreate, so it must be set before
	 * then to reach the adapter; onResume also reads it to decide on the empty hint.
	 */
	private List<PackageDataModel>			packs;

	/**
	 * Registered in onResume for a fixed action string and unregistered in onPause; each broadcast
	 * starts a fresh load-list fetch unless the fragment is paused.
	 */
	private BroadcastReceiver				completeLoadListBr	= new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			if ( isPaused )
				return;

			getLoadList();

		}

	};

	/**
	 * Registered for LOAD_LIST_ASSIGNED from the offer fragment, but only logs the event.
	 */
	private BroadcastReceiver				loadAssignedBr		= new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			Log.d(TAG, "loadAssignedBr");

		}

	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		appData = AppData.getInstance();
		// Built before any view exists with this fragment as its callback, so onCreateView can
		// attach it and the sync callbacks can query its count.
		adapter = new TabletSprintListFragmentAdapter(getContext(), packs, this);

		// Required for onCreateOptionsMenu to be called, which adds the refresh and incident
		// report items.
		setHasOptionsMenu(true);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
		Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.fragment_tablet_sprint_list, null);

		listView = (ListView) v.findViewById(R.id.listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				Log.d(TAG, "onItemClick=" + position);

				// Tapping the already selected row does nothing; a new index is stored in the
				// adapter and then broadcast so receivers pick up the new selection.
				if ( position != adapter.getSelected() )
				{
					adapter.setSelected(position);

					notifyUpdateSelected();
				}

			}

		});

		listView.setAdapter(adapter);

		rlEmptyListPanel = v.findViewById(R.id.rlEmptyListPanel);
		// Stays hidden until renderHint finds the adapter empty.
		rlEmptyListPanel.setVisibility(View.GONE);

		// The details panel is a child fragment whose parent is this fragment, which gives it
		// getCurrentPackage; replace leaves a single instance in llDetailsPanel each time the view
		// is rebuilt.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		TabletSprintDetailsFragment fragment = new TabletSprintDetailsFragment();
		fragment.setParent(this);
		ft.replace(R.id.llDetailsPanel, fragment, TabletSprintDetailsFragment.TAG);
		ft.commit();

		TextView tvHintSprintsEmpty = (TextView) v.findViewById(R.id.tvHintSprintsEmpty);

		Button btnBackToHq = (Button) v.findViewById(R.id.btnBackToHq);
		btnBackToHq.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				onBackToHq();

			}

		});

		Button btnDashboard = (Button) v.findViewById(R.id.btnDashboard);
		// The hosting activity must implement ITabbedTabletView or this cast throws.
		btnDashboard.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				((ITabbedTabletView) getActivity()).switchToTab(MainMenuTabTablet.DASHBOARD);

			}

		});

		FontUtils.setTypeFaceForViews(new TextView[] { tvHintSprintsEmpty }, new TextView[] { btnBackToHq,
				btnDashboard }, new TextView[] {});

		return v;

	}

	@Override
	public void onResume()
	{

		super.onResume();

		Log.d(TAG, "onResume");

		// The grab flag is consumed once: it is cleared before the adapter refresh, so later
		// resumes skip the refresh until it is set again.
		AppStateModel appState = AppStateModel.getInstance(getContext());
		if ( appState.isDidGrabLoadList() )
		{
			appState.setDidGrabLoadList(false);
			Log.d(TAG, "onResume isDidGrabLoadList=" + appState.isDidGrabLoadList());
			updateAdapter();
		}

		// A null list leaves the hint as it is; only a set but empty list shows the empty panel.
		if ( packs != null && packs.size() == 0 )
			renderHint();

		updateTitleBar();

		// Notes are announced only when the first package is picked up; otherwise checkIfPickedUp
		// has already shown its own toast.
		if ( checkIfPickedUp() )
		{
			checkIfHasNotes();
		}

		notifyUpdateSelected();

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		localBroadcastManager.registerReceiver(completeLoadListBr, new IntentFilter(
				"1d07dcf2754b7ab308d8fbf40458d1f9"));
		localBroadcastManager.registerReceiver(loadAssignedBr, new IntentFilter(
				TabletOfferLoadListFragmentBroadcast.LOAD_LIST_ASSIGNED.getValue()));

		// Runs after the receivers are registered, so a sync it triggers can still deliver its
		// broadcasts here.
		checkLastSync();

	}

	@Override
	public void onPause()
	{

		// Unregistering mirrors the registration in onResume; a receiver left registered would
		// keep firing into a paused fragment.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		localBroadcastManager.unregisterReceiver(completeLoadListBr);
		localBroadcastManager.unregisterReceiver(loadAssignedBr);

		Log.d(TAG, "onPause");

		super.onPause();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.guided_ui_sprint_list_action, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Refresh starts a sync, the incident report is opened by the host, which must be a
		// TabletGuidedUIBaseActivity, and any other item goes to super; handled items return true.
		switch ( item.getItemId() )
		{
		case R.id.ab_menu_sprint_list_refresh:
			Log.d(TAG, "Selected Refresh");
			getLoadList();
			break;
		case R.id.nav_incident_report:
			((TabletGuidedUIBaseActivity) getActivity()).showIncidentReport(TAG);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;

	}

	public void setPacks(List<PackageDataModel> packs)
	{

		this.packs = packs;

	}

	/**
	 * The title is the sprint list label, with ": id" appended only for a set, positive load list
	 * id. For example, id 42 gives "label: 42", while null or 0 leaves the bare label. The isAdded
	 * check avoids a null activity when detached, and runOnUiThread lets sync callbacks call this
	 * from any thread.
	 */
	private void updateTitleBar()
	{

		if ( !isAdded() )
			return;

		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{

				AppData appData = AppData.getInstance();

				ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();

				String formattedTitle = getString(R.string.label_fragment_title_sprint_list);
				if ( appData.getVehicle_load_list_id() != null )
				{
					// Unboxing is done only after the null check above.
					long vehicle_load_list_id = appData.getVehicle_load_list_id();
					if ( vehicle_load_list_id > 0 )
					{
						formattedTitle += ": " + vehicle_load_list_id;
					}
				}

				actionBar.setTitle(getTitleWithCustomFont(formattedTitle));

			}

		});

	}

	/**
	 * Reloads the adapter's packages on the UI thread and is skipped while detached, as the sync
	 * callbacks may fire after the fragment leaves.
	 */
	private void updateAdapter()
	{

		if ( !isAdded() )
			return;

		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{

				adapter.updatePackages();

			}

		});

	}

	private void getLoadList()
	{

		// A sync needs a checked-out vehicle and a finished checklist; each missing condition
		// shows its own toast instead.
		if ( appData.getVehicle_id() != null )
		{
			if ( appData.isVehicleChecklistDone() )
			{
				// Created once with the application context and this fragment's callback, then
				// reused by later calls.
				if ( loadListSyncManager == null )
					loadListSyncManager = new LoadListSyncManager(getActivity().getApplicationContext(),
							loadListSyncManagerCb);
				loadListSyncManager.start();
			}
			else
			{
				showToast(getString(R.string.error_message_dashboard_checklist_not_finished));
			}
		}
		else
		{
			showToast(getString(R.string.error_message_checkout_vehicle));
		}

	}

	/**
	 * Both outcomes refresh the title and the list, repeat the pick-up and notes checks, run the
	 * tracking log service and store the current time as the last sync. A failure also hides the
	 * progress, updates the empty hint and shows the error. Each method returns early while
	 * paused.
	 */
	private ILoadListSyncManagerCallback	loadListSyncManagerCb	= new ILoadListSyncManagerCallback()
																	{

																		@Override
																		public void onLoadListSyncOk()
																		{

																			if ( isPaused )
																				return;

																			Log.d(TAG, "onLoadListSyncOk");

																			updateTitleBar();
																			updateAdapter();

																			if ( checkIfPickedUp() )
																				checkIfHasNotes();

																			TrackingLogService
																					.getInstance(getActivity())
																					.execute(TAG);
																			AppSettingsUtils
																					.setLastSync(
																							getContext(),
																							System.currentTimeMillis());

																		}

																		@Override
																		public void onLoadListSyncFailed(
																				String error_message)
																		{

																			if ( isPaused )
																				return;

																			Log.d(TAG, "onLoadListSyncFailed");

																			hideProgress();

																			updateTitleBar();
																			updateAdapter();
																			renderHint();

																			if ( checkIfPickedUp() )
																				checkIfHasNotes();

																			showToast(error_message);

																			TrackingLogService
																					.getInstance(getActivity())
																					.execute(TAG);
																			AppSettingsUtils
																					.setLastSync(
																							getContext(),
																							System.currentTimeMillis());

																		}

																		@Override
																		public void showMessage(String message)
																		{

																			if ( isPaused )
																				return;

																			// When rows are already shown, the generic updating
																			// label replaces the manager's message. For example,
																			// 3 rows show the updating label, while 0 rows show
																			// the passed message.
																			if ( adapter.getCount() > 0 )
																				showProgress(getString(R.string.label_loader_updating_load_list));
																			else
																				showProgress(message);

																		}

																	};

	private LoadListSyncManager				loadListSyncManager;

	/**
	 * Posted by checkLastSync; it drops the sync if the fragment paused during the delay.
	 */
	private Runnable						loadSyncer				= new Runnable()
																	{

																		@Override
																		public void run()
																		{

																			if ( isPaused )
																				return;

																			getLoadList();

																		}

																	};

	private void checkLastSync()
	{

		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		long lastSync = appSettings.getLastSprintListSyncValue();
		long timeNow = System.currentTimeMillis();
		// Math.abs counts a stored time in the future as elapsed too. For example, a last sync
		// 700000 ms ahead of now gives a diff of 700000, which triggers a sync. A stored 0 makes
		// the diff the whole current time and also triggers one.
		long timeDiff = Math.abs(timeNow - lastSync);

		Log.d(TAG, "checkLastSync timeDiff=" + timeDiff + ", limit=600000");

		// Sync again once ten minutes have passed since the last sync
		if ( timeDiff >= 600000L )
		{
			Handler handler = new Handler();
			// The sync starts 500 ms later through loadSyncer rather than directly, so the
			// isPaused check is applied at run time.
			handler.postDelayed(loadSyncer, 500L);
		}

	}

	private void notifyUpdateSelected()
	{

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		// The broadcast carries no extras; receivers must read the selection back from this
		// fragment, for example through getCurrentPackage.
		localBroadcastManager
				.sendBroadcast(new Intent(TabletSprintListFragmentBroadcast.SELECT_UPDATE.getValue()));

	}

	private void renderHint()
	{

		if ( !isAdded() )
			return;

		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{

				Log.d(TAG, "renderHint=" + adapter.getCount());
				// The panel follows the adapter's count, not packs, so it reflects the latest
				// updatePackages result.
				if ( adapter.getCount() > 0 )
				{
					rlEmptyListPanel.setVisibility(View.GONE);
				}
				else
				{
					rlEmptyListPanel.setVisibility(View.VISIBLE);
				}

			}

		});

	}

	private boolean checkIfPickedUp()
	{

		// Only the first row is checked; an empty list counts as picked up and returns true. A
		// first package that is not picked up shows a toast and returns false.
		if ( adapter.getCount() > 0 )
		{
			PackageDataModel pack = (PackageDataModel) adapter.getItem(0);

			if ( !PackageDataUtil.isPickedUp(pack) )
			{
				showToast(getString(R.string.error_message_sprint_list_package_not_picked_up));
				return false;
			}
		}

		return true;

	}

	private void checkIfHasNotes()
	{

		// Like checkIfPickedUp, only the first row's notes matter, and the long toast gives time
		// to read the reminder.
		if ( adapter.getCount() > 0 )
		{
			PackageDataModel pack = (PackageDataModel) adapter.getItem(0);

			if ( PackageDataUtil.hasNotes(getContext(), pack) )
			{
				showToastLong(getString(R.string.info_message_read_package_notes));
			}
		}

	}

	@Override
	public void onPressedFinish()
	{

		Log.d(TAG, "onPressedFinish");

		PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());
		// getSimilarSprints returns packages related to the selected one. A non-empty result opens
		// the finish screen with this fragment as its callback; an empty one only repeats the
		// pick-up check and its toast.
		List<PackageDataModel> packs = PackageDataUtil.getSimilarSprints(getContext(), adapter.getPackages(),
				pack);

		if ( packs.size() > 0 )
		{
			TabletGuidedUIFinishSprintFragment finishSprintFragment = new TabletGuidedUIFinishSprintFragment();
			finishSprintFragment.setCallback(this);
			finishSprintFragment.setPacks(packs);

			((BaseSprintDriveActivity) getActivity()).openFragment(finishSprintFragment, R.id.mainContent,
					TabletGuidedUIFinishSprintFragment.TAG, true, TAG);
		}
		else
		{
			checkIfPickedUp();
		}

	}

	@Override
	public void onPressedDirections()
	{

		Log.d(TAG, "onPressedDirections");

		// Relies on the adapter's selected index pointing at an existing row.
		PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());

		TabletDirectionSelectionFragment fragment = new TabletDirectionSelectionFragment();
		fragment.setDestination(pack);

		((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent,
				TabletDirectionSelectionFragment.TAG, true, TAG);

	}

	@Override
	public void onPressedDelete()
	{

		Log.d(TAG, "onPressedDelete");

		TabletEditSprintDialog dialog = new TabletEditSprintDialog();
		// The dialog is retained across configuration changes and reports back to this fragment
		// through its callback.
		dialog.setRetainInstance(true);
		dialog.setCallback(this);
		dialog.show(getChildFragmentManager(), TabletEditSprintDialog.TAG);

	}

	@Override
	public void onUpdateFinished()
	{

		Log.d(TAG, "onUpdateFinished");

		Handler h = new Handler();
		// Waits one second before hiding the progress and refreshing the hint and the selection
		// broadcast.
		h.postDelayed(detailsLoader, 1000);

	}

	private Runnable	detailsLoader	= new Runnable()
										{
											@Override
											public void run()
						{

											Log.d(TAG, "detailsLoader");

											hideProgress();
							renderHint();
							notifyUpdateSelected();

				}
										};

	@Override
	public PackageDataModel getCurrentPackage()
	{

		// Returns null when the adapter is missing or empty, so the details panel gets no package
		// instead of an index error.
		if ( adapter != null && adapter.getCount() > 0 )
		{
			return (PackageDataModel) adapter.getItem(adapter.getSelected());
		}

		return null;

	}

	@Override
	public void onUpdateLoadList()
	{

		// The selection is broadcast and the title refreshed before the sync, so receivers update
		// at once and again when the sync callback runs.
		notifyUpdateSelected();

		updateTitleBar();

		getLoadList();

	}

	@Override
	public void onSavedData()
	{

		// Does the same as onUpdateLoadList.
		notifyUpdateSelected();
		updateTitleBar();
		getLoadList();

	}

	private void onBackToHq()
	{

		// The coordinates always come from the HQ location. Address fields are added only when the
		// user's operating location is found in the local database; otherwise the destination
		// carries only coordinates.
		GeocodedAddressDataModel destination = new GeocodedAddressDataModel();
		destination.latitude = Double.toString(appData.getHqLocation().getLatitude());
		destination.longitude = Double.toString(appData.getHqLocation().getLongitude());

		SprintDriveDb db = SprintDriveDb.getInstance(getContext());
		OperatingLocationModel operatingLocation = db.getOperatingLocation(appData.getUserData().operating_location_id);
		if ( operatingLocation != null )
		{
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
