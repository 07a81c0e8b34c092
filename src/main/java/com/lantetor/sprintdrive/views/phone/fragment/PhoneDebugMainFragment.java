/*
 * Shows debug switches for background-service priority, the service refresh interval, beta
 * tracking and the tabbed UI, and reads and writes each one directly on the AppSettingsModel
 * singleton. Each click or seek-bar move writes the setting first. It then calls a render method,
 * which posts a Runnable to the UI thread that redraws the matching view from the stored value.
 * onCreate takes a snapshot of the priority and interval settings, and onStop compares them with
 * the current values to tell the registered callback whether background-service settings changed.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDebugFragmentCallback;

public class PhoneDebugMainFragment extends BaseFragment {

    public static final String TAG = PhoneDebugMainFragment.class.getSimpleName();

    /**
     * Optional listener supplied by the host through setCallback; onStop checks it for null, so
     * the screen also works without one.
     */
    private IPhoneDebugFragmentCallback callback;

    private TextView tvBgServiceIntervalValue, tvTestButtonTitle;
    private SeekBar sbBGServiceInterval;

    private ImageView ivBgServicePriorityValue, ivTrackingLogValue, ivTabbedUiValue;

    /**
     * Captured once in onCreate; hasBgServicesSettingsChanged compares only prevBgServicePriority
     * and prevBgServiceRefresh against the live settings.
     */
    private boolean prevBgServicePriority, prevUiMode;
    private long prevBgServiceRefresh;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The snapshot is taken once per fragment instance, before any view exists, so every edit
        // made while this screen is shown counts as a change when it stops.
        AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
        prevBgServicePriority = appSettingsModel.isServicesHighPriorityValue();
        prevBgServiceRefresh = appSettingsModel.getServicesRefreshIntervalValue();

        prevUiMode = AppSettingsModel.getInstance(getContext()).getUiModeTabbed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with a null root, so layout params from the container are not applied to the
        // root view.
        View v = inflater.inflate(R.layout.fragment_phone_debug_main, null);

        TextView tvBgServiceTitle = (TextView) v.findViewById(R.id.tvBgServiceTitle);
        TextView tvApiEndpointTitle = (TextView) v.findViewById(R.id.tvApiEndpointTitle);

        TextView tvBgServicePriorityLabel = (TextView) v.findViewById(R.id.tvBgServicePriorityLabel);
        // The label and the checkbox image both flip the same stored setting. The image is then
        // redrawn from storage rather than from a local flag, so both stay consistent whichever
        // one is tapped.
        tvBgServicePriorityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
                appSettingsModel.setServicesHighPriorityValue(!appSettingsModel.isServicesHighPriorityValue());

                renderServicePriorityValue();
            }
        });
        TextView tvTrackingLogLabel = (TextView) v.findViewById(R.id.tvTrackingLogLabel);
        tvTrackingLogLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
                appSettingsModel.setUseBetaTracking(!appSettingsModel.useBetaTracking());

                renderTrackingLog();
            }
        });

        ivBgServicePriorityValue = (ImageView) v.findViewById(R.id.ivBgServicePriorityValue);
        ivBgServicePriorityValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
                appSettingsModel.setServicesHighPriorityValue(!appSettingsModel.isServicesHighPriorityValue());

                renderServicePriorityValue();
            }
        });

        tvBgServiceIntervalValue = (TextView) v.findViewById(R.id.tvBgServiceIntervalValue);

        sbBGServiceInterval = (SeekBar) v.findViewById(R.id.sbBGServiceInterval);
        // The listener ignores fromUser, so a position change made by setServiceIntervalProgress
        // also writes the interval back and re-renders the label.
        sbBGServiceInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Example: progress 5 stores 5 * 60000 = 300000 ms; the long literal keeps the
                // multiplication in long arithmetic.
                AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
                // progress is in minutes
                appSettingsModel.setServicesRefreshIntervalValue(progress * 60000L);

                renderServiceIntervalValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ivTrackingLogValue = (ImageView) v.findViewById(R.id.ivTrackingLogValue);
        ivTrackingLogValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
                appSettingsModel.setUseBetaTracking(!appSettingsModel.useBetaTracking());

                renderTrackingLog();
            }
        });

        // The tabbed-UI toggle is written straight to settings; it is not part of the change check
        // done in onStop.
        TextView tvTabbedUiLabel = (TextView) v.findViewById(R.id.tvTabbedUiLabel);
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

        TextView tvTestButtonTitle = (TextView) v.findViewById(R.id.tvTestButtonTitle);

        Button btnTest = (Button) v.findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSomething();
            }
        });

        // Titles and labels go in the first array, the test button alone in the second, and the
        // third array is empty.
        FontUtils.setTypeFaceForViews(new TextView[] {tvBgServiceTitle, tvBgServicePriorityLabel, tvBgServiceIntervalValue,
                tvBgServiceIntervalMinValueLabel, tvBgServiceIntervalMaxValueLabel, tvTrackingLogLabel, tvApiEndpointTitle, tvTabbedUiLabel, tvTestButtonTitle}, new TextView[] {btnTest}, new TextView[] {});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer indicator stays off while this screen is resumed and is switched back on in
        // onStop.
        setActionBarDrawerToggleIndicatorEnabled(false);
        // The cast requires the host activity to be a BaseSprintDriveActivity that has a support
        // action bar.
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_debug)));

        // Every view is redrawn from stored settings on each resume. If setServiceIntervalProgress
        // moves the seek bar, the listener writes the interval back as progress * 60000.
        renderServicePriorityValue();
        renderServiceIntervalValue();
        setServiceIntervalProgress();
        renderTrackingLog();
        renderUiTabbedMode();
    }

    @Override
    public void onStop() {

        setActionBarDrawerToggleIndicatorEnabled(true);

        // Only a difference in priority or refresh interval from the onCreate snapshot triggers
        // the callback, and it runs before super.onStop.
        if (hasBgServicesSettingsChanged()) {
            if (callback != null) {
                callback.onBgServicesSettingsChanged();
            }
        }

        super.onStop();
    }

    public void setCallback(IPhoneDebugFragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * The render helpers return early when the fragment is not added, because getActivity would
     * then have no activity to post to. Otherwise they post a shared Runnable to the UI thread.
     */
    private void renderServicePriorityValue() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderServicePriorityRunnable);
    }

    private void renderServiceIntervalValue() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderServiceIntervalRunnable);
    }

    private void setServiceIntervalProgress() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(setServiceIntervalRunnable);
    }

    private void renderTrackingLog() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderTrackingLogRunnable);
    }

    /**
     * Only writes the flipped value; callers must call renderUiTabbedMode afterwards to update the
     * checkbox.
     */
    private void toggleUiMode() {
        AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
        appSettingsModel.setUiModeTabbed(!appSettingsModel.getUiModeTabbed());
    }

    private void renderUiTabbedMode() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderUiTabbedModeRunnable);
    }

    /**
     * Returns true if either value differs. Example: priority unchanged but interval moved from
     * 300000 to 360000 ms gives true.
     */
    public boolean hasBgServicesSettingsChanged() {
        AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
        return (prevBgServicePriority != appSettingsModel.isServicesHighPriorityValue() ||
                prevBgServiceRefresh != appSettingsModel.getServicesRefreshIntervalValue());
    }

    /**
     * The label shows the stored interval plus 180000 ms: with progress 2 the setting is 120000
     * ms, and DateUtils formats 300000 ms.
     */
    private Runnable renderServiceIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
            long value = appSettingsModel.getServicesRefreshIntervalValue() + 180000L;
            String formattedValue = DateUtils.convertDuration(getContext(), value, true);

            tvBgServiceIntervalValue.setText(formattedValue);
        }
    };

    /**
     * Shows a checked square when high priority is on and an empty square otherwise; the tracking
     * and tabbed-UI runnables use the same two drawables.
     */
    private Runnable renderServicePriorityRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
            if (appSettingsModel.isServicesHighPriorityValue()) {
                ivBgServicePriorityValue.setImageResource(R.drawable.check_square_60_000000);
            } else {
                ivBgServicePriorityValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    /**
     * Integer division drops partial minutes, so a stored 150000 ms puts the seek bar at 2.
     */
    private Runnable setServiceIntervalRunnable = new Runnable() {
        @Override
        public void run() {

            AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
            final int progress = (int)(appSettingsModel.getServicesRefreshIntervalValue() / 60000L);

            sbBGServiceInterval.setProgress(progress);
        }
    };

    private Runnable renderTrackingLogRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getContext());
            if (appSettingsModel.useBetaTracking()) {
                ivTrackingLogValue.setImageResource(R.drawable.check_square_60_000000);
            } else {
                ivTrackingLogValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    private Runnable renderUiTabbedModeRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettingsModel = AppSettingsModel.getInstance(getActivity());
            if (appSettingsModel.getUiModeTabbed()) {
                ivTabbedUiValue.setImageResource(R.drawable.check_square_60_000000);
            } else {
                ivTabbedUiValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    private void doSomething() {
        if (!isAdded()) {
            return;
        }
    }
}
