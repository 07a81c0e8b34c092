/*
 * Shows and edits the settings kept in AppSettingsModel: a seek bar for the location logging
 * interval and three on/off options (speed alert, tabbed UI, skip RFID tag). Each option can be
 * toggled by tapping either its label or its image. Every change is written to the model at once,
 * and the matching render method reads the model back to redraw its view, so the model holds the
 * state and the views only mirror it. onResume redraws all four controls from stored values.
 * onCreate records the tabbed mode, and onStop compares it with the current value, sending a local
 * broadcast only when the two differ.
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

public class TabletSettingsFragment extends BaseFragment {
    public static final String TAG = TabletSettingsFragment.class.getSimpleName();


    private TextView tvLocationLogValue;
    private ImageView ivSpeedLimitWarningValue;
    private TextView tvTabbedUiLabel;
    private ImageView ivTabbedUiValue;
    private TextView tvSkipRfidTagLabel;
    private ImageView ivSkipRfidTagValue;

    private SeekBar sbLocationLog;
    private boolean prevUiMode; // looks for a change in mode from settings, if so, broadcast it on stop

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once per fragment instance rather than on each resume, so two toggles before
        // stop leave the value equal to this snapshot and no broadcast is sent.
        prevUiMode = AppSettingsModel.getInstance(getContext()).getUiModeTabbed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout attributes on the XML root are not resolved
        // against the container; the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_tablet_settings, null);

        TextView tvLocationSettingTitle = (TextView) v.findViewById(R.id.tvLocationSettingTitle);

        tvLocationLogValue = (TextView) v.findViewById(R.id.tvLocationLogValue);
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
        sbLocationLog = (SeekBar) v.findViewById(R.id.sbLocationLog);
        int interval = appSettings.getLocationLogIntervalValue();
        // Progress is set before the listener is attached, so this initial value is not written
        // back to settings. The stored value is a raw offset, and renderLocationLogInterval adds 5
        // seconds for display.
        sbLocationLog.setProgress(interval);
        sbLocationLog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
        TextView tvMiscSettingsTitle = (TextView) v.findViewById(R.id.tvMiscSettingsTitle);
        TextView tvSpeedLimitWarningLabel = (TextView) v.findViewById(R.id.tvSpeedLimitWarningLabel);
        tvSpeedLimitWarningLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
                // The label and the image both invert the stored flag and redraw, so either one
                // acts as the same checkbox.
                appSettings.setSpeedAlertEnableValue(!appSettings.isSpeedAlertEnableValue());
                renderSpeedLimitCheckBox();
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

        tvTabbedUiLabel = (TextView) v.findViewById(R.id.tvTabbedUiLabel);
        tvTabbedUiLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: toggleUiMode writes the model first, and renderUiTabbedMode then
                // reads the new value; reversing them would draw the old state.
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

        tvSkipRfidTagLabel = (TextView) v.findViewById(R.id.tvSkipRfidTagLabel);
        tvSkipRfidTagLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current flag, inverts it and stores it; the image listener below does
                // exactly the same.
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

        // Only the views in the first array receive a custom typeface; the other two arrays are
        // empty.
        FontUtils.setTypeFaceForViews(
                new TextView[]{
                        tvLocationSettingTitle,
                        tvLocationLogValue,
                        tvMinValueLabel,
                        tvMaxValueLabel,
                        tvMiscSettingsTitle,
                        tvSpeedLimitWarningLabel,
                        tvSkipRfidTagLabel
                },
                new TextView[]{},
                new TextView[]{}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the hosting activity to be a BaseSprintDriveActivity; any other host
        // throws a ClassCastException here.
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_settings)));

        // Redrawn from the model on every resume, so the controls show values that changed while
        // this fragment was not visible.
        renderLocationLogInterval();
        renderSpeedLimitCheckBox();
        renderUiTabbedMode();
        renderSkipRfidTagCheckbox();
    }

    @Override
    public void onStop() {
        // Runs before super.onStop, while getContext still returns the attached activity for the
        // settings and broadcast lookups.
        checkUiMode();
        super.onStop();
    }

    private void renderLocationLogInterval() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
        // The stored progress is offset by 5 seconds, so progress 0 shows 5 seconds and progress
        // 55 shows 60 seconds, which DateUtils converts to minutes-and-seconds text.
        int interval = appSettings.getLocationLogIntervalValue() + 5;
        tvLocationLogValue.setText(DateUtils.convertSecsToMinsSecs(getActivity(), interval));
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
     * Only writes the inverted value; callers must redraw afterwards.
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
        // The intent carries no extras, so receivers learn only that the mode differs from the
        // value at creation and must read AppSettingsModel themselves. LocalBroadcastManager
        // delivers it only to receivers in this app process that are registered for this action
        // string.
        if (prevUiMode != appSettings.getUiModeTabbed()) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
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

}
