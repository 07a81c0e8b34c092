/*
 * Tablet settings screen that reads and writes stored preferences through the AppSettingsModel
 * singleton: a seek bar for the location log interval and three tap-to-toggle checkboxes for speed
 * alerts, tabbed UI mode and skipping the RFID tag. Each control writes straight to the model,
 * then a render method re-reads the model to redraw its label or check image, so the view never
 * holds its own copy of a setting. onResume redraws every control from stored values. onCreate
 * records the tabbed-mode flag so that onStop can send a local broadcast only when that flag has
 * changed.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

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
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

public class TabletGuidedUISettingsFragment extends BaseFragment {
    public final static String TAG = TabletGuidedUISettingsFragment.class.getSimpleName();

    private TextView tvLocationLogValue;
    private SeekBar sbLocationLog;
    private ImageView ivSpeedLimitWarningValue;
    private TextView tvTabbedUiLabel;
    private ImageView ivTabbedUiValue;
    /**
     * Tabbed-mode value captured once in onCreate and never updated afterwards; checkUiMode
     * compares the current stored value against it.
     */
    private boolean prevUiMode;
    private TextView tvSkipRfidTagLabel;
    private ImageView ivSkipRfidTagValue;

    public TabletGuidedUISettingsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

        this.prevUiMode = appSettings.getUiModeTabbed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_tablet_settings,
                null);

        final TextView tvLocationSettingTitle = v.findViewById(R.id.tvLocationSettingTitle);
        tvLocationLogValue = v.findViewById(R.id.tvLocationLogValue);

        final AppSettingsModel appSettings = AppSettingsModel
            .getInstance(getActivity());

        sbLocationLog = v.findViewById(R.id.sbLocationLog);

        // The bar starts at the stored interval. For example, a stored 25 places it at 25.
        int interval = appSettings.getLocationLogIntervalValue();
        // The initial progress is set before the listener below is attached, so loading the stored
        // value does not fire onProgressChanged and write it back.
        sbLocationLog.setProgress(interval);

        sbLocationLog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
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

        final TextView tvMinValueLabel = v.findViewById(R.id.tvMinValueLabel);
        final TextView tvMaxValueLabel = v.findViewById(R.id.tvMaxValueLabel);

        final TextView tvMiscSettingsTitle = v.findViewById(R.id.tvMiscSettingsTitle);
        final TextView tvSpeedLimitWarningLabel = v.findViewById(R.id.tvSpeedLimitWarningLabel);

        // The label and the check image below share the same toggle logic, so tapping either flips
        // the stored flag and redraws the image.
        tvSpeedLimitWarningLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel
                    .getInstance(getActivity());

                appSettings.setSpeedAlertEnableValue(!appSettings.isSpeedAlertEnableValue());
                renderSpeedLimitCheckBox();
            }
        });

        ivSpeedLimitWarningValue = v.findViewById(R.id.ivSpeedLimitWarningValue);

        ivSpeedLimitWarningValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel
                        .getInstance(getActivity());

                appSettings.setSpeedAlertEnableValue(!appSettings.isSpeedAlertEnableValue());
                renderSpeedLimitCheckBox();
            }
        });

        tvTabbedUiLabel = v.findViewById(R.id.tvTabbedUiLabel);
        tvTabbedUiLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling must come before rendering because renderUiTabbedMode reads the freshly
                // written value from the model.
                toggleUiMode();
                renderUiTabbedMode();
            }
        });

        ivTabbedUiValue = v.findViewById(R.id.ivTabbedUiValue);
        ivTabbedUiValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUiMode();
                renderUiTabbedMode();
            }
        });

        tvSkipRfidTagLabel = v.findViewById(R.id.tvSkipRfidTagLabel);
        // Uses getContext() where the speed-alert handlers use getActivity(); both return the host
        // activity while the fragment is attached.
        tvSkipRfidTagLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel
                        .getInstance(getContext());
                appSettings.setSkipRfidTag(!appSettings.shouldSkipRfidTag());
                renderSkipRfidTagCheckbox();
            }
        });

        ivSkipRfidTagValue = v.findViewById(R.id.ivSkipRfidTagValue);
        ivSkipRfidTagValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel
                        .getInstance(getContext());
                appSettings.setSkipRfidTag(!appSettings.shouldSkipRfidTag());
                renderSkipRfidTagCheckbox();
            }
        });

        // Only the first array receives views here; the other two arrays are passed empty.
        FontUtils.setTypeFaceForViews(new TextView[]{tvLocationSettingTitle, tvLocationLogValue,
                tvMinValueLabel, tvMaxValueLabel, tvMiscSettingsTitle, tvSpeedLimitWarningLabel,
                tvTabbedUiLabel, tvSkipRfidTagLabel}, new TextView[]{},
            new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // All four controls are redrawn on each resume. This runs after onCreateView, so the view
        // fields used by the render methods are already assigned.
        renderLocationLogInterval();
        renderSpeedLimitCheckBox();
        renderUiTabbedMode();
        renderSkipRfidTagCheckbox();
    }

    @Override
    public void onStop() {
        // The mode check runs before super.onStop(), so any broadcast goes out before the base
        // class finishes stopping.
        checkUiMode();
        super.onStop();
    }

    private void renderLocationLogInterval() {
        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
        // The label shows the stored value plus 5. For example, progress 0 displays 5 and a stored
        // 25 displays 30, formatted by DateUtils.convertSecsToMinsSecs.
        int interval = appSettings.getLocationLogIntervalValue() + 5;
        tvLocationLogValue.setText(DateUtils.convertSecsToMinsSecs(getActivity(), interval));
    }

    private void renderSpeedLimitCheckBox() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getActivity());
        // A checked square is shown when alerts are on and an empty square when they are off; the
        // same two drawables serve all three checkboxes.
        if (appSettings.isSpeedAlertEnableValue()) {
            ivSpeedLimitWarningValue.setImageResource(R.drawable.check_square_60_000000);
        } else {
            ivSpeedLimitWarningValue.setImageResource(R.drawable.square_60_000000);
        }

    }

    private void toggleUiMode() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // Only the stored flag is flipped; prevUiMode keeps its snapshot, so two toggles restore
        // the original value and leave nothing to broadcast.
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
        // Example: the snapshot is false and the user toggles once, so the stored value is true,
        // they differ and the broadcast is sent. After two toggles the value is false again, they
        // match and nothing is sent. Because the snapshot is never refreshed, a changed value
        // triggers a broadcast on every stop of this instance.
        if (prevUiMode != appSettings.getUiModeTabbed()) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            // The intent carries only its action string and no extras; the new mode is read from
            // the model, not from the intent.
            Intent intent = new Intent("com.lantetor.sprintdrive.views.BaseSprintDriveMainActivity.BROADCAST_UI_MODE_CHANGE");
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void renderSkipRfidTagCheckbox() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // Drawn from the stored skip-RFID flag in the same checked or empty-square style as the
        // other two checkboxes.
        if (appSettings.shouldSkipRfidTag()) {
            ivSkipRfidTagValue.setImageResource(R.drawable.check_square_60_000000);
        } else {
            ivSkipRfidTagValue.setImageResource(R.drawable.square_60_000000);
        }
    }
}
