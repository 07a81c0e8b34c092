/*
 * Debug settings screen that reads and flips developer options kept in AppSettingsModel and
 * AppSettingsUtils, and lets the user clear or send the API and error logs through LogService.
 * Each click handler writes the new value straight into the settings and then calls a render
 * helper. That helper posts a Runnable to the UI thread, and the Runnable reads the setting back
 * and redraws one view, so the screen always shows what was stored, not what was clicked. onCreate
 * takes a snapshot of the background-service priority and refresh interval. onStop compares that
 * snapshot with the current settings and, if either differs, tells the registered callback.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.dialogs.ISingleSelectionDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDebugFragmentCallback;

import java.util.TimeZone;

public class PhoneDebugFragment extends BaseFragment {
    public static final String TAG = PhoneDebugFragment.class.getSimpleName();

    /**
     * Set through setCallback and may be null, in which case onStop notifies nobody.
     */
    private IPhoneDebugFragmentCallback callback;
    /**
     * Values captured once in onCreate; hasBgServicesSettingsChanged compares the live settings
     * against them.
     */
    private boolean prevBgServicePriority;
    private long prevBgServiceRefresh;
    /**
     * Index into R.array.timezone_values for the current timezone, used to preselect a row in the
     * picker dialog and updated when the user confirms a choice.
     */
    private int selectedTz;

    private ImageView ivRecordApiLabelValue;
    private ImageView ivBgServicePriorityValue;
    private TextView tvBgServiceIntervalValue;
    private ImageView ivTrackingLogValue;
    private TextView tvTimezoneLabel;
    private SeekBar sbBGServiceInterval;
    private ImageView ivNavigationValue;

    private Runnable renderServiceIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
            // The shown duration is the stored interval plus 3 minutes (180000 ms), so a stored 5
            // minutes (300000 ms) is passed to convertDuration as 480000 ms. The seek bar itself
            // works on the stored value without this offset.
            long intervalValue = appSettings.getServicesRefreshIntervalValue() + (60 * 1000 * 3);
            String durationStr = DateUtils.convertDuration(getContext(), intervalValue, true);
            tvBgServiceIntervalValue.setText(durationStr);
        }
    };

    private Runnable renderRecordApiRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

            if (appSettings.isRecordApiLogValue()) {
                ivRecordApiLabelValue.setImageResource(R.drawable.check_square_60_000000);
            } else {
                ivRecordApiLabelValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    private Runnable renderServicePriorityRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

            if (appSettings.isServicesHighPriorityValue()) {
                ivBgServicePriorityValue.setImageResource(R.drawable.check_square_60_000000);
            } else {
                ivBgServicePriorityValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    private Runnable setServiceIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

            // Turns stored milliseconds back into whole minutes for the seek bar, the inverse of
            // onProgressChanged; for example, 300000 / 60000 gives progress 5. Any leftover part
            // of a minute is dropped by the integer division.
            int progress = (int)(appSettings.getServicesRefreshIntervalValue() / (1000 * 60));
            sbBGServiceInterval.setProgress(progress);
        }
    };

    private Runnable renderTrackingLogRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

            if (appSettings.useBetaTracking()) {
                ivTrackingLogValue.setImageResource(R.drawable.check_square_60_000000);
            } else {
                ivTrackingLogValue.setImageResource(R.drawable.square_60_000000);
            }
        }
    };

    private ISingleSelectionDialogListener tzSelectionDialogListener = new ISingleSelectionDialogListener() {
        @Override
        public void onYesPress(int index) {
            // The index comes from the dialog's list, built from the same R.array.timezone_values
            // used here, so it points at a valid entry.
            selectedTz = index;
            String[] timeZones = getResources().getStringArray(R.array.timezone_values);

            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
            // TimeZone.getTimeZone returns GMT for an ID it does not recognize rather than
            // failing, so an unknown array entry would be saved as GMT.
            appSettings.setTimezone(TimeZone.getTimeZone(timeZones[selectedTz]));
            renderTimezone();
        }

        @Override
        public void onNoPress() {
        }
    };

    private Runnable showTimezoneSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Passes selectedTz as the initial choice so the dialog opens on the timezone
            // currently stored.
            DialogUtils.showSingleSelectionDialog(getActivity(), "",
                    getString(R.string.label_debug_menu_timezone),
                    getString(R.string.button_all_caps_done),
                    getString(R.string.button_all_caps_cancel),
                    R.array.timezone_values,
                    selectedTz,
                    tzSelectionDialogListener);
        }
    };

    private Runnable renderTimezoneRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
            TimeZone timeZone = appSettings.getTimezone();
            // Shows the raw zone ID, such as "America/New_York", not a display name.
            tvTimezoneLabel.setText(timeZone.getID());

            PackageDataUtil.getCurrentDeliveryDate(getContext());
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // Snapshot taken before any view exists, so changes made on this screen count as changes
        // in onStop.
        this.prevBgServicePriority = appSettings.isServicesHighPriorityValue();
        this.prevBgServiceRefresh = appSettings.getServicesRefreshIntervalValue();

        // Stays 0, the first array entry, when the stored zone ID matches no entry.
        selectedTz = 0;
        String defTz = appSettings.getTimezone().getID();

        String timeZones[] = getResources().getStringArray(R.array.timezone_values);
        if (timeZones != null) {
            // The loop has no break, so if the ID matches more than one entry, the last match
            // wins. Matching ignores case, so "utc" and "UTC" count as the same ID.
            for (int i = 0; i < timeZones.length; i++) {
                if (timeZones[i].equalsIgnoreCase(defTz))
                    selectedTz = i;
            }
        }

        Log.d(TAG, "selectedTz=" + selectedTz);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout parameters are not applied
        // here.
        View v = inflater.inflate(R.layout.fragment_phone_debug, null);

        TextView tvRecordApiTitle = (TextView)v.findViewById(R.id.tvRecordApiTitle);
        TextView tvRecordApiLabel = (TextView)v.findViewById(R.id.tvRecordApiLabel);

        TextView tvBgServiceTitle = (TextView)v.findViewById(R.id.tvBgServiceTitle);
        TextView tvTrackingLogLabel = (TextView)v.findViewById(R.id.tvTrackingLogLabel);
        TextView tvApiEndpointTitle = (TextView)v.findViewById(R.id.tvApiEndpointTitle);
        TextView tvTimezoneTitle = (TextView)v.findViewById(R.id.tvTimezoneTitle);
        TextView tvTestButtonTitle = (TextView)v.findViewById(R.id.tvTestButtonTitle);
        TextView tvNavigationTitle = (TextView) v.findViewById(R.id.tvNavigationTitle);

        TextView tvBgServicePriorityLabel = (TextView)v.findViewById(R.id.tvBgServicePriorityLabel);
        // The label and the icon next to it share the same toggle logic, so tapping either one
        // flips the setting once and redraws from the stored value.
        tvBgServicePriorityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                appSettings.setServicesHighPriorityValue(!appSettings.isServicesHighPriorityValue());

                renderServicePriorityValue();
            }
        });
        ivBgServicePriorityValue = (ImageView)v.findViewById(R.id.ivBgServicePriorityValue);
        ivBgServicePriorityValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                appSettings.setServicesHighPriorityValue(!appSettings.isServicesHighPriorityValue());

                renderServicePriorityValue();
            }
        });

        tvBgServiceIntervalValue = (TextView)v.findViewById(R.id.tvBgServiceIntervalValue);
        sbBGServiceInterval = (SeekBar)v.findViewById(R.id.sbBGServiceInterval);
        sbBGServiceInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                // Progress is in minutes, stored as milliseconds; for example, progress 5 saves 5
                // * 60000 = 300000. fromUser is not checked, so setProgress from
                // setServiceIntervalProgress also runs this, rewriting the value and re-rendering
                // the label.
                appSettings.setServicesRefreshIntervalValue(progress * 1000L * 60);
                renderServiceIntervalValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ivTrackingLogValue = (ImageView)v.findViewById(R.id.ivTrackingLogValue);
        // Only the icon and tvTrackingLogLabel toggle beta tracking; both flip the current value,
        // so a single tap changes it once.
        ivTrackingLogValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                appSettings.setUseBetaTracking(!appSettings.useBetaTracking());
                renderTrackingLog();
            }
        });

        tvTimezoneLabel = (TextView)v.findViewById(R.id.tvTimezoneLabel);
        tvTimezoneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimezoneSelection();
            }
        });

        TextView tvBgServiceIntervalMinValueLabel = (TextView)v.findViewById(R.id.tvBgServiceIntervalMinValueLabel);
        TextView tvBgServiceIntervalMaxValueLabel = (TextView)v.findViewById(R.id.tvBgServiceIntervalMaxValueLabel);

        Button btnClearApiLog = (Button)v.findViewById(R.id.btnClearApiLog);
        Button btnSendApiLog = (Button)v.findViewById(R.id.btnSendApiLog);
        Button btnClearErrorLog = (Button)v.findViewById(R.id.btnClearErrorLog);
        Button btnSendErrorLog = (Button)v.findViewById(R.id.btnSendErrorLog);

        Button btnTest = (Button)v.findViewById(R.id.btnTest);

        TextView tvNavigationLabel = (TextView) v.findViewById(R.id.tvNavigationLabel);
        // For built-in navigation only the label has a click listener; ivNavigationValue only
        // displays the state.
        tvNavigationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBuiltInNavigation();
            }
        });

        // All styled text views and buttons go in the first array; the other two arrays are passed
        // empty.
        FontUtils.setTypeFaceForViews(new TextView[]{
                tvRecordApiTitle, tvRecordApiLabel,
                btnClearApiLog, btnSendApiLog, btnClearErrorLog, btnSendErrorLog,
                tvBgServiceTitle, tvBgServicePriorityLabel,
                tvBgServiceIntervalValue, tvBgServiceIntervalMinValueLabel,
                tvBgServiceIntervalMaxValueLabel,
                tvTrackingLogLabel,
                tvApiEndpointTitle,
                tvTimezoneTitle, tvTimezoneLabel,
                tvTestButtonTitle, btnTest,
                tvNavigationTitle, tvNavigationLabel
        }, new TextView[]{}, new TextView[]{});

        ivRecordApiLabelValue = (ImageView)v.findViewById(R.id.ivRecordApiLabelValue);
        ivRecordApiLabelValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                appSettings.setRecordApiLogValue(!appSettings.isRecordApiLogValue());
                renderRecordApiValue();
            }
        });
        tvRecordApiLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                appSettings.setRecordApiLogValue(!appSettings.isRecordApiLogValue());
                renderRecordApiValue();
            }
        });

        ivNavigationValue = (ImageView) v.findViewById(R.id.ivNavigationValue);

        btnClearApiLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing runs only from onYesPress, so dismissing with "no" leaves the API logs
                // as they are.
                DialogUtils.showConfirmationDialog(getActivity(),
                        getString(R.string.dialog_title_warning),
                        getString(R.string.dialog_message_clear_api_logs),
                        getString(R.string.button_yes),
                        getString(R.string.button_no),
                        new IConfirmDialogListener() {
                            @Override
                            public void onYesPress() {
                                LogService.getInstance(getContext()).clearApiLogs();
                            }

                            @Override
                            public void onNoPress() {

                            }
                        });
            }
        });

        btnSendApiLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs at least one API log file; with none, an error alert is shown
                // instead, and its dismiss listener does nothing.
                if (LogService.getInstance(getContext()).getApiLogFiles().size() > 0) {
                    LogService.getInstance(getContext()).sendApiLogs((AppCompatActivity)getActivity());
                } else {
                    DialogUtils.displayAlert(getActivity(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.dialog_message_logs_empty),
                            getString(R.string.button_ok),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                }
            }
        });

        btnClearErrorLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirm-then-clear flow as the API log button, applied to the error logs.
                DialogUtils.showConfirmationDialog(getActivity(),
                        getString(R.string.dialog_title_warning),
                        getString(R.string.dialog_message_clear_error_logs),
                        getString(R.string.button_yes),
                        getString(R.string.button_no),
                        new IConfirmDialogListener() {
                            @Override
                            public void onYesPress() {
                                LogService.getInstance(getContext()).clearErrorLogs();
                            }

                            @Override
                            public void onNoPress() {

                            }
                        });
            }
        });

        btnSendErrorLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the API log send button: an empty list of error log files gets an
                // alert instead of a send.
                if (LogService.getInstance(getContext()).getErrorLogFiles().size() > 0) {
                    LogService.getInstance(getContext()).sendErrorLogs((AppCompatActivity)getActivity());
                } else {
                    DialogUtils.displayAlert(getActivity(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.dialog_message_logs_empty),
                            getString(R.string.button_ok),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                }
            }
        });

        // Runs onPressTestButton with no confirmation step.
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressTestButton();
            }
        });

        tvTrackingLogLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                appSettings.setUseBetaTracking(!appSettings.useBetaTracking());
                renderTrackingLog();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Turned back on in onStop, so the drawer indicator stays hidden only while this screen is
        // showing.
        this.setActionBarDrawerToggleIndicatorEnabled(false);

        // Requires the host activity to be a BaseSprintDriveActivity that has a support action
        // bar. Any other host fails the cast, and a missing bar fails on setTitle.
        ActionBar actionBar = ((BaseSprintDriveActivity)this.getActivity()).getSupportActionBar();
        actionBar.setTitle(this.getTitleWithCustomFont(getString(R.string.label_fragment_title_debug)));

        // Redraws every control from the stored settings each time the screen comes back, so
        // values changed elsewhere show up. renderServiceIntervalValue runs before
        // setServiceIntervalProgress, and the seek bar listener redraws the label again if the
        // progress changes.
        renderRecordApiValue();
        renderServicePriorityValue();
        renderServiceIntervalValue();
        setServiceIntervalProgress();
        renderTrackingLog();
        renderTimezone();
        renderBuiltInNavigation();
    }

    @Override
    public void onStop() {
        // Undoes the onResume change before the settings check and before super.onStop.
        this.setActionBarDrawerToggleIndicatorEnabled(true);

        // The snapshot is never refreshed, so once a value differs, each later onStop notifies
        // again. Changing a value and then changing it back counts as no change.
        if (this.hasBgServicesSettingsChanged()) {
            if (callback != null)
                callback.onBgServicesSettingsChanged();
        }

        super.onStop();
    }

    /**
     * Should be set before the fragment stops; otherwise onStop finds a null callback and skips
     * the notification.
     */
    public void setCallback(IPhoneDebugFragmentCallback callback) {
        this.callback = callback;
    }

    private void renderRecordApiValue() {
        // getActivity returns null once the fragment is detached, so each render helper checks
        // isAdded before posting to the UI thread.
        if (!isAdded())
            return;

        // Activity.runOnUiThread runs the Runnable at once when already on the UI thread, which is
        // the case for click handlers, and otherwise posts it.
        this.getActivity().runOnUiThread(renderRecordApiRunnable);
    }

    private void renderServicePriorityValue() {
        if (!isAdded())
            return;

        this.getActivity().runOnUiThread(renderServicePriorityRunnable);
    }

    private void renderServiceIntervalValue() {
        if (!isAdded())
            return;

        this.getActivity().runOnUiThread(renderServiceIntervalRunnable);
    }

    private void setServiceIntervalProgress() {
        if (!isAdded())
            return;

        this.getActivity().runOnUiThread(setServiceIntervalRunnable);
    }

    private void renderTrackingLog() {
        if (!isAdded())
            return;

        this.getActivity().runOnUiThread(renderTrackingLogRunnable);
    }

    /**
     * Public so the host can ask for the result itself. It returns true when the priority flag or
     * the refresh interval differs from the onCreate snapshot; for example, a refresh of 300000
     * changed to 360000 gives true.
     */
    public boolean hasBgServicesSettingsChanged() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

        return this.prevBgServicePriority != appSettings.isServicesHighPriorityValue() ||
                this.prevBgServiceRefresh != appSettings.getServicesRefreshIntervalValue();
    }

    private void showTimezoneSelection() {
        if (!isAdded())
            return;

        // The picker's confirm handler saves the zone and calls renderTimezone, so the label
        // updates only after a choice is confirmed.
        this.getActivity().runOnUiThread(showTimezoneSelectionRunnable);
    }

    private void renderTimezone() {
        if (!isAdded())
            return;

        this.getActivity().runOnUiThread(renderTimezoneRunnable);
    }

    private void renderBuiltInNavigation() {
        if (!isAdded()) {
            return;
        }

        // Unlike the other render helpers, this one posts through FragmentUtils.runOnUiThread
        // rather than calling getActivity().runOnUiThread directly.
        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // Reads the flag from AppSettingsUtils, not AppSettingsModel, so it must agree
                // with the setter used in toggleBuiltInNavigation.
                if (AppSettingsUtils.builtInNavigation(getContext())) {
                    ivNavigationValue.setImageResource(R.drawable.check_square_60_000000);
                } else {
                    ivNavigationValue.setImageResource(R.drawable.square_60_000000);
                }
            }
        });
    }

    private void onPressTestButton() {
        if (!isAdded()) {
            return;
        }

        // Hands the fragment's context to UserDataUtils.resetData and does nothing else; nothing
        // on this screen is redrawn afterwards.
        UserDataUtils.resetData(getContext());
    }

    private void toggleBuiltInNavigation() {
        if (!isAdded()) {
            return;
        }

        // Reads the current flag, writes its opposite, then redraws the icon from the stored
        // value. Two quick taps return it to where it started.
        AppSettingsUtils.setBuiltInNavigation(getContext(), !AppSettingsUtils.builtInNavigation(this.getContext()));
        renderBuiltInNavigation();
    }
}
