/*
 * Lists the detail rows of one offered load, handed in as a ready list by the offer-load list
 * screen. It makes no requests of its own: the list goes through setDetails into an adapter built
 * in onCreate, and the back button simply pops the screen. The navigation-drawer indicator is
 * turned off while the screen is visible and turned on again in onStop.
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
import com.lantetor.sprintdrive.api.GetOfferLoadListDetailsItem;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneOfferLoadListDetailsAdapter;

import java.util.List;

public class PhoneOfferLoadListDetails extends BaseFragment
{
	public static final String TAG = PhoneOfferLoadListDetails.class.getSimpleName();

	private List<GetOfferLoadListDetailsItem> details;
	private PhoneOfferLoadListDetailsAdapter adapter;

	public PhoneOfferLoadListDetails()
	{
		super();
	}

	/**
	 * Must be called before onCreate, since the adapter is built there from this list; the list is
	 * not kept in saved state, so after recreation the adapter gets null.
	 */
	public void setDetails(List<GetOfferLoadListDetailsItem> details)
	{
		this.details = details;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.adapter = new PhoneOfferLoadListDetailsAdapter(getContext(), this.details);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflated without a parent; the container argument is not used.
		View v = inflater.inflate(R.layout.fragment_phone_offer_load_details, null);

		AppData appData = AppData.getInstance();

		Button btnBack = (Button) v.findViewById(R.id.btnBack);
		btnBack.setTypeface(appData.getFontData().bold);
		btnBack.setOnClickListener(new View.OnClickListener()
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

		// Paired with onStop, which turns the drawer indicator back on.
		this.setActionBarDrawerToggleIndicatorEnabled(false);

		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(this.getTitleWithCustomFont(getString(R.string.label_fragment_title_load_details)));
	}

	@Override
	public void onStop()
	{
		this.setActionBarDrawerToggleIndicatorEnabled(true);
		super.onStop();
	}
}
