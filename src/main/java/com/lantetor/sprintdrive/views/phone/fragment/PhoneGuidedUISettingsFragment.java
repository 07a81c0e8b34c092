package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.IBadgedPhoneView;

/**
 * Settings panel for the phone guided UI. Every toggle and slider writes to AppSettingsModel at
 * once and then redraws from the model, so the model, not the views, holds the current state. A
 * tabbed-mode change only takes effect when the fragment stops.
 */
public class PhoneGuidedUISettingsFragment extends BaseFragment {

    public static final String TAG = PhoneGuidedUISettingsFragment.class.getSimpleName();
    private SeekBar sbLocationLog;
    private TextView tvLocationLogValue;
    private TextView tvIdleTimeoutValue;
    private ImageView ivIdleTimeout;
    private SeekBar sbIdleTimeout;
    private ImageView ivSpeedLimitWarningValue;
    private TextView tvTabbedUiLabel;
    private ImageView ivSkipRfidTagValue;
    private TextView tvSkipRfidTagLabel;
    private ImageView ivTabbedUiValue;
    /**
     * Snapshot taken once in onCreate. checkUiMode compares against it in onStop, so toggling the
     * mode twice ends equal and sends no broadcast.
     */
    private boolean prevUiMode;   // true: tabbed mode

    public PhoneGuidedUISettingsFragment() {

    }

