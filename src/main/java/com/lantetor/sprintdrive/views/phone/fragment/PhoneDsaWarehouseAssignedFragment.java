/*
 * Lets the user pick packages from the stored list of assigned DSA warehouse pickups and submit
 * them as one transfer request. onCreate builds the list adapter from the stored pickups, and
 * onCreateView wires list taps to toggle selection and the two buttons to cancel or submit. While
 * the screen runs, the app-wide finishing-sprint flag is set and the drawer toggle indicator is
 * disabled. onStop clears the stored assigned pickups and restores both. Submitting sends the
 * selected ids with location, GMT time and username, and the callback returns to the back stack
 * root on success or shows a toast otherwise.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.location.Location;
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

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.TransferDsaPackagesResponse;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaWarehouseAssignedFragmentAdapter;

import java.net.UnknownHostException;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDsaWarehouseAssignedFragment extends BaseFragment {
	public static final String TAG = PhoneDsaWarehouseAssignedFragment.class.getSimpleName();

	private SprintDriveAPIWrapper api;

	private PhoneDsaWarehouseAssignedFragmentAdapter adapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.api = SprintDriveAPIWrapper.getInstance(getContext());

		// The adapter is built once per fragment instance rather than in onCreateView, so a
		// recreated view reuses the same adapter and its selection state.
		this.adapter = new PhoneDsaWarehouseAssignedFragmentAdapter(getContext(), DsaWarehousePickupData.getAssigned(getContext()));
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_phone_dsa_warehouse_assigned, null);

		ListView listView = (ListView) v.findViewById(R.id.listView);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSelectItemAtIndex(position);
			}
		});

		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPressCancel();
			}
		});
		Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPressSubmit();
			}
		});

		FontUtils.setTypeFaceForViews(new TextView[]{},
				new TextView[]{btnCancel, btnSubmit},
				new TextView[]{});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set on every resume and reset in onStop, so the flag is true only between those two
		// callbacks.
		AppData.getInstance().setFinishingSprint(true);

		setActionBarDrawerToggleIndicatorEnabled(false);

		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_warehouse_assigned)));
	}

	@Override
	public void onStop() {
		// Runs on every stop, including when the app merely goes to the background, so the stored
		// assigned list does not outlive a visit to this screen.
		DsaWarehousePickupData.clearAssigned(getContext());

		setActionBarDrawerToggleIndicatorEnabled(true);

		AppData.getInstance().setFinishingSprint(false);

		super.onStop();
	}

	/**
	 * Also used as the success path of the transfer callback. The isAdded check stops the casts of
	 * getActivity() from running once the fragment is detached.
	 */
	private void onPressCancel() {
		if (isAdded()) {
			((BaseSprintDriveActivity) getActivity()).hideKeyboard();
			((PhoneMainActivity) getActivity()).clearBackStack();
		}
	}

	private void onPressSubmit() {
		// An empty selection never reaches the API; the else branch asks the user to select a
		// package instead.
		List<String> package_ids = this.adapter.getSelectedPackageIds();
		if (package_ids.size() > 0) {
			// The literal "0" is sent for both coordinates when no last known location is
			// available.
			String latitude = "0";
			String longitude = "0";

			Location currentLocation = AppStateUtils.getLastLocation(getContext());
			if (currentLocation != null) {
				latitude = Double.toString(currentLocation.getLatitude());
				longitude = Double.toString(currentLocation.getLongitude());
			}

			// The timestamp comes from the server-time service rather than the raw device clock
			// and is rendered in GMT as "yyyy-MM-dd HH:mm:ss".
			String device_time = DateUtils.millisDateToString(TimeZone.getTimeZone("GMT"), SprintDriveServerTime.getInstance(getContext()).getCurrentTime(getContext()), "yyyy-MM-dd HH:mm:ss");

			// An empty username is sent when no user data is loaded.
			String user_name = "";
			AppData appData = AppData.getInstance();
			UserData userData = appData.getUserData();
			if (userData != null) {
				user_name = userData.username;
			}

			// The progress indicator is shown before the asynchronous call, and each callback path
			// that runs while the fragment is attached hides it again.
			showProgress(getString(R.string.label_loader_transferring_packages));
			this.api.transferDsaPackages(package_ids, latitude, longitude, device_time, user_name, transferDsaPackagesCb);
		} else {
			showToast(getString(R.string.error_message_select_package));
		}
	}

	private void onSelectItemAtIndex(int position) {
		this.adapter.toggleItemState(position);
	}

	private Callback<TransferDsaPackagesResponse> transferDsaPackagesCb = new Callback<TransferDsaPackagesResponse>() {
		@Override
		public void onResponse(Call<TransferDsaPackagesResponse> call, Response<TransferDsaPackagesResponse> response) {
			// Results that arrive after the fragment is detached are dropped, because the UI calls
			// below need an attached fragment.
			if (!isAdded()) return;

			if (response != null) {
				TransferDsaPackagesResponse body = response.body();
				if (body != null) {
					String result = body.result;
					// Success is a case-insensitive match against the SUCCESS result value. Any
					// other non-null result shows the server's error_message. A null response,
					// body or result falls through to the generic error toast.
					if (result != null) {
						hideProgress();
						// Transfer successful: clear the back stack
						if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
							onPressCancel();
						} else {
							showToast(body.error_message);
						}
						return;
					}
				}
			}
			hideProgress();
			showToast(getString(R.string.error_message_default));
		}

		@Override
		public void onFailure(Call<TransferDsaPackagesResponse> call, Throwable t) {
			if (!isAdded()) return;

			hideProgress();
			// An UnknownHostException, meaning the host name could not be resolved, gets the
			// connection-specific message; every other failure gets the generic one.
			if (t instanceof UnknownHostException) {
				showToast(getString(R.string.error_message_connection_default));
			} else {
				showToast(getString(R.string.error_message_default));
			}
		}
	};
}
