/*
 * Debug settings screen for the tablet UI that toggles and edits values held in the shared
 * AppSettingsModel singleton. onCreate snapshots the background service priority and refresh
 * interval. onCreateView wires each control so that a tap or drag writes the setting first and
 * then redraws its widget. onResume redraws every widget from the stored values. onStop compares
 * the two service settings with the snapshot and sends a local broadcast when either differs, and
 * every render method reads the settings afresh so the widgets follow the model.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletDebugFragmentCallback;

public class TabletDebugMainFragment extends BaseFragment {

	public static final String TAG = TabletDebugMainFragment.class.getSimpleName();

	private ITabletDebugFragmentCallback callback;

	private ImageView ivBgServicePriorityValue;
	private TextView tvBgServiceIntervalValue;
	private SeekBar sbBGServiceInterval;
	private ImageView ivTrackingLogValue;
	private ImageView ivTabbedUiValue;

	/**
	 * Captured once in onCreate and never refreshed, so a setting changed and then changed back
	 * within one visit counts as unchanged and sends no broadcast.
	 */
	private boolean prevBgServicePriority;
	private long prevBgServiceRefresh;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		prevBgServicePriority = appSettings.isServicesHighPriorityValue();
		prevBgServiceRefresh = appSettings.getServicesRefreshIntervalValue();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tablet_debug_main, null);

		TextView tvBgServiceTitle = (TextView) v.findViewById(R.id.tvBgServiceTitle);

		TextView tvBgServicePriorityLabel = (TextView) v.findViewById(R.id.tvBgServicePriorityLabel);
		// The label and the checkbox image carry the same toggle, so tapping either flips the
		// stored priority and then redraws the checkbox from the new value.
		tvBgServicePriorityLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
				appSettings.setServicesHighPriorityValue(!appSettings.isServicesHighPriorityValue());
				renderServicePriorityValue();
			}
		});
		ivBgServicePriorityValue = (ImageView) v.findViewById(R.id.ivBgServicePriorityValue);
		ivBgServicePriorityValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
				appSettings.setServicesHighPriorityValue(!appSettings.isServicesHighPriorityValue());
				renderServicePriorityValue();
			}
		});

		tvBgServiceIntervalValue = (TextView) v.findViewById(R.id.tvBgServiceIntervalValue);
		sbBGServiceInterval = (SeekBar) v.findViewById(R.id.sbBGServiceInterval);
		// The listener also runs when setServiceIntervalProgress moves the bar from code; fromUser
		// is not checked, so the value is written back in that case too.
		sbBGServiceInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
				// one progress step is one minute
				appSettings.setServicesRefreshIntervalValue(progress * 60000L);

				// Progress 5 stores 300000 ms, and the label then shows 480000 ms, eight minutes,
				// because rendering adds the fixed base.
				renderServiceIntervalValue();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		ivTrackingLogValue = (ImageView) v.findViewById(R.id.ivTrackingLogValue);
		// Flips the beta tracking flag; this setting is not part of the onStop comparison, so
		// changing it alone sends no broadcast.
		ivTrackingLogValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
				appSettings.setUseBetaTracking(!appSettings.useBetaTracking());
				renderTrackingLog();
			}
		});

		TextView tvTabbedUiLabel = (TextView) v.findViewById(R.id.tvTabbedUiLabel);
		// toggleUiMode writes the new tabbed flag before renderUiTabbedMode reads it, so the
		// checkbox shows the value just stored; the image below repeats the same pair.
		tvTabbedUiLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleUiMode();
				renderUiTabbedMode();
			}
		});
		ivTabbedUiValue = (ImageView) v.findViewById(R.id.ivTabbedUiValue);
		ivTabbedUiValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleUiMode();
				renderUiTabbedMode();
			}
		});

		TextView tvBgServiceIntervalMinValueLabel = (TextView) v.findViewById(R.id.tvBgServiceIntervalMinValueLabel);
		TextView tvBgServiceIntervalMaxValueLabel = (TextView) v.findViewById(R.id.tvBgServiceIntervalMaxValueLabel);

		TextView tvApiEndpointTitle = (TextView) v.findViewById(R.id.tvApiEndpointTitle);
		TextView tvTrackingLogLabel = (TextView) v.findViewById(R.id.tvTrackingLogLabel);
		TextView tvMiscSettingsTitle = (TextView) v.findViewById(R.id.tvMiscSettingsTitle);

		// All these text views go in the first of the three groups FontUtils takes; the other two
		// groups are passed empty.
		FontUtils.setTypeFaceForViews(new TextView[] {
			tvBgServiceTitle,
			tvBgServicePriorityLabel,
			tvBgServiceIntervalValue,
			tvBgServiceIntervalMinValueLabel,
			tvBgServiceIntervalMaxValueLabel,
			tvApiEndpointTitle,
			tvTrackingLogLabel,
			tvMiscSettingsTitle,
			tvTabbedUiLabel
		}, new TextView[] {}, new TextView[] {});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The cast requires the host activity to be a BaseSprintDriveActivity, whose support
		// action bar gets the debug title.
		setActionBarDrawerToggleIndicatorEnabled(false);
		final ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_debug)));

		// Labels are drawn before the bar is positioned; if setProgress then changes the bar,
		// onProgressChanged stores progress times 60000 and redraws, so a stored 90000 ms becomes
		// 60000 ms, and a value beyond the bar's maximum is clamped.
		renderServicePriorityValue();
		renderServiceIntervalValue();

		setServiceIntervalProgress();

		renderTrackingLog();
		renderUiTabbedMode();
	}

	@Override
	public void onStop() {
		// Only the priority and refresh interval are compared with the onCreate snapshot, and the
		// broadcast is sent before super.onStop.
		if(hasBgServicesSettingsChanged()) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
			Intent intent = new Intent("com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity.BROADCAST_UI_MODE_CHANGE");
			localBroadcastManager.sendBroadcast(intent);
		}
		super.onStop();
	}

	public void setCallback(ITabletDebugFragmentCallback callback)	{
		this.callback = callback;
	}

	private void renderServicePriorityValue() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		if(appSettings.isServicesHighPriorityValue()) {
			ivBgServicePriorityValue.setImageResource(R.drawable.check_square_60_000000);
		}
		else {
			ivBgServicePriorityValue.setImageResource(R.drawable.square_60_000000);
		}
	}

	private void renderServiceIntervalValue()	{
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		// shown interval is the stored value plus a fixed 3 minute base
		long intervalValue = 3 * 60000L + appSettings.getServicesRefreshIntervalValue();
		String durationStr = DateUtils.convertDuration(getContext(), intervalValue, true);
		tvBgServiceIntervalValue.setText(durationStr);
	}

	private void setServiceIntervalProgress()	{
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		// Inverse of the seek bar conversion: integer division drops any remainder under a minute,
		// so 150000 ms gives progress 2.
		int progress = (int) (appSettings.getServicesRefreshIntervalValue() / 60000L);
		sbBGServiceInterval.setProgress(progress);
	}

	private boolean hasBgServicesSettingsChanged() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		return prevBgServicePriority != appSettings.isServicesHighPriorityValue() || prevBgServiceRefresh != appSettings.getServicesRefreshIntervalValue();
	}

	private void renderTrackingLog() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		if(appSettings.useBetaTracking()) {
			ivTrackingLogValue.setImageResource(R.drawable.check_square_60_000000);
		}
		else {
			ivTrackingLogValue.setImageResource(R.drawable.square_60_000000);
		}
	}

	private void toggleUiMode() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		appSettings.setUiModeTabbed(!appSettings.getUiModeTabbed());
	}

	private void renderUiTabbedMode() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
		if(appSettings.getUiModeTabbed()) {
			ivTabbedUiValue.setImageResource(R.drawable.check_square_60_000000);
		}
		else {
			ivTabbedUiValue.setImageResource(R.drawable.square_60_000000);
		}
	}
}