    /**
     * get ui mode at start
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // app settings model
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

        // init ui mode
        this.prevUiMode = appSettings.getUiModeTabbed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // layout
        View v = inflater.inflate(R.layout.fragment_phone_settings, null);

        // location settings
        TextView tvLocationSettingTitle = (TextView) v.findViewById(R.id.tvLocationSettingTitle);
        this.tvLocationLogValue = (TextView) v.findViewById(R.id.tvLocationLogValue);

        // app settings model
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

        // location log interval
        this.sbLocationLog = (SeekBar) v.findViewById(R.id.sbLocationLog);

        // render seek bar
        final int interval = appSettings.getLocationLogIntervalValue();
        // Progress is set before the listener is attached, so this initial position is not written
        // back to the settings.
        this.sbLocationLog.setProgress(interval);

        // attach seekbar change listener
        this.sbLocationLog.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                // This runs for programmatic changes too, since fromUser is ignored, and it stores
                // the raw progress as the interval value.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // app settings model
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

                    // set interval values
                    appSettings.setLocationLogIntervalValue(progress);

                    // update location ui
                    renderLocationLogInterval();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        // These are looked up only so the font can be applied below; they get no listener.
        TextView tvMinValueLabel = (TextView) v.findViewById(R.id.tvMinValueLabel);
        TextView tvMaxValueLabel = (TextView) v.findViewById(R.id.tvMaxValueLabel);

        // idle timeout settings title
        TextView tvIdleTimeoutTitle = (TextView) v.findViewById(R.id.tvIdleTimeoutTitle);
        // The title and the checkbox icon both flip the same flag. Each reads the current value
        // first, so taps on either stay in step.
        tvIdleTimeoutTitle.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // app settings model
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

                    // toggle idle timeout enable value
                    appSettings.setIdleTimeoutEnableValue(!appSettings.isIdleTimeoutEnableValue());

                    // update ui
                    renderIdleTimeoutCheckBox();
                }
            });

        // idle timeout interval
        this.tvIdleTimeoutValue = (TextView) v.findViewById(R.id.tvIdleTimeoutValue);

        // idle timeout checkbox
        this.ivIdleTimeout = (ImageView) v.findViewById(R.id.ivIdleTimeout);
        this.ivIdleTimeout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // app settings model
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

                    // toggle idle timeout enable value
                    appSettings.setIdleTimeoutEnableValue(!appSettings.isIdleTimeoutEnableValue());

                    // update ui
                    renderIdleTimeoutCheckBox();
                }
            });

        // seek bar for idle timeout
        this.sbIdleTimeout = (SeekBar) v.findViewById(R.id.sbIdleTimeout);

        // set timeout interval
        final int intervalTimeout = appSettings.getIdleTimeoutIntervalValue();
        // As with the location slider, the listener is attached afterwards, so this does not cause
        // a write.
        this.sbIdleTimeout.setProgress(intervalTimeout);

        // attach seekbar change listener
        this.sbIdleTimeout.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                // Stores the raw progress, which the label later shows with five seconds added.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // app settings model
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

                    // set interval values
                    appSettings.setIdleTimeoutIntervalValue(progress);

                    // update idle timeout ui
                    renderIdleTimeoutInterval();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        // duration labels
        TextView tvMinIdleTimeout = (TextView) v.findViewById(R.id.tvMinIdleTimeout);
        TextView tvMaxIdleTimeout = (TextView) v.findViewById(R.id.tvMaxIdleTimeout);

        // misc settings title
        TextView tvMiscSettingsTitle = (TextView) v.findViewById(R.id.tvMiscSettingsTitle);

        // speed limit warning label
        TextView tvSpeedLimitWarningLabel = (TextView) v.findViewById(R.id.tvSpeedLimitWarningLabel);
        // The speed alert label and icon toggle the same flag, with the same read-then-write
        // pattern as the idle timeout.
        tvSpeedLimitWarningLabel.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // app settings model
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

                    // toggle speed alert enable value
                    appSettings.setSpeedAlertEnableValue(!appSettings.isSpeedAlertEnableValue());

                    // update ui
                    renderSpeedLimitCheckBox();
                }
            });

        // speed limit warning checkbox
        this.ivSpeedLimitWarningValue = (ImageView) v.findViewById(R.id.ivSpeedLimitWarningValue);
        this.ivSpeedLimitWarningValue.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // app settings model
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

                    // toggle speed alert enable value
                    appSettings.setSpeedAlertEnableValue(!appSettings.isSpeedAlertEnableValue());

                    // update ui
                    renderSpeedLimitCheckBox();
                }
            });

        // tabbed mode label
        this.tvTabbedUiLabel = (TextView) v.findViewById(R.id.tvTabbedUiLabel);
        // Only the stored preference is flipped here; the actual UI switch is requested in onStop
        // through checkUiMode, not on tap.
        this.tvTabbedUiLabel.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle ui mode
                    toggleUiMode();

                    // update ui
                    renderUiTabbedMode();
                }
            });

        // tabbed mode checkbox
        this.ivTabbedUiValue = (ImageView) v.findViewById(R.id.ivTabbedUiValue);
        this.ivTabbedUiValue.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle ui mode
                    toggleUiMode();

                    // update ui
                    renderUiTabbedMode();
                }
            });

        // skip rfid tag label
        this.tvSkipRfidTagLabel = (TextView) v.findViewById(R.id.tvSkipRfidTagLabel);
        // The label and the icon share the same toggle of the skip RFID tag setting.
        this.tvSkipRfidTagLabel.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // app settings model
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

                    // toggle skip rfid tag
                    appSettings.setSkipRfidTag(!appSettings.shouldSkipRfidTag());

                    // update ui
                    renderSkipRfidTagCheckbox();
                }
            });

        // skip rfid tag
        ivSkipRfidTagValue = (ImageView) v.findViewById(R.id.ivSkipRfidTagValue);
        ivSkipRfidTagValue.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // app settings model
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

                    // toggle skip rfid tag
                    appSettings.setSkipRfidTag(!appSettings.shouldSkipRfidTag());

                    // update ui
                    renderSkipRfidTagCheckbox();
                }
            });

        // list of ui to set typeface
        FontUtils.setTypeFaceForViews(new TextView[]{
                tvLocationSettingTitle,
                tvLocationLogValue,
                tvMinValueLabel,
                tvMaxValueLabel,
                tvIdleTimeoutTitle,
                tvIdleTimeoutValue,
                tvMinIdleTimeout,
                tvMaxIdleTimeout,
                tvMiscSettingsTitle,
                tvSpeedLimitWarningLabel,
                tvTabbedUiLabel,
                tvSkipRfidTagLabel
            },
            new TextView[] {

            },
            new TextView[] {

            });

        return v;
    }

    @Override
    public void onResume() {
        // Redraw everything from the model, since values may have changed while this fragment was
        // stopped.
        super.onResume();

        // update location ui
        renderLocationLogInterval();

        // update idle timeout checkbox
        renderIdleTimeoutCheckBox();

        // update idle timeout ui
        renderIdleTimeoutInterval();

        // update speed alert checkbox
        renderSpeedLimitCheckBox();

        // update UI mode
        renderUiTabbedMode();

        // update skip rfid tag checkbox
        renderSkipRfidTagCheckbox();

        // hide badge
        ((IBadgedPhoneView) getActivity()).setEnableBadge(false);
    }

    /**
     * The badge comes back on, the interaction timer restarts, then the mode check runs, all
     * before super.onStop. The cast here and in onResume assumes the host implements
     * IBadgedPhoneView; otherwise it throws ClassCastException.
     */
    @Override
    public void onStop() {
        // show badge
        ((IBadgedPhoneView) getActivity()).setEnableBadge(true);

        // restart user interaction timer
        UserInteractionTimer.getInstance(getActivity()).tick();

        // check if user selected a different ui
        checkUiMode();
        super.onStop();
    }

