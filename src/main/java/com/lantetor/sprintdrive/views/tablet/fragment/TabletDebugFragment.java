/*
 * Provides a debug settings screen whose controls toggle or set values in the AppSettingsModel
 * singleton: API log recording, background service priority and refresh interval, and beta
 * tracking. Buttons clear or send the API and error logs through LogService. Each control writes
 * its setting at once and then calls a render method that redraws its indicator from the stored
 * value, so the screen shows what is persisted. onCreate snapshots the two background service
 * settings, and onStop compares them with the current values to notify an optional callback.
 * onResume hides the drawer toggle and onStop shows it again.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletDebugFragmentCallback;

public class TabletDebugFragment extends BaseFragment {

    public static final String TAG = TabletDebugFragment.class.getSimpleName();

    /**
     * Snapshot of the background service settings taken only in onCreate. Each onStop compares
     * against these values, not against the values at the last resume, so every stop after a
     * change since creation notifies the callback.
     */
    private boolean prevBgServicePriority;
    private long prevBgServiceRefresh;

    /**
     * Views are kept as fields because the render methods update them after onCreateView and on
     * each resume. They are null until onCreateView runs, so the render methods cannot be called
     * before it.
     */
    private ImageView ivRecordApiLabelValue;
    private ImageView ivBgServicePriorityValue;
    private TextView tvBgServiceIntervalValue;
    private SeekBar sbBGServiceInterval;
    private ImageView ivTrackingLogValue;

    // optional delegate notified of bg services settings changes
    private ITabletDebugFragmentCallback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
        prevBgServicePriority = appSettings.isServicesHighPriorityValue();
        prevBgServiceRefresh = appSettings.getServicesRefreshIntervalValue();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tablet_debug, null);

        // bind views
        TextView tvRecordApiTitle = (TextView) v.findViewById(R.id.tvRecordApiTitle);
        TextView tvRecordApiLabel = (TextView) v.findViewById(R.id.tvRecordApiLabel);
        TextView tvBgServiceTitle = (TextView) v.findViewById(R.id.tvBgServiceTitle);
        TextView tvApiEndpointTitle = (TextView) v.findViewById(R.id.tvApiEndpointTitle);
        TextView tvTrackingLogLabel = (TextView) v.findViewById(R.id.tvTrackingLogLabel);
        TextView tvBgServicePriorityLabel = (TextView) v.findViewById(R.id.tvBgServicePriorityLabel);
        // The label and its checkbox image both toggle the same priority setting. Each writes the
        // negation of the stored value and then redraws the image.
        tvBgServicePriorityLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
                        appSettings.setServicesHighPriorityValue( !appSettings.isServicesHighPriorityValue() );
                        renderServicePriorityValue();
                    }
                }
        );
        ivBgServicePriorityValue = (ImageView) v.findViewById(R.id.ivBgServicePriorityValue);
        ivBgServicePriorityValue.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
                        appSettings.setServicesHighPriorityValue( !appSettings.isServicesHighPriorityValue() );
                        renderServicePriorityValue();
                    }
                }
        );
        tvBgServiceIntervalValue = (TextView) v.findViewById(R.id.tvBgServiceIntervalValue);
        sbBGServiceInterval = (SeekBar) v.findViewById(R.id.sbBGServiceInterval);
        // Progress is whole minutes; for example, progress 5 stores 5 * 60 * 1000 = 300000 ms.
        sbBGServiceInterval.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // progress is the integer value in minutes
                        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
                        // The listener ignores fromUser, so it also runs when
                        // setServiceIntervalProgress changes the position. The stored interval is
                        // then rewritten as whole minutes: 90000 ms reads back as progress 1 and
                        // is stored as 60000 ms.
                        appSettings.setServicesRefreshIntervalValue( progress * 60 * 1000L );
                        renderServiceIntervalValue();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
        );
        TextView tvBgServiceIntervalMinValueLabel = (TextView) v.findViewById(R.id.tvBgServiceIntervalMinValueLabel);
        TextView tvBgServiceIntervalMaxValueLabel = (TextView) v.findViewById(R.id.tvBgServiceIntervalMaxValueLabel);
        Button btnClearApiLog = (Button) v.findViewById(R.id.btnClearApiLog);
        Button btnSendApiLog = (Button) v.findViewById(R.id.btnSendApiLog);
        Button btnClearErrorLog = (Button) v.findViewById(R.id.btnClearErrorLog);
        Button btnSendErrorLog = (Button) v.findViewById(R.id.btnSendErrorLog);

        // set fonts
        FontUtils.setTypeFaceForViews(
                new TextView[] {
                        tvRecordApiTitle,
                        tvRecordApiLabel,
                        btnClearApiLog,
                        btnSendApiLog,
                        btnClearErrorLog,
                        btnSendErrorLog,
                        tvBgServiceTitle,
                        tvBgServicePriorityLabel,
                        tvBgServiceIntervalValue,
                        tvBgServiceIntervalMinValueLabel,
                        tvBgServiceIntervalMaxValueLabel,
                        tvApiEndpointTitle,
                        tvTrackingLogLabel
                },
                new TextView[] { },
                new TextView[] { }
        );

        // bind actions
        ivRecordApiLabelValue = (ImageView) v.findViewById(R.id.ivRecordApiLabelValue);
        // The record API image and its label both flip the stored flag and redraw the checkbox
        // from the new value.
        ivRecordApiLabelValue.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
                        appSettings.setRecordApiLogValue( !appSettings.isRecordApiLogValue() );
                        renderRecordApiValue();
                    }
                }
        );
        tvRecordApiLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
                        appSettings.setRecordApiLogValue( !appSettings.isRecordApiLogValue() );
                        renderRecordApiValue();
                    }
                }
        );
        // Clearing asks for confirmation first. Only the yes button clears the API logs; no leaves
        // them as they are.
        btnClearApiLog.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // display confirmation dialog
                        DialogUtils.showConfirmationDialog(
                                getActivity(),
                                getString(R.string.dialog_title_warning),
                                getString(R.string.dialog_message_clear_api_logs),
                                getString(R.string.button_yes),
                                getString(R.string.button_no),
                                new IConfirmDialogListener() {
                                    @Override
                                    public void onYesPress() {
                                        LogService.getInstance( getContext() ).clearApiLogs();
                                    }

                                    @Override
                                    public void onNoPress() {
                                        // no-op
                                    }
                                }
                        );
                    }
                }
        );
        btnSendApiLog.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if there are logs
                        if (LogService.getInstance(getContext()).getApiLogFiles().size() > 0) {
                            // The host activity must be an AppCompatActivity for this cast to
                            // succeed.
                            LogService.getInstance(getContext()).sendApiLogs( (AppCompatActivity)getActivity() );
                        } else {
                            DialogUtils.displayAlert(
                                    getActivity(),
                                    getString(R.string.dialog_title_error),
                                    getString(R.string.dialog_message_logs_empty),
                                    getString(R.string.button_ok),
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // no-op
                                        }
                                    }
                            );
                        }
                    }
                }
        );
        // Same confirmation flow as the API log button, but yes clears the error logs.
        btnClearErrorLog.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // display confirmation dialog
                        DialogUtils.showConfirmationDialog(
                                getActivity(),
                                getString(R.string.dialog_title_warning),
                                getString(R.string.dialog_message_clear_error_logs),
                                getString(R.string.button_yes),
                                getString(R.string.button_no),
                                new IConfirmDialogListener() {
                                    @Override
                                    public void onYesPress() {
                                        LogService.getInstance( getContext() ).clearErrorLogs();
                                    }

                                    @Override
                                    public void onNoPress() {
                                        // no-op
                                    }
                                }
                        );
                    }
                }
        );
        btnSendErrorLog.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if there are logs
                        if (LogService.getInstance(getContext()).getErrorLogFiles().size() > 0) {
                            LogService.getInstance(getContext()).sendErrorLogs((AppCompatActivity) getActivity());
                        } else {
                            DialogUtils.displayAlert(
                                    getActivity(),
                                    getString(R.string.dialog_title_error),
                                    getString(R.string.dialog_message_logs_empty),
                                    getString(R.string.button_ok),
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // no-op
                                        }
                                    }
                            );
                        }
                    }
                }
        );
        // The tracking label and its image both flip the beta tracking flag, then redraw the
        // checkbox.
        tvTrackingLogLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                        appSettings.setUseBetaTracking( !appSettings.useBetaTracking() );
                        renderTrackingLog();
                    }
                }
        );
        ivTrackingLogValue = (ImageView) v.findViewById(R.id.ivTrackingLogValue);
        ivTrackingLogValue.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                        appSettings.setUseBetaTracking(!appSettings.useBetaTracking());
                        renderTrackingLog();
                    }
                }
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // hide hamburger menu
        setActionBarDrawerToggleIndicatorEnabled( false );

        // change the action bar title to the debug title
        ActionBar actionBar = ( (BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle( getTitleWithCustomFont( getString(R.string.label_fragment_title_debug) ) );

        // render the initial states
        renderRecordApiValue();
        renderServicePriorityValue();
        renderServiceIntervalValue();
        // Runs after renderServiceIntervalValue. If setProgress moves the seek bar, its listener
        // writes the interval and renders the text again.
        setServiceIntervalProgress();
        renderTrackingLog();
    }

    @Override
    public void onStop() {
        // show hamburger menu
        setActionBarDrawerToggleIndicatorEnabled( true );

        // determine if any of the bg service settings have changed
        if( hasBgServicesSettingsChanged() ) {
            // service settings have changed; update the callback
            if( callback != null ) {
                callback.onBgServicesSettingsChanged();
            }
        }

        // The callback runs before super.onStop, while the fragment is still in its pre-stop
        // state.
        super.onStop();
    }

    /**
     * The callback is optional; with null, onStop skips the notification.
     */
    public void setCallback( ITabletDebugFragmentCallback callback ) {
        this.callback = callback;
    }

    /**
     * renders the "record api" setting value
     */
    private void renderRecordApiValue() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
        if( appSettings.isRecordApiLogValue() ) {
            // A checked image means recording is on, an empty square means off.
            ivRecordApiLabelValue.setImageResource(R.drawable.check_square_60_000000);
        } else {
            ivRecordApiLabelValue.setImageResource(R.drawable.square_60_000000);
        }
    }

    /**
     * renders the "high priority bg service" setting value
     */
    private void renderServicePriorityValue() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
        if( appSettings.isServicesHighPriorityValue() ) {
            ivBgServicePriorityValue.setImageResource(R.drawable.check_square_60_000000);
        } else {
            ivBgServicePriorityValue.setImageResource(R.drawable.square_60_000000);
        }
    }

    /**
     * renders the "bg services refresh interval" setting value
     */
    private void renderServiceIntervalValue() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
        // adding 3 minutes to the stored value for display
        long intervalValue = appSettings.getServicesRefreshIntervalValue() + (3 * 60 * 1000);
        final String durationStr = DateUtils.convertDuration( getContext(), intervalValue, true );
        tvBgServiceIntervalValue.setText( durationStr );
    }

    /**
     * updates the seekbar progress for bg services interval setting
     */
    private void setServiceIntervalProgress() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
        // Integer division drops partial minutes, so 90000 ms gives progress 1.
        int progress = (int) (appSettings.getServicesRefreshIntervalValue() / (60 * 1000));
        sbBGServiceInterval.setProgress( progress );
    }

    /**
     * helper to determine if there are changes to any of the bg services settings
     */
    private boolean hasBgServicesSettingsChanged() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );

        // Both settings are read fresh and compared with the onCreate snapshot; either one
        // differing counts as a change.
        return (this.prevBgServicePriority != appSettings.isServicesHighPriorityValue())
                || (this.prevBgServiceRefresh != appSettings.getServicesRefreshIntervalValue());
    }

    /**
     * renders the "tracking log" type (beta or stable)
     */
    private void renderTrackingLog() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance( getContext() );
        // A checked image means beta tracking is on; an empty square means the stable tracking is
        // used.
        if( appSettings.useBetaTracking() ) {
            ivTrackingLogValue.setImageResource(R.drawable.check_square_60_000000);
        } else {
            ivTrackingLogValue.setImageResource(R.drawable.square_60_000000);
        }
    }
}
