/*
 * Closes out a pickup or delivery that has no scan. The driver must reach a configured number of
 * photos before the sprint can be finished. Finishing writes the photo attachments and one
 * tracking-log row to the local database, notifies a weakly held callback and pops back. The photo
 * row opens the photo viewer fragment and hands it this fragment's own data object. setPack must
 * run before onResume, because onResume reads pack.action_type. The pack (as Gson JSON) and the
 * photo data (as a Parcelable) are saved and restored across recreation.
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
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.NoScanFinishSprintFragmentDataModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

public class PhoneNoScanFinishSprintFragment extends BaseFragment {
    public static final String TAG = PhoneNoScanFinishSprintFragment.class.getSimpleName();
    private static final String STATE_PACK = "pack";
    private static final String STATE_DATA = "noScanFinishSprintData";

    private PackageDataModel pack;

    private WeakReference<IPhoneFinishSprintFragmentCallback> callbackRef;

    private NoScanFinishSprintFragmentDataModel noScanFinishSprintData;

    private boolean hasArrived;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh model is created first so that onPressDone can read photos_path even when
        // nothing was saved; it is replaced by the restored parcelable when a saved state exists.
        noScanFinishSprintData = new NoScanFinishSprintFragmentDataModel();
        if (savedInstanceState != null) {
            pack = new Gson().fromJson(savedInstanceState.getString(STATE_PACK), PackageDataModel.class);
            noScanFinishSprintData = savedInstanceState.getParcelable(STATE_DATA);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PACK, new Gson().toJson(pack));
        outState.putParcelable(STATE_DATA, noScanFinishSprintData);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_no_scan_finish_sprint, null);

        // Tapping the photo row opens the photo viewer rather than the camera directly.
        v.findViewById(R.id.llPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressPhoto();
            }
        });

        TextView tvPhotoLabel = (TextView)v.findViewById(R.id.tvPhotoLabel);
        Button btnBack = (Button)v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        Button btnDone = (Button)v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressDone();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[] {tvPhotoLabel}, new TextView[] {btnBack, btnDone}, new
                TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Disables the drawer toggle indicator and sets the finishing-sprint flag while this
        // screen is in front; onStop undoes both.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        // The match is case-insensitive, so "Pickup" also gets the pickup title; every other
        // action_type gets the delivery title.
        if(pack.action_type.equalsIgnoreCase("pickup")) {
            actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_pickup)));
        } else {
            actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_delivery)));
        }

        AppData.getInstance().setFinishingSprint(true);

        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // hasArrived makes the arrival save happen at most once per fragment instance, even though
        // onResume runs again after returning from the photo viewer. The flag is not put in the
        // saved state, so a recreated fragment starts with it false.
        if(appSettings.hasLeftWarehouse() && !hasArrived) {
            PackageDataUtil.saveArrivedAtDestination(getContext(), pack);
            hasArrived = true;
        }
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        Log.d(TAG, "onStop");

        super.onStop();
    }

    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        // Only a weak reference is held, so this fragment does not keep the callback alive; if it
        // has been collected, onSavedData is simply skipped.
        this.callbackRef = new WeakReference<IPhoneFinishSprintFragmentCallback>(callback);
    }

    public void setPack(PackageDataModel pack) {
        this.pack = pack;
    }

    private void onPressDone() {
        if(!isAdded()) {
            return;
        }

        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // For example, with a configured count of 3, two photos show the toast and three photos
        // finish the sprint. An empty name is passed, so no notes are written.
        if(noScanFinishSprintData.photos_path.size() >= appSettings.getNoScanPhotoCount()) {
            finishSprint("");
        } else {
            showToast(getString(R.string.dialog_message_add_more_photos));
        }
    }

    /**
     * The viewer receives the same NoScanFinishSprintFragmentDataModel instance, not a copy made
     * here.
     */
    private void onPressPhoto() {
        PhoneNoScanFinishSprintPhotoViewerFragment fragment = new PhoneNoScanFinishSprintPhotoViewerFragment();
        fragment.setPack(pack);
        fragment.setData(noScanFinishSprintData);
        ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneNoScanFinishSprintPhotoViewerFragment.TAG, true, TAG);
    }

    /**
     * Each missing prerequisite returns silently before anything is written: a missing user,
     * driver id, log-type table or type id, or an id that does not parse. After those checks it
     * saves the photos first, then the tracking log, then resets the last sync value to 0.
     */
    private void finishSprint(String name) {
        if(!isAdded()) {
            return;
        }

        UserData userData = UserDataUtils.getUserData(getContext());
        if(userData == null) {
            return;
        }
        Long driver_id = userData.driver_id;
        if(driver_id == null) {
            return;
        }

        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        // The table maps a TrackingLogType value to its id, stored as a string, which is parsed
        // below.
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        if(trackingLogTypes == null) {
            return;
        }

        String rfid_tag_code = pack.rfid_tag_code;
        // A null tag is stored as an empty string for deliveries.
        if(rfid_tag_code == null) {
            rfid_tag_code = "";
        }
        String package_tracking_log_type_idStr;
        // A pickup always overwrites the tag with "SKIP_RFID_TAG" and logs PICKED_UP; any other
        // action type keeps the package's tag and logs DELIVERED.
        if(pack.action_type.equalsIgnoreCase("pickup")) {
            rfid_tag_code = "SKIP_RFID_TAG";
            package_tracking_log_type_idStr = trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue());
        } else {
            package_tracking_log_type_idStr = trackingLogTypes.get(TrackingLogType.DELIVERED.getValue());
        }

        if(package_tracking_log_type_idStr == null) {
            return;
        }
        Long package_tracking_log_type_id = null;
        // A non-numeric id is only printed here, which leaves the value null so that the next
        // check returns.
        try {
            package_tracking_log_type_id = Long.parseLong(package_tracking_log_type_idStr);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        if(package_tracking_log_type_id == null) {
            return;
        }

        List<String> photos = noScanFinishSprintData.photos_path;
        if(photos != null && photos.size() > 0) {
            for(String photo : photos) {
                db.savePackagePhotoAttachment(pack.package_id, photo);
            }
        }

        // Without a known current location, both coordinates are recorded as "0".
        String latitude = "0", longitude = "0";
        AppData appData = AppData.getInstance();
        if(appData.getCurrentLocation() != null) {
            latitude = Double.toString(appData.getCurrentLocation().getLatitude());
            longitude = Double.toString(appData.getCurrentLocation().getLongitude());
        }

        PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
        Long package_id = pack.package_id;
        Long sprint_id = pack.sprint_id;

        trackingLog.package_id = package_id;
        trackingLog.sprint_id = sprint_id;
        trackingLog.package_tracking_log_type_id = package_tracking_log_type_id;
        trackingLog.latitude = latitude;
        trackingLog.longitude = longitude;
        trackingLog.current_speed = 0l;
        trackingLog.rfid_tag_code = rfid_tag_code;
        // The device time is taken from the server time service and stored as a decimal string.
        trackingLog.device_time = Long.toString(SprintDriveServerTime.getInstance(getContext()).getCurrentTime(getContext()));

        // Notes are set only for a non-empty name, formatted with the signature-name string
        // resource.
        if(name != null && name.length() > 0) {
            trackingLog.notes = String.format(getString(R.string.format_signature_name), name);
        }

        db.saveTrackingLog(userData.driver_id, trackingLog);

        AppSettingsUtils.setLastSync(getContext(), 0l);

        if(callbackRef != null) {
            IPhoneFinishSprintFragmentCallback callback = callbackRef.get();
            if(callback != null) {
                callback.onSavedData();
            }
        }

        // Leaves this screen after saving. The callback has already been told, before the back
        // navigation.
        getActivity().onBackPressed();
    }

    /**
     * Asks for the recipient's name; a null submission becomes "" and finishSprint then writes no
     * notes. Cancel does nothing.
     */
    private void promptForName() {
        DialogUtils.showTextInputDialog(getActivity(), getString(R.string.hint_finish_sprint_recipient), false,
                getString(R.string.button_all_caps_done), getString(R.string.button_all_caps_cancel), new ITextInputDialogListener() {
            @Override
            public void onSubmit(String value) {
                if(value == null) {
                    value = "";
                }

                finishSprint(value);
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
