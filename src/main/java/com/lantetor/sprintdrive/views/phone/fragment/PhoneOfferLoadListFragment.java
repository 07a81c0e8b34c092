/*
 * Lists loads offered to the driver, with two actions per row that the adapter reports back
 * through the controller interface. Grab starts a sync manager that assigns the load and pops this
 * screen on success. View fetches the load's details over Retrofit and pushes the details screen.
 * Both actions show a progress indicator that their callbacks hide. Results that arrive while
 * paused are dropped, except a details response, which is kept and replayed in onResume.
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
import com.lantetor.sprintdrive.api.GetOfferLoadListDetailsResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.GetOfferedLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IGetOfferedLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneOfferLoadListFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneOfferLoadListFragmentAdapterController;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneOfferLoadListFragmentCallback;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneOfferLoadListFragment extends BaseFragment implements IPhoneOfferLoadListFragmentAdapterController
{
	public static final String TAG = PhoneOfferLoadListFragment.class.getSimpleName();

	private PhoneOfferLoadListFragmentAdapter adapter;
	private IPhoneOfferLoadListFragmentCallback callback;
	private SprintDriveAPIWrapper api;
	/**
	 * Holds at most one details response received while paused; a newer paused response overwrites
	 * an older one.
	 */
	private Response<GetOfferLoadListDetailsResponse> detailsResponseWhilePaused;

	public PhoneOfferLoadListFragment()
	{
		super();
	}

	public void setCallback(IPhoneOfferLoadListFragmentCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.api = SprintDriveAPIWrapper.getInstance(getContext());
		this.adapter = new PhoneOfferLoadListFragmentAdapter(getContext(), this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_phone_offer_load_list, null);

		AppData appData = AppData.getInstance();

		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setTypeface(appData.getFontData().bold);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}
		});

		ListView listView = (ListView) v.findViewById(R.id.listView);
		listView.setAdapter(this.adapter);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.setActionBarDrawerToggleIndicatorEnabled(false);

		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(this.getTitleWithCustomFont(getString(R.string.label_fragment_title_offer_load)));

		// Details answered while paused are handled now that the screen is back.
		if (detailsResponseWhilePaused != null)
		{
			Response<GetOfferLoadListDetailsResponse> response = detailsResponseWhilePaused;
			detailsResponseWhilePaused = null;
			// The call argument is null here, which works only because onResponse never reads it.
			getOfferLoadListDetailsCb.onResponse(null, response);
		}
	}

	@Override
	public void onStop()
	{
		this.setActionBarDrawerToggleIndicatorEnabled(true);

		// The owner's callback is told on every stop, not just when the user leaves.
		if (this.callback != null) this.callback.onStopPhoneOfferLoadListFragment();

		super.onStop();
	}

	@Override
	public void onPressGrab(int position)
	{
		// The adapter item at the tapped row supplies the vehicle load list id sent to the server.
		OfferLoadDetailsItem item = (OfferLoadDetailsItem) adapter.getItem(position);
		this.showProgress(getString(R.string.label_loader_assigning_load));
		// The progress shown just above is hidden only by the callbacks below.
		GetOfferedLoadListSyncManager syncManager = new GetOfferedLoadListSyncManager(getContext(), item.vehicle_load_list_id, this.getOfferedLoadListSyncManagerCb);
		syncManager.start();
	}

	private IGetOfferedLoadListSyncManagerCallback getOfferedLoadListSyncManagerCb = new IGetOfferedLoadListSyncManagerCallback()
	{
		@Override
		public void onGetOfferedLoadListSyncManagerOk()
		{
			hideProgress();

			// Results that arrive while paused or detached only hide the progress, because
			// getActivity() may be null by then.
			if (isPaused) return;

			if (!isAdded()) return;

			// After a successful grab, this screen is popped back to the one that opened it.
			getActivity().onBackPressed();
		}

		@Override
		public void showMessage(String message)
		{
			showToast(message);
		}

		// Failures also hide the progress, but the message is shown only while this screen is
		// resumed and attached.
		@Override
		public void onGetOfferedLoadListSyncManagerFailed(String error_message)
		{
			hideProgress();

			if (isPaused) return;

			if (!isAdded()) return;

			showMessage(error_message);
		}
	};

	@Override
	public void onPressView(int position)
	{
		OfferLoadDetailsItem item = (OfferLoadDetailsItem) this.adapter.getItem(position);
		this.showProgress(getString(R.string.label_loader_offer_load_details));
		// The result comes back through getOfferLoadListDetailsCb, which hides the progress.
		this.api.getOfferLoadListDetails(item.vehicle_load_list_id, getOfferLoadListDetailsCb);
	}

	private Callback<GetOfferLoadListDetailsResponse> getOfferLoadListDetailsCb = new Callback<GetOfferLoadListDetailsResponse>()
	{
		@Override
		public void onResponse(Call<GetOfferLoadListDetailsResponse> call, Response<GetOfferLoadListDetailsResponse> response)
		{
			hideProgress();

			// An answer that arrives while paused is kept for onResume.
			if (isPaused)
			{
				// Progress has already been hidden above; onResume replays this response and then
				// opens the details screen or shows the error.
				detailsResponseWhilePaused = response;
				return;
			}

			if (!isAdded()) return;

			GetOfferLoadListDetailsResponse body = response.body();

			if (body != null)
			{
				String result = body.result;
				// The server's result string is compared to the success value ignoring case; on
				// any other value, the server's own error message is shown.
				if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue()))
				{
					PhoneOfferLoadListDetails phoneOfferLoadListDetails = new PhoneOfferLoadListDetails();
					phoneOfferLoadListDetails.setDetails(body.details);
					((BaseSprintDriveActivity) getActivity()).openFragment(phoneOfferLoadListDetails, R.id.mainContent, PhoneOfferLoadListDetails.TAG, true, TAG);
				}
				else
				{
					showToast(body.error_message);
				}
			}
			else
			{
				// A missing body, as with a non-2xx reply, falls back to the generic error text.
				showToast(getString(R.string.error_message_default));
			}
		}

		@Override
		public void onFailure(Call<GetOfferLoadListDetailsResponse> call, Throwable t)
		{
			hideProgress();

			// Unlike responses, failures that arrive while paused are not kept, so the user sees
			// no message for them later.
			if (isPaused) return;

			if (!isAdded()) return;

			// An unresolvable host is treated as no connection and gets its own message; every
			// other failure gets the generic one.
			if (t instanceof UnknownHostException)
			{
				showToast(getString(R.string.error_message_connection_default));
			}
			else
			{
				showToast(getString(R.string.error_message_default));
			}
		}
	};
}