    /**
     * update UI for location log interval
     */
    private void renderLocationLogInterval() {
        // Skip when detached, because getActivity() would be null. The same guard precedes every
        // render method below.
        if (!isAdded()) {
            return;
        }

        // update label on ui thread
        getActivity().runOnUiThread(this.renderLocationLogIntervalRunnable);
    }

    private Runnable renderLocationLogIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            // app settings model
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

            // set label value
            final int interval = appSettings.getLocationLogIntervalValue() + 5;
            tvLocationLogValue.setText(DateUtils.convertSecsToMinsSecs(getActivity(), interval));
        }
    };

    private void renderIdleTimeoutCheckBox() {
        if (!isAdded()) {
            return;
        }

        // update checkbox on ui thread
        getActivity().runOnUiThread(this.renderIdleTimeoutCheckBoxRunnable);
    }

    private Runnable renderIdleTimeoutCheckBoxRunnable = new Runnable() {
        @Override
        public void run() {
            // app settings model
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

            // set check box status
            if (appSettings.isIdleTimeoutEnableValue()) {
                ivIdleTimeout.setImageResource(R.drawable.check_square_60_000000);
            }
            else {
                ivIdleTimeout.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    /**
     * update UI for idle timeout
     */
    private void renderIdleTimeoutInterval() {
        if (!isAdded()) {
            return;
        }

        // update label on ui thread
        getActivity().runOnUiThread(this.renderIdleTimeoutIntervalRunnable);
    }

    private Runnable renderIdleTimeoutIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            // app settings model
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

            // set label value
            final int interval = appSettings.getIdleTimeoutIntervalValue() + 5;
            tvIdleTimeoutValue.setText(DateUtils.convertSecsToMinsSecs(getActivity(), interval));
        }
    };

    private void renderSpeedLimitCheckBox() {
        if (!isAdded()) {
            return;
        }

        // update speed limit check box on ui thread
        getActivity().runOnUiThread(this.renderSpeedLimitCheckBoxRunnable);
    }

    private Runnable renderSpeedLimitCheckBoxRunnable = new Runnable() {
        @Override
        public void run() {
            // app settings model
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

            // set check box status
            if (appSettings.isSpeedAlertEnableValue()) {
                ivSpeedLimitWarningValue.setImageResource(R.drawable.check_square_60_000000);
            }
            else {
                ivSpeedLimitWarningValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    private void renderUiTabbedMode() {
        if (!isAdded()) {
            return;
        }

        // update tabbed ui check box on ui thread
        getActivity().runOnUiThread(this.renderUiTabbedModeRunnable);
    }

    private Runnable renderUiTabbedModeRunnable = new Runnable() {
        @Override
        public void run() {
            // app settings model
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());

            // set check box status
            if (appSettings.getUiModeTabbed() == true) {

                // show tabbed ui checkbox as checked
                ivTabbedUiValue.setImageResource(R.drawable.check_square_60_000000);
            }
            else {
                // show tabbed ui checkbox as unchecked
                ivTabbedUiValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    private void renderSkipRfidTagCheckbox() {
        if (!isAdded()) {
            return;
        }

        // update skip rfid tag checkbox on ui thread
        getActivity().runOnUiThread(this.renderSkipRfidTagCheckboxRunnable);
    }

    private Runnable renderSkipRfidTagCheckboxRunnable = new Runnable() {
        @Override
        public void run() {
            // app settings model
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

            // set checkbox
            if (appSettings.shouldSkipRfidTag()) {
                ivSkipRfidTagValue.setImageResource(R.drawable.check_square_60_000000);
            }
            else {
                ivSkipRfidTagValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    /**
     * toggle user preference for ui mode
     */
    private void toggleUiMode() {
        // app settings model
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

        // toggle ui mode
        final boolean currentMode = appSettings.getUiModeTabbed();
        // Writes straight to the settings. prevUiMode is left unchanged so checkUiMode can still
        // see the mode from when the screen opened.
        appSettings.setUiModeTabbed(!currentMode);
    }

    /**
     * check if user selected different ui mode
     */
    private void checkUiMode() {
        // app settings model
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

        // ui mode changed
        if (prevUiMode != appSettings.getUiModeTabbed()) {

            // broadcast request restart to refresh UI mode
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            // Local broadcast only, so nothing outside this app receives it, and a receiver must
            // register this exact action string.
            Intent intent = new Intent("com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity.BROADCAST_UI_MODE_CHANGE");
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
