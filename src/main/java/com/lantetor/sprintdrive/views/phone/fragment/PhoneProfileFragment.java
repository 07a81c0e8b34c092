/*
 * Profile menu with two entries, user and vehicle; the label and its surrounding row both open the
 * matching profile screen. The vehicle entry opens its screen only when the shared app data holds
 * a vehicle profile; otherwise it shows a toast asking the driver to check out a vehicle. Fonts
 * come from the shared app data, so it must be loaded before the view is built.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.views.BaseFragment;

public class PhoneProfileFragment extends BaseFragment
{
	public static final String TAG = PhoneProfileFragment.class.getSimpleName();
	private AppData appData;

	public PhoneProfileFragment()
	{
		super();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.appData = AppData.getInstance();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_phone_profile, null);

		// The labels and their enclosing rows get separate listeners calling the same methods, so
		// a tap on either one opens the same screen.
		TextView tvProfileUser = (TextView) v.findViewById(R.id.tvProfileUser);
		tvProfileUser.setTypeface(appData.getFontData().regular);
		tvProfileUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showUserProfile();
			}
		});

		TextView tvProfileVehicle = (TextView) v.findViewById(R.id.tvProfileVehicle);
		tvProfileVehicle.setTypeface(appData.getFontData().regular);
		tvProfileVehicle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showVehicleProfile();
			}
		});

		v.findViewById(R.id.rlProfileUser).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showUserProfile();
			}
		});

		v.findViewById(R.id.rlProfileVehicle).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showVehicleProfile();
			}
		});

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Unlike the other screens, this one leaves the drawer indicator as it is and only sets
		// the title.
		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_profile)));
	}

	private void showUserProfile()
	{
		// Pushed onto the back stack under this fragment's tag, so Back returns to this menu.
		PhoneUserProfileFragment fragment = new PhoneUserProfileFragment();
		((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneUserProfileFragment.TAG, true, TAG);
	}

	private void showVehicleProfile()
	{
		// The vehicle profile is checked at tap time, so checking out a vehicle later enables this
		// entry without rebuilding the view.
		if (appData.getVehicle_profile() != null)
		{
			PhoneVehicleProfileFragment fragment = new PhoneVehicleProfileFragment();
			((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneVehicleProfileFragment.TAG, true, TAG);
		}
		else
		{
			showToast(getString(R.string.error_message_checkout_vehicle));
		}
	}
}
