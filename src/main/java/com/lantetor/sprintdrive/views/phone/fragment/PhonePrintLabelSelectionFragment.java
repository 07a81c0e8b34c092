/*
 * Lets the driver pick which packages of a finished sprint group to print tracking labels for. The
 * group comes in through setGroup, or from Gson JSON in saved state, and its packs feed a
 * checkable list whose rows toggle on tap. Next collects the checked items' packages and replaces
 * this screen with the label preview; with nothing checked, it shows a toast instead.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhonePrintLabelSelectionFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class PhonePrintLabelSelectionFragment extends BaseFragment
{
	public static final String TAG = PhonePrintLabelSelectionFragment.class.getSimpleName();
	private static final String STATE_GROUP = "group";
	/**
	 * Must be set before onCreate when there is no saved state, because onCreate reads group.packs
	 * at once.
	 */
	private FinishSprintModel group;
	private PhonePrintLabelSelectionFragmentAdapter adapter;
	private AppData appData;

	public PhonePrintLabelSelectionFragment()
	{
		super();
	}

	public void setGroup(FinishSprintModel group)
	{
		this.group = group;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.appData = AppData.getInstance();
		if (savedInstanceState != null)
		{
			// Rebuilt as plain group items; this screen reads only their packages.
			this.group = new Gson().fromJson(savedInstanceState.getString(STATE_GROUP), FinishSprintModel.class);
		}
		// The adapter gets the activity as its context and owns the selection state that Next
		// reads back.
		this.adapter = new PhonePrintLabelSelectionFragmentAdapter(getActivity(), group.packs);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(STATE_GROUP, new Gson().toJson(group));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_phone_select_print_label, null);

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

		Button btnNext = (Button) v.findViewById(R.id.btnNext);
		btnNext.setTypeface(appData.getFontData().bold);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each selected group item is reduced to its package, so three checked rows give a
				// list of three packages for the preview.
				List<FinishSprintGroupItemModel> selectedPacks = adapter.getSelectedPacks();
				List<PackageDataModel> packs = new ArrayList<>();
				for (FinishSprintGroupItemModel pack : selectedPacks) packs.add(pack.pack);

				if (selectedPacks.size() > 0)
				{
					PhoneTrackingLabelPreviewFragment fragment = new PhoneTrackingLabelPreviewFragment();
					fragment.setSelectedPacks(packs);
					((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneTrackingLabelPreviewFragment.TAG);
				}
				else
				{
					showToast(getString(R.string.error_message_nothing_to_print));
				}
			}
		});

		ListView listView = (ListView) v.findViewById(R.id.listView);
		listView.setAdapter(this.adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping a row flips its checked state in the adapter; nothing else changes until
				// Next is pressed.
				adapter.toggle(position);
			}
		});

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.setActionBarDrawerToggleIndicatorEnabled(false);

		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_print_label_selection)));
	}

	@Override
	public void onStop()
	{
		this.setActionBarDrawerToggleIndicatorEnabled(true);

		super.onStop();
	}
}
