/*
 * A phone screen in the finish-sprint flow where the driver picks a delivery note from a list,
 * then either writes a custom note, moves on to pickup scanning, or records the deliveries. The
 * caller must set the callback and the delivery and pickup groups before the fragment is shown.
 * The Done button reads the adapter's selection, and selecting the last row means the driver wants
 * a custom note. saveNotes copies the chosen note onto every delivery package; saveLogs then
 * writes a delivered tracking log for each scanned package whose addon requirements are met,
 * starts the background services and leaves the screen, asking first when some packages fail the
 * checks.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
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
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDeliveryNotesFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class PhoneGuidedUIDeliveryNotesFragment extends BaseFragment
{
	public static final String TAG = PhoneGuidedUIDeliveryNotesFragment.class.getSimpleName();

	private PhoneDeliveryNotesFragmentAdapter adapter;
	private Button							  btnDone;
	
	private IPhoneFinishSprintFragmentCallback callback;
	private FinishSprintModel                  deliveryGroup;
	private FinishSprintModel                  pickupGroup;
	/**
	 * Packages already logged by this fragment instance, so pressing Done again after declining
	 * the warning dialog does not write a second log for them.
	 */
	private HashSet<FinishSprintGroupItemModel> savedDeliveries = new HashSet<>();

	/**
	 * The label reads NEXT when another screen follows: the custom-note screen if the last row is
	 * selected, or pickup scanning if a pickup group exists. It reads DONE only when neither
	 * applies, because pressing it then saves the logs directly.
	 */
	private Runnable renderDoneRunnable = new Runnable() {
		@Override
		public void run() {
			if (adapter.isSelected(adapter.getCount() - 1)) {
				btnDone.setText(R.string.button_all_caps_next);
			} else if (pickupGroup == null) {
				btnDone.setText(R.string.button_all_caps_done);
			} else {
				btnDone.setText(R.string.button_all_caps_next);
			}
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created once per fragment instance rather than in onCreateView, so the
		// selection it holds is kept when the view is rebuilt.
		adapter = new PhoneDeliveryNotesFragmentAdapter(getContext());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_phone_guided_ui_delivery_notes, null);
		btnDone = (Button) v.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting the last row opens the free-text note screen with the same callback
				// and groups, and nothing is saved yet.
				if (adapter.isSelected(adapter.getCount() - 1)) {
					PhoneGuidedUIAddNotesFragment phoneAddNotesFragment = new PhoneGuidedUIAddNotesFragment();
					phoneAddNotesFragment.setCallback(callback);
					phoneAddNotesFragment.setDeliveryGroup(deliveryGroup);
					phoneAddNotesFragment.setPickupGroup(pickupGroup);
					((BaseSprintDriveActivity)getActivity()).replaceTopFragment(phoneAddNotesFragment, R.id.mainContent, PhoneAddNotesFragment.TAG);
				} else {
					// The note is copied before branching, so it is on the packages whether pickup
					// scanning follows or the logs are written now.
					saveNotes();
					if (pickupGroup != null) {
						PhoneGuidedUIScanPickupFragment scanPickupFragment = new PhoneGuidedUIScanPickupFragment();
						scanPickupFragment.setCallback(callback);
						scanPickupFragment.setPickupGroup(pickupGroup);
						scanPickupFragment.setDeliveryGroup(deliveryGroup);
						((BaseSprintDriveActivity)getActivity()).replaceTopFragment(scanPickupFragment, R.id.mainContent, PhoneGuidedUIScanPickupFragment.TAG);
					} else {
						saveLogs();
					}
				}
			}
		});

		// show the list of items
		ListView listView = (ListView) v.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "onItemClick=" + position);
				// The label depends on whether the last row is selected, so it is refreshed after
				// every toggle.
				adapter.toggleItem(position);
				renderDone();
			}
		});
		listView.setAdapter(adapter);

		FontUtils.setTypeFaceForViews(new TextView[]{ }, new TextView[]{ btnDone }, new TextView[]{ });
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag stays set while this screen is visible and is cleared in onStop.
		AppData.getInstance().setFinishingSprint( true );
		ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_delivery_notes)));
		renderDone();
	}
	
	@Override
	public void onStop()
	{
		AppData.getInstance().setFinishingSprint( false );
		super.onStop();
	}

	public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
		this.callback = callback;
	}

	public void setDeliveryGroup(FinishSprintModel group)
	{
		deliveryGroup = group;
	}

	public void setPickupGroup(FinishSprintModel group)
	{
		pickupGroup = group;
	}

	private void renderDone() {
		// getActivity() is only usable while the fragment is attached.
		if (!isAdded())return;

    	getActivity().runOnUiThread(renderDoneRunnable);
	}

	private void saveNotes() {
		// The first selected row wins, and only that row's text is used as the note.
		int selectedIndex = -1;
		for(int i = 0; i < adapter.getCount(); i++) {
			if (adapter.isSelected(i)){
				selectedIndex = i;
				break;
			}
		}
		String delivery_note = (String) adapter.getItem(selectedIndex);
		if (deliveryGroup != null) {
			// The cast assumes every delivery-group item is a delivery item. Any note already on a
			// package is overwritten.
			for (FinishSprintGroupItemModel pack : deliveryGroup.packs) {
				((FinishSprintDeliveryGroupItemModel)pack).notes = delivery_note;
			}
		}
	}

	/**
	 * Returns how many scanned, not-yet-saved packages fail an addon requirement. Unscanned
	 * packages are skipped without counting. For example, with one unscanned package, one scanned
	 * package lacking a required signature and one complete package, one log is written and 1 is
	 * returned.
	 */
	private int saveDeliveries(List<FinishSprintGroupItemModel> deliveries) {
		int warnings = 0;
		AppData appData = AppData.getInstance();
		SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
		Hashtable<String, String> logTypes = db.getTrackingLogTypes();
		// The DELIVERED type id is looked up in the stored tracking-log-type table by the enum's
		// string value.
		Long log_delivered = Long.parseLong(logTypes.get(TrackingLogType.DELIVERED.getValue()));
		Long driver_id = appData.getUserData().driver_id;
		HashMap<Long, AddonModel> addon_map = db.getAddonMap( appData.getUserData().operating_location_id );
		// save delivery data
		for (int i = 0; i < deliveries.size(); i++) {
			FinishSprintDeliveryGroupItemModel pack = (FinishSprintDeliveryGroupItemModel) deliveries.get(i);

			// check again each addon individually
			if (pack.is_scanned && !savedDeliveries.contains(pack)) {
				// Each flag starts true, and only an addon that requires that item can clear it.
				// Supplying the evidence sets it back to true, so a package with no addons always
				// passes.
				boolean signature_ok = true;
				boolean photo_ok = true;
				boolean id_ok = true;
				for( PackageAddonModel pa : pack.pack.addons )
				{
					AddonModel addon = addon_map.get( pa.addon_id );
					if(addon.signature_required > 0 ) {
						signature_ok = false;
						if(pack.signature != null && pack.signature.length() > 0 )
							signature_ok = true;
					}
					if(addon.photo_required > 0 ) {
						photo_ok = false;
						if(pack.photo != null && pack.photo.length() > 0 )
							photo_ok = true;
					}
					if(addon.id_required > 0 ) {
						id_ok = false;
						if(pack.id_scanned )
							id_ok = true;
					}
				}
				if (signature_ok && photo_ok && id_ok) {
					// track the delivery
					String lat = "0";
					String lng = "0";
					if (appData.getCurrentLocation() != null) {
						lat = Double.toString(appData.getCurrentLocation().getLatitude());
						lng = Double.toString(appData.getCurrentLocation().getLongitude());
					}
					PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
					Long pack_id = pack.pack.package_id;
					Long sprint_id = pack.pack.sprint_id;
					trackingLog.package_id = pack_id;
					trackingLog.sprint_id = sprint_id;
					trackingLog.package_tracking_log_type_id = log_delivered;
					trackingLog.latitude = lat;
					trackingLog.longitude = lng;
					trackingLog.current_speed = 0L;
					if (pack.notes != null) {
						trackingLog.notes = pack.notes;
					}
					db.saveTrackingLog(driver_id, trackingLog);
					// The package is marked only after its log is saved, so a failed check can be
					// retried later.
					savedDeliveries.add(pack);

					// save photo attachment to track logs
					String photo_path = pack.photo;
					// Attachments are stored against the package id, and only for non-empty paths.
					if (photo_path != null && photo_path.length() > 0) {
						db.savePackagePhotoAttachment(pack_id, photo_path);
					}

					// save signature attachment to track logs
					String signature_path = pack.signature;
					if (signature_path != null && signature_path.length() > 0) {
						db.savePackageSignatureAttachment(pack_id, signature_path);
					}
				} else {
					warnings++;
				}
			}
		}
		return warnings;
	}

	private void saveLogs() {
		Log.d(TAG, "saveLogs");
		int warnings = 0;
		if (deliveryGroup != null) {
			warnings = saveDeliveries(deliveryGroup.packs);
		}

		// The background services start before any warning is shown, whatever the count.
		Intent intent = new Intent(getActivity(), BgServicesStarter.class);
		getActivity().startService(intent);

		if (warnings > 0) {
			// Exactly one failing package selects the singular message, and more than one selects
			// the plural.
			DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_warning),
					getString(warnings > 1 ? R.string.dialog_message_submit_unfinished_sprints :
							R.string.dialog_message_submit_unfinished_sprint),
					getString(R.string.button_yes),
					getString(R.string.button_no),
					new IConfirmDialogListener() {
						@Override
						public void onYesPress() {
							// Yes leaves the screen, runs the tracking log service and notifies
							// the callback, the same sequence as the no-warning branch.
							getActivity().onBackPressed();
							TrackingLogService.getInstance(getActivity()).execute(TAG);
							if (callback != null) {
								callback.onSavedData();
							}
						}

						@Override
						public void onNoPress() {
						}
					});
		} else {
			// With no warnings the flow finishes at once, without a prompt.
			getActivity().onBackPressed();
			TrackingLogService.getInstance(getActivity()).execute(TAG);
			if (callback != null) {
				callback.onSavedData();
			}
		}
	}
}
