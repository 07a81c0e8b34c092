/*
 * Shows the phone settings screen, with each control bound to a value stored in the
 * AppSettingsModel singleton. Every listener writes the new value to the settings first and then
 * calls a render method, which reads it back and redraws the view, so what is shown always comes
 * from stored state rather than from the widget. onResume calls every render method to sync the
 * screen and turns the activity badge off. onStop turns the badge back on, calls tick() on
 * UserInteractionTimer, and sends a local broadcast if the tabbed UI flag differs from its value
 * when the fragment was created. Some renders and the delay dialog are posted through
 * runOnUiThread.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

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
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ISingleSelectionDialogListener;
import com.lantetor.sprintdrive.views.phone.IBadgedPhoneView;

public class PhoneSettingsFragment extends BaseFragment {
	public static final String TAG = PhoneDashboardFragment.class.getSimpleName();

	private ImageView ivIdleTimeout;
	private SeekBar sbLocationLog , sbIdleTimeout;
	private TextView tvIdleTimeoutValue , tvLocationLogValue , tvSkipRfidTagDelay , tvBuiltInScannerLabel;
	private TextView tvTabbedUiLabel , tvSkipRfidTagLabel , tvNoScanFinishSprintLabel;
	private ImageView ivSkipRfidTagValue , ivSpeedLimitWarningValue , ivTabbedUiValue , ivNoScanFinishSprintValue;
	private ImageView ivBuiltInScannerValue;
	private AppData appData;

	/**
	 * Snapshot of the tabbed UI flag, taken once in onCreate. checkUiMode compares it with the
	 * stored flag in onStop, so toggling the flag an even number of times during one visit sends
	 * no broadcast.
	 */
	private boolean prevUiMode;

	/**
	 * `which` is the index of the chosen item in R.array.skip_rfid_delay_labels, and it is stored
	 * as that index. The render step reads getSkipRfidTagDelayDuration back, so the model turns
	 * the index into a duration. Cancelling leaves the stored index as it was.
	 */
	private ISingleSelectionDialogListener singleSelectionDialogListener = new ISingleSelectionDialogListener() {
		@Override
		public void onYesPress(int which) {
			AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
			appSettings.setSkipRfidTagDelayIndex(which);
			renderSkipRFIDTagDuration();
		}

		@Override
		public void onNoPress() {

		}
	};

	/**
	 * Opens the single choice dialog with an empty title, with the currently stored index
	 * preselected. A confirmed choice goes to singleSelectionDialogListener.
	 */
	private Runnable showSkipRfidTagDurationRunnable = new Runnable() {
		@Override
		public void run() {
			final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
			DialogUtils.showSingleSelectionDialog(
					getActivity() , 
					"" , 
					getString(R.string.dialog_message_rfid_skip_delay) , 
					getString(R.string.button_all_caps_done) , 
					getString(R.string.button_all_caps_cancel) , 
					R.array.skip_rfid_delay_labels , 
					appSettings.getSkipRfidTagDelayIndex() , 
					singleSelectionDialogListener);
		}
	};

	/**
	 * Fills the delay label's format string with the stored duration, made readable by
	 * DateUtils.convertDuration. The final true argument is passed through as given.
	 */
	private Runnable renderSkipRFIDTagDurationRunnable = new Runnable() {
		@Override
		public void run() {
			AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
			long duration = appSettings.getSkipRfidTagDelayDuration();
			tvSkipRfidTagDelay.setText(String.format(getString(R.string.label_settings_screen_skip_rfid_tag_delay) , DateUtils.convertDuration(getContext() , duration , true)));
		}
	}; 

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appData = AppData.getInstance();

		// The flag is read here, not in onCreateView, so recreating the view does not reset the
		// snapshot used by checkUiMode.
		prevUiMode = AppSettingsModel.getInstance(getContext()).getUiModeTabbed();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater , @Nullable ViewGroup container , @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_phone_settings , null);

		TextView tvLocationSettingTitle = (TextView) v.findViewById(R.id.tvLocationSettingTitle);
		tvLocationLogValue = (TextView) v.findViewById(R.id.tvLocationLogValue);

		AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

		sbLocationLog = (SeekBar) v.findViewById(R.id.sbLocationLog);
		// The raw progress is stored as is. The offset of 5 is added only when the value is
		// displayed, in renderLocationLogInterval.
		int locationLogProgress = appSettings.getLocationLogIntervalValue();
		sbLocationLog.setProgress(locationLogProgress);
		// The listener is attached after setProgress, so restoring the stored value does not write
		// it back. Because fromUser is ignored, any later progress change is saved and redrawn at
		// once.
		sbLocationLog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar , int progress , boolean fromUser) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
				appSettings.setLocationLogIntervalValue(progress);
				renderLocationLogInterval();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		TextView tvMinValueLabel = (TextView) v.findViewById(R.id.tvMinValueLabel);
		TextView tvMaxValueLabel = (TextView) v.findViewById(R.id.tvMaxValueLabel);

		TextView tvIdleTimeoutTitle = (TextView) v.findViewById(R.id.tvIdleTimeoutTitle);
		tvIdleTimeoutTitle.setTypeface(appData.getFontData().regular);
		// Both the title and the checkbox icon flip the same idle timeout flag. Each click reads
		// the stored value and writes its negation, then redraws the icon.
		tvIdleTimeoutTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
				appSettings.setIdleTimeoutEnableValue(!appSettings.isIdleTimeoutEnableValue());
				renderIdleTimeoutCheckBox();
			}
		});

		tvIdleTimeoutValue = (TextView) v.findViewById(R.id.tvIdleTimeoutValue);

		ivIdleTimeout = (ImageView) v.findViewById(R.id.ivIdleTimeout);
		ivIdleTimeout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
				appSettings.setIdleTimeoutEnableValue(!appSettings.isIdleTimeoutEnableValue());
				renderIdleTimeoutCheckBox();
			}
		});

		sbIdleTimeout = (SeekBar) v.findViewById(R.id.sbIdleTimeout);
		int idleTimeoutProgress = appSettings.getIdleTimeoutIntervalValue();
		sbIdleTimeout.setProgress(idleTimeoutProgress);
		// Same pattern as the location seek bar: the raw progress is saved on every change, and
		// renderIdleTimeoutInterval adds the display offset.
		sbIdleTimeout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar , int progress , boolean fromUser) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
				appSettings.setIdleTimeoutIntervalValue(progress);
				renderIdleTimeoutInterval();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		TextView tvMinIdleTimeout = (TextView) v.findViewById(R.id.tvMinIdleTimeout);
		TextView tvMaxIdleTimeout = (TextView) v.findViewById(R.id.tvMaxIdleTimeout);
		TextView tvMiscSettingsTitle = (TextView) v.findViewById(R.id.tvMiscSettingsTitle);
		TextView tvSpeedLimitWarningLabel = (TextView) v.findViewById(R.id.tvSpeedLimitWarningLabel);
		// Both the label and the icon flip the speed alert flag and redraw it.
		tvSpeedLimitWarningLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
				appSettings.setSpeedAlertEnableValue(!appSettings.isSpeedAlertEnableValue());
				renderSpeedLimitCheckBox();
			}
		});

		tvTabbedUiLabel = (TextView) v.findViewById(R.id.tvTabbedUiLabel);
		// Only the stored flag changes here. The app learns of a tabbed mode change only when
		// checkUiMode runs in onStop.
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

		ivSpeedLimitWarningValue = (ImageView) v.findViewById(R.id.ivSpeedLimitWarningValue);
		ivSpeedLimitWarningValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
				appSettings.setSpeedAlertEnableValue(!appSettings.isSpeedAlertEnableValue());
				renderSpeedLimitCheckBox();
			}
		});

		tvSkipRfidTagLabel = (TextView) v.findViewById(R.id.tvSkipRfidTagLabel);
		tvSkipRfidTagLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
				appSettings.setSkipRfidTag(!appSettings.shouldSkipRfidTag());
				renderSkipRfidTagCheckbox();
			}
		});

		ivSkipRfidTagValue = (ImageView) v.findViewById(R.id.ivSkipRfidTagValue);
		ivSkipRfidTagValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
				appSettings.setSkipRfidTag(!appSettings.shouldSkipRfidTag());
				renderSkipRfidTagCheckbox();
			}
		});

		tvSkipRfidTagDelay = (TextView) v.findViewById(R.id.tvSkipRfidTagDelay);
		// Tapping the delay label opens the duration choice. The chosen value then re-renders this
		// same label.
		tvSkipRfidTagDelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSkipRfidTagDurationSelection();
			}
		});
		
		// The simple UI panel is hidden unconditionally on this screen.
		v.findViewById(R.id.rlSimpleUiPanel).setVisibility(View.GONE);
		tvBuiltInScannerLabel = (TextView) v.findViewById(R.id.tvBuiltInScannerLabel);
		tvBuiltInScannerLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBuiltInScanner();
				renderBuiltInScannerValue();
			}
		});

		ivBuiltInScannerValue = (ImageView) v.findViewById(R.id.ivBuiltInScannerValue);
		ivBuiltInScannerValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBuiltInScanner();
				renderBuiltInScannerValue();
			}
		});

		tvNoScanFinishSprintLabel = (TextView) v.findViewById(R.id.tvNoScanFinishSprintLabel);
		ivNoScanFinishSprintValue = (ImageView) v.findViewById(R.id.ivNoScanFinishSprintValue);
		// The whole panel takes the click, so the label and the icon need no listeners of their
		// own.
		v.findViewById(R.id.rlNoScanFinishSprintPanel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNoScanFinish();
				renderNoScanFinishSprintPanel();
			}
		});

		// set the type faces
		FontUtils.setTypeFaceForViews(
				new TextView[]{
						tvLocationSettingTitle , tvLocationLogValue , tvMinValueLabel , tvMaxValueLabel , tvIdleTimeoutValue , tvMinIdleTimeout , tvMaxIdleTimeout , tvMiscSettingsTitle , tvSpeedLimitWarningLabel , tvTabbedUiLabel , 
						tvSkipRfidTagLabel , tvSkipRfidTagDelay , tvBuiltInScannerLabel , tvNoScanFinishSprintLabel
				} , 
				new TextView[]{} , new TextView[]{});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Casts the host to BaseSprintDriveActivity to reach its support action bar. This fragment
		// must therefore be shown in such an activity.
		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_settings)));

		// The views are filled here, not in onCreateView, so every return to the screen re-syncs
		// them with the stored settings. After this the host, cast to IBadgedPhoneView, has its
		// badge disabled until onStop.
		renderLocationLogInterval();
		renderIdleTimeoutCheckBox();
		renderIdleTimeoutInterval();
		renderSpeedLimitCheckBox();
		renderUiTabbedMode();
		renderSkipRfidTagCheckbox();
		renderSkipRFIDTagDuration();
		renderBuiltInScannerValue();
		renderNoScanFinishSprintPanel();

		((IBadgedPhoneView) getActivity()).setEnableBadge(false);
	}

	@Override
	public void onStop() {
		((IBadgedPhoneView) getActivity()).setEnableBadge(true);
		// Runs after the badge is re-enabled on the host, and before checkUiMode and super.onStop.
		UserInteractionTimer.getInstance(getActivity()).tick();
		// Runs before super.onStop, while the fragment still has a context for the settings and
		// for LocalBroadcastManager.
		checkUiMode();
		super.onStop();
	}

	private void renderLocationLogInterval() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
		// The stored progress is offset by 5 before display: a stored 0 is passed as 5 and a
		// stored 55 as 60, to DateUtils.convertSecsToMinsSecs.
		int interval = appSettings.getLocationLogIntervalValue() + 5;
		tvLocationLogValue.setText(DateUtils.convertSecsToMinsSecs(getActivity() , interval));
	}

	private void renderIdleTimeoutCheckBox() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
		if (appSettings.isIdleTimeoutEnableValue()) {
			ivIdleTimeout.setImageResource(R.drawable.check_square_60_000000);
		} else {
			ivIdleTimeout.setImageResource(R.drawable.square_60_000000);
		}
	}

	private void renderIdleTimeoutInterval() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
		// Same offset as the location interval: a stored 25 is passed as 30.
		int interval = appSettings.getIdleTimeoutIntervalValue() + 5;
		tvIdleTimeoutValue.setText(DateUtils.convertSecsToMinsSecs(getActivity() , interval));
	}

	private void renderSpeedLimitCheckBox() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
		if (appSettings.isSpeedAlertEnableValue()) {
			ivSpeedLimitWarningValue.setImageResource(R.drawable.check_square_60_000000);
		} else {
			ivSpeedLimitWarningValue.setImageResource(R.drawable.square_60_000000);
		}
	}

	/**
	 * Only persists the inverted flag. renderUiTabbedMode must be called afterwards for the icon
	 * to change.
	 */
	private void toggleUiMode() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		appSettings.setUiModeTabbed(!appSettings.getUiModeTabbed());
	}

	private void renderUiTabbedMode() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
		if (appSettings.getUiModeTabbed()) {
			ivTabbedUiValue.setImageResource(R.drawable.check_square_60_000000);
		} else {
			ivTabbedUiValue.setImageResource(R.drawable.square_60_000000);
		}
	}

	private void checkUiMode() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

		// Broadcasts only when the stored flag differs from the onCreate snapshot. For example,
		// false at creation and true at stop sends the intent, while false and false sends
		// nothing.
		if (prevUiMode !=  appSettings.getUiModeTabbed()) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
			// Any receiver must be registered with LocalBroadcastManager for exactly this action
			// string.
			Intent intent = new Intent("com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity.BROADCAST_UI_MODE_CHANGE");
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void renderSkipRfidTagCheckbox() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		if (appSettings.shouldSkipRfidTag()) {
			ivSkipRfidTagValue.setImageResource(R.drawable.check_square_60_000000);
		} else {
			ivSkipRfidTagValue.setImageResource(R.drawable.square_60_000000);
		}
	}

	/**
	 * Activity.runOnUiThread runs the runnable immediately when called from the main thread and
	 * posts it otherwise. It relies on getActivity() being non-null.
	 */
	private void renderSkipRFIDTagDuration() {
		getActivity().runOnUiThread(renderSkipRFIDTagDurationRunnable);
	}

	private void showSkipRfidTagDurationSelection() {
		getActivity().runOnUiThread(showSkipRfidTagDurationRunnable);
	}

	private void toggleBuiltInScanner() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		appSettings.setUseBuiltInScanner(!appSettings.shouldUseBuiltInScanner());
	}

	/**
	 * Picks the checked or unchecked square drawable from the stored built-in scanner flag.
	 */
	private Runnable renderBuiltInScannerRunnable = new Runnable() {
		@Override
		public void run() {
			AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
			if (appSettings.shouldUseBuiltInScanner()) {
				ivBuiltInScannerValue.setImageResource(R.drawable.check_square_60_000000);
			} else {
				ivBuiltInScannerValue.setImageResource(R.drawable.square_60_000000);
			}
		}
	};

	private void renderBuiltInScannerValue() {
		// getActivity() is null once the fragment is detached, so returning here avoids
		// dereferencing it. The early return also skips the redraw.
		if (!isAdded()) {
			return;
		}

		getActivity().runOnUiThread(renderBuiltInScannerRunnable);
	}

	private void toggleNoScanFinish() {
		AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
		appSettings.setNoScanFinishSprint(!appSettings.noScanFinishSprint());
	}

	/**
	 * Chooses one of two square drawables from the stored noScanFinishSprint value. Which drawable
	 * goes with which value is set by the branches below.
	 */
	private Runnable renderNoScanFinishRunnable = new Runnable() {
		@Override
		public void run() {
			AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
			if (appSettings.noScanFinishSprint()) {
				ivNoScanFinishSprintValue.setImageResource(R.drawable.square_60_000000);
			} else {
				ivNoScanFinishSprintValue.setImageResource(R.drawable.check_square_60_000000);
			}
		}
	};

	private void renderNoScanFinishSprintPanel() {
		// Same attachment guard as renderBuiltInScannerValue, for the same null getActivity()
		// case.
		if (!isAdded()) {
			return;
		}

		getActivity().runOnUiThread(renderNoScanFinishRunnable);
	}
}
