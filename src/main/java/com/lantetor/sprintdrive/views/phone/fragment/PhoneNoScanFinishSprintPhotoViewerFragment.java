/*
 * Shows a grid of photos taken for a package being finished without a scan, and lets the driver
 * add more or open one full screen. The package and finish data come in through setPack and
 * setData before the fragment is created, or from the saved state after recreation; the package is
 * stored as Gson JSON and the finish data as a Parcelable. While the screen is visible, onResume
 * sets the app-wide finishing-sprint flag and onStop clears it again. Both the add button and the
 * first grid cell push the add-photo screen; any other cell pushes a single-photo viewer.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.NoScanFinishSprintFragmentDataModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneNoScanFinishSprintPhotoViewerFragmentAdapter;

public class PhoneNoScanFinishSprintPhotoViewerFragment extends BaseFragment
{
	public static final String TAG = PhoneNoScanFinishSprintPhotoViewerFragment.class.getSimpleName();
	/**
	 * Bundle keys pairing onSaveInstanceState with the restore in onCreate; renaming one without
	 * the other loses the state after recreation.
	 */
	private static final String STATE_PACK = "pack";
	private static final String STATE_DATA = "noScanFinishSprintData";

	private PackageDataModel pack;
	private NoScanFinishSprintFragmentDataModel noScanFinishSprintData;
	private GridView gvPhotoCollection;
	private PhoneNoScanFinishSprintPhotoViewerFragmentAdapter adapter;

	public PhoneNoScanFinishSprintPhotoViewerFragment()
	{
		super();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no saved state, both fields keep whatever setPack and setData stored, so those
		// setters must run before the fragment is created.
		if (savedInstanceState != null)
		{
			pack = new Gson().fromJson(savedInstanceState.getString(STATE_PACK), PackageDataModel.class);
			noScanFinishSprintData = savedInstanceState.getParcelable(STATE_DATA);
		}
		// The adapter is built once from the finish data, so a later setData call does not reach
		// it.
		adapter = new PhoneNoScanFinishSprintPhotoViewerFragmentAdapter(getContext(), noScanFinishSprintData);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PACK, new Gson().toJson(pack));
		outState.putParcelable(STATE_DATA, noScanFinishSprintData);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_phone_no_scan_finish_sprint_photo_viewer, null);

		this.gvPhotoCollection = (GridView) v.findViewById(R.id.gvPhotoCollection);
		this.gvPhotoCollection.setAdapter(adapter);

		Button btnBack = (Button) v.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getActivity().onBackPressed();
			}
		});

		Button btnAdd = (Button) v.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openAddNoScanFinishPhoto();
			}
		});

		FontUtils.setTypeFaceForViews(new TextView[0], new TextView[] { btnBack, btnAdd }, new TextView[0]);

		this.gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				// Cell 0 acts as an extra add button; from position 1 on, the adapter item is
				// taken as the picture file path handed to the viewer.
				if (position == 0) openAddNoScanFinishPhoto();
				else
				{
					PhoneIncidentReportFragmentViewPhoto viewPhoto = new PhoneIncidentReportFragmentViewPhoto();
					viewPhoto.setPicFile((String) adapter.getItem(position));
					((BaseSprintDriveActivity) getActivity()).openFragment(viewPhoto, R.id.mainContent, PhoneIncidentReportFragmentViewPhoto.TAG, true, TAG);
				}
			}
		});

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The flag stays true only between onResume and onStop, which clears it.
		AppData.getInstance().setFinishingSprint(true);
		this.setActionBarDrawerToggleIndicatorEnabled(false);
		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		// Needs a non-null pack with an action type; "pickup" in any letter case picks the pickup
		// title, and every other value picks the delivery title.
		if(pack.action_type.equalsIgnoreCase("pickup"))
		{
			actionBar.setTitle(this.getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_pickup)));
		}
		else
		{
			actionBar.setTitle(this.getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_delivery)));
		}

		// Items are rebuilt on every resume, which also runs when the add or view screens pushed
		// from here are popped back off the stack.
		this.adapter.initItems();
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop()
	{
		this.setActionBarDrawerToggleIndicatorEnabled(true);
		AppData.getInstance().setFinishingSprint(false);
		Log.d(TAG, "onStop");

		super.onStop();
	}

	public void setPack(PackageDataModel pack)
	{
		this.pack = pack;
	}

	public void setData(NoScanFinishSprintFragmentDataModel noScanFinishSprintData)
	{
		this.noScanFinishSprintData = noScanFinishSprintData;
	}

	private void openAddNoScanFinishPhoto()
	{
		// Guards against taps that land after the fragment has left its activity, when
		// getActivity() would give null.
		if (!this.isAdded()) return;

		PhoneNoScanFinishSprintPhotoFragment fragment = new PhoneNoScanFinishSprintPhotoFragment();
		// The same package and finish data objects are passed on, not copies, so the add screen
		// works on the state this grid shows.
		fragment.setPack(this.pack);
		fragment.setData(this.noScanFinishSprintData);
		((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneNoScanFinishSprintPhotoFragment.TAG, true, TAG);
	}
}
