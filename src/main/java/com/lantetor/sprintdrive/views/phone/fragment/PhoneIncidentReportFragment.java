/*
 * Lets a driver build an incident report from a description, a grid of photos, the current time,
 * the address of a picked-up package and a geocoded location, kept as one cached database row per
 * driver and sent through CreateIncidentReportSyncManager. onCreate loads the cached report, and
 * onResume creates one if none exists, refreshes its timestamp, address and location, then
 * renders. onStop writes the on-screen fields back to the row. Every render and reset step is
 * posted to the UI thread as a Runnable and is skipped when the fragment is not added. A
 * successful send deletes the cached report and its images and starts a fresh report; if the
 * fragment is paused at that moment, only the database cleanup happens and the screen reset waits
 * for onResume.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.syncmanagers.CreateIncidentReportSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ICreateIncidentReportSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.IncidentReportImageModel;
import com.lantetor.sprintdrive.models.IncidentReportModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneIncidentReportFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.asynctasks.GeocodeSync;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneIncidentPhotoFragmentCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the photo-fragment callback so the camera screen can ask this fragment to reload the
 * grid after a picture is stored.
 */
public class PhoneIncidentReportFragment extends BaseFragment implements IPhoneIncidentPhotoFragmentCallback {
    public static final String TAG = PhoneIncidentReportFragment.class.getSimpleName();

    private Button btnSend;
    private Button btnDelete;
    private TextView tvTimeValue;
    private TextView tvSprintValue;
    private TextView tvLocationValue;
    private EditText etDescription;
    private GridView gvPhotoCollection;

    private IncidentReportModel incidentReport;
    private PhoneIncidentReportFragmentAdapter adapter;
    private AppData appData;
    /**
     * Set when a send succeeds while paused. It makes onStop skip writing the fields back, because
     * the row was already deleted, and makes onResume finish the reset.
     */
    private boolean reportSentWhilePaused;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();

        // adapter
        this.adapter = new PhoneIncidentReportFragmentAdapter(getActivity(), new ArrayList<String>());

        // set hasOptionsMenu
        setHasOptionsMenu(true);

        // get cached incident report
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
        // Can be null when the driver has no cached report yet; onResume handles that case by
        // creating and storing a new one.
        this.incidentReport = db.getCachedIncidentReport(appData.getUserData().driver_id);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_incident_report, null);

        this.btnSend = (Button) v.findViewById(R.id.btnSend);
        this.btnSend.setTypeface(appData.getFontData().bold);
        this.btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });

        this.btnDelete = (Button) v.findViewById(R.id.btnDelete);
        this.btnDelete.setTypeface(appData.getFontData().bold);
        this.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete only acts when at least one grid item has been long-pressed into the
                // selected state; otherwise the user gets a toast.
                if (adapter.hasSelected()) {
                    // prompt to confirm
                    DialogUtils.showConfirmationDialog(
                            getActivity(),
                            getString(R.string.dialog_title_warning),
                            getString(R.string.dialog_message_delete_images),
                            getString(R.string.button_yes),
                            getString(R.string.button_no),
                            new IConfirmDialogListener() {

                                @Override
                                public void onYesPress() {

                                    // find and delete selected
                                    List<String> selectedPicFiles = new ArrayList<String>();
                                    for (int i = 0; i < adapter.getCount(); i++) {
                                        if (adapter.isSelected(i)) {
                                            String picFile = (String) adapter.getItem(i);
                                            Log.d(TAG, "picFile=" + picFile);
                                            // Skips the adapter's new-photo marker entry so only
                                            // real picture paths reach the database delete.
                                            if (!picFile.equalsIgnoreCase("com.lantetor.sprintdrive.views.phone.fragment.adapters.new_photo")) {
                                                selectedPicFiles.add(picFile);
                                            }
                                        }
                                    }

                                    // delete
                                    SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
                                    // Removes the image rows, then the grid is reloaded from the
                                    // database and the Send/Delete panel is re-evaluated against
                                    // the adapter's selection.
                                    db.deleteIncidentReportImages(selectedPicFiles);

                                    // render photos
                                    renderPhotos();

                                    // render button panel
                                    renderButtonPanel();

                                }

                                @Override
                                public void onNoPress() {
                                    // NO-OP
                                }

                            }
                    );
                } else {
                    showToast(getString(R.string.error_message_nothing_to_delete));
                }
            }
        });

        TextView tvTimeLabel = (TextView) v.findViewById(R.id.tvTimeLabel);
        tvTimeLabel.setTypeface(appData.getFontData().regular);

        tvTimeValue = (TextView) v.findViewById(R.id.tvTimeValue);
        tvTimeValue.setTypeface(appData.getFontData().regular);

        TextView tvSprintLabel = (TextView) v.findViewById(R.id.tvSprintLabel);
        tvSprintLabel.setTypeface(appData.getFontData().regular);

        tvSprintValue = (TextView) v.findViewById(R.id.tvSprintValue);
        tvSprintValue.setTypeface(appData.getFontData().regular);

        TextView tvLocationLabel = (TextView) v.findViewById(R.id.tvLocationLabel);
        tvLocationLabel.setTypeface(appData.getFontData().regular);

        tvLocationValue = (TextView) v.findViewById(R.id.tvLocationValue);
        tvLocationValue.setTypeface(appData.getFontData().regular);

        etDescription = (EditText) v.findViewById(R.id.etDescription);
        etDescription.setTypeface(appData.getFontData().regular);

        gvPhotoCollection = (GridView) v.findViewById(R.id.gvPhotoCollection);
        gvPhotoCollection.setAdapter(this.adapter);
        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get reference to activity
                BaseSprintDriveActivity activity = (BaseSprintDriveActivity)getActivity();

                // always hide the keyboard
                activity.hideKeyboard();

                // if the first ('add photo') item is selected
                if (position == 0) {

                    // load camera
                    PhoneIncidentPhotoFragment fragment = new PhoneIncidentPhotoFragment();
                    // The camera fragment gets the same report model so new images attach to it,
                    // and this fragment as callback so onSavedPhoto refreshes the grid. Both
                    // target fragments go on the back stack under this fragment's tag.
                    fragment.setIncidentReport(incidentReport);
                    fragment.setCallback(PhoneIncidentReportFragment.this);
                    activity.openFragment(
                            fragment,
                            R.id.mainContent,
                            PhoneIncidentPhotoFragment.TAG,
                            true,
                            PhoneIncidentReportFragment.TAG);

                }
                // else selected item is picture file
                else {

                    PhoneIncidentReportFragmentViewPhoto viewPhoto = new PhoneIncidentReportFragmentViewPhoto();
                    viewPhoto.setPicFile((String)adapter.getItem(position));
                    activity.openFragment(
                            viewPhoto,
                            R.id.mainContent,
                            PhoneIncidentReportFragmentViewPhoto.TAG,
                            true,
                            PhoneIncidentReportFragment.TAG);
                }

            }
        });
        gvPhotoCollection.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // if picture was selected, not 'add picture'
                if (position > 0) {
                    adapter.toggleState(position);
                    renderButtonPanel();
                }

                // return true to consume event
                return true;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // render title
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_incident_report)));

        // if incident report to work on is null
        if (this.incidentReport == null) {
            this.incidentReport = new IncidentReportModel();
            this.incidentReport.driver_id = appData.getUserData().driver_id;
            saveIncidentReportData();
            SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
            this.incidentReport = db.getCachedIncidentReport(appData.getUserData().driver_id);
        }

        // update cached data
        updateCachedData();

        // render data
        renderIncidentReportData();
        renderPhotos();
        renderButtonPanel();

        // finish a send that completed while the fragment was paused
        if (reportSentWhilePaused) {
            reportSentWhilePaused = false;
            hideProgress();
            deleteCachedReportData();
        }
    }

    @Override
    public void onStop() {
        // save data
        if (!reportSentWhilePaused) {
            saveIncidentReportData();
        }

        // super
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.incident_report_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // if delete item
        if (item.getItemId() == R.id.ab_menu_incident_report_delete) {
            // log
            Log.d(TAG, "Selected Delete");

            // delete
            deleteCachedReportData();

            // return
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the derived fields of the report: the UTC timestamp, the address of the first
     * picked-up but undelivered package, and, asynchronously, the current location text.
     */
    private void updateCachedData() {
        // update incidentReport timestamp
        this.incidentReport.driver_id = appData.getUserData().driver_id;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.incidentReport.timestamp = dateFormat.format(new Date());

        // get packages picked up but not yet delivered
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        // Looks up the numeric ids of the picked-up and delivered log types; if either type is
        // missing from the table, parseLong(null) throws NumberFormatException.
        Long log_pick_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
        Long[] pickup_logs = {log_pick_up};
        Long[] not_in_logs = {log_delivered};
        // Asks for the driver's packages that have a picked-up log and no delivered log; only the
        // first package returned is used for the address.
        List<PackageDataModel> packages = db.getPackages(appData.getUserData().driver_id, pickup_logs, not_in_logs, 1);
        // The default string is stored when no package matches, and is passed to the formatter as
        // its fallback.
        String formattedAddress = this.getString(R.string.default_string);
        this.incidentReport.sprint_address = formattedAddress;
        if (packages.size() > 0) {
            this.incidentReport.sprint_address = AddressDataUtil.getFormattedAddress(packages.get(0), formattedAddress);
        }

        // resolve the current location and show it as text
        GeocodeSync geocodeSync = new GeocodeSync(getActivity()) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (tvLocationValue != null) {
                    tvLocationValue.setText(getString(R.string.label_incident_report_getting_current_location));
                }
            }

            @Override
            protected void onPostExecute(String s) {
                if (incidentReport != null) {
                    incidentReport.location = s;
                }

                if(tvLocationValue != null) {
                    tvLocationValue.setText(s);
                }
            }
        };

        Location currentLocation = appData.getCurrentLocation();
        Location[] paramsGeocodeSync = {currentLocation};
        geocodeSync.execute(paramsGeocodeSync);
    }

    private void renderIncidentReportData() {
        // if fragment isn't added, then return
        if (!isAdded()) {
            return;
        }

        // if we're not on main, then jump to main
        getActivity().runOnUiThread(renderIncidentReportDataRunnable);
    }

    private void renderButtonPanel() {
        // if fragment isn't added, then return
        if (!isAdded()) {
            return;
        }

        // if we're not on main, then jump to main
        getActivity().runOnUiThread(this.renderButtonPanelRunnable);
    }

    private void deleteCachedReportData() {
        // if fragment isn't added, then return
        if (!isAdded()) {
            return;
        }

        // if we're not on main, then jump to main
        getActivity().runOnUiThread(this.deleteCachedReportDataRunnable);
    }

    /**
     * Treats the views as the source of truth, so it needs onCreateView to have run. A null
     * incident_report_id means the row was never stored and gets inserted; otherwise the existing
     * row is updated.
     */
    private void saveIncidentReportData() {
        // get entered data
        String descriptionText = etDescription.getText().toString();
        // get cached data
        this.incidentReport.sprint_address = tvSprintValue.getText().toString();
        // Any lookup still pending is not waited for: this stores whatever the location view shows
        // at this moment, which may be the placeholder text.
        this.incidentReport.location = tvLocationValue.getText().toString();
        this.incidentReport.description = descriptionText;

        // if incident report is new - insert
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
        if (this.incidentReport.incident_report_id == null) {
            db.saveIncidentReport(this.incidentReport);
        }
        // else o/w incident report is cached, so update it
        else {
            db.updateIncidentReport(this.incidentReport);
        }
    }

    private void renderPhotos() {
        // if fragment isn't added, then return
        if (!isAdded()) {
            return;
        }

        // if we're not on main, then jump to main
        getActivity().runOnUiThread(this.renderPhotosRunnable);
    }

    private Runnable renderIncidentReportDataRunnable = new Runnable() {

        @Override
        public void run() {
            // render data
            tvSprintValue.setText(incidentReport.sprint_address);
            // The timestamp is stored in UTC and shown in the device zone. For example, 14:05:00
            // UTC on a device at UTC+2 renders as "4:05 PM".
            long dateMillis = DateUtils.dateStringToMillis(
                    TimeZone.getTimeZone("UTC"),
                    incidentReport.timestamp,
                    "yyyy-MM-dd HH:mm:ss");
            tvTimeValue.setText(
                    DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "h:mm aaa"));
            etDescription.setText(incidentReport.description);

        }
    };

    /**
     * Send and Delete share one slot. INVISIBLE rather than GONE keeps the hidden button's space,
     * so the panel layout does not shift when they swap.
     */
    private Runnable renderButtonPanelRunnable = new Runnable() {

        @Override
        public void run() {
            // if has selected, render delete button
            if (adapter.hasSelected()) {
                btnSend.setVisibility(View.INVISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
            }
            // else render send button
            else {
                btnSend.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Rebuilds the grid's path list from the image rows of the current report, so the grid always
     * mirrors the database rather than in-memory state.
     */
    private Runnable renderPhotosRunnable = new Runnable() {
        @Override
        public void run() {
            // get photos of cached incident report
            List<String> picFiles = new ArrayList<String>();
            SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
            List<IncidentReportImageModel> imageModels = db.getIncidentReportImages(incidentReport);
            for (IncidentReportImageModel imageModel : imageModels) {
                picFiles.add(imageModel.image_path);
            }
            adapter.setPicFiles(picFiles);
        }
    };

    private Runnable deleteCachedReportDataRunnable = new Runnable() {
        @Override
        public void run() {

            // get references to libs
            SprintDriveDb db = SprintDriveDb.getInstance(getActivity());

            // if cached report has been saved to db, proceed to delete
            // we use incidentReport_id as an indicator
            if(incidentReport != null && incidentReport.incident_report_id != null) {

                // retrieve images
                List<String> picFiles = adapter.getPicFiles();

                // delete images from db
                db.deleteIncidentReportImages(picFiles);

                // delete incident report
                db.deleteIncidentReport(incidentReport);
            }

            // clear the description
            etDescription.setText("");

            // create new model
            incidentReport = new IncidentReportModel();
            incidentReport.driver_id = appData.getUserData().driver_id;

            // save model
            saveIncidentReportData();
            // Re-read for the same reason as in onResume, so the fresh model has its database id
            // before later updates.
            incidentReport = db.getCachedIncidentReport(appData.getUserData().driver_id);

            // update data
            updateCachedData();

            // render incident report data
            renderIncidentReportData();
            renderPhotos();
            renderButtonPanel();
        }
    };

    /**
     * Called by the photo fragment after it stores an image for this report.
     */
    @Override
    public void onSavedPhoto() {
        // render photos
        renderPhotos();
    }

    private void sendReport() {
        // get entered text for description
        String descriptionText = etDescription.getText().toString();

        // if there exists some entered text
        if (descriptionText.length() > 0) {
            // update model
            this.showProgress(getString(R.string.label_loader_sending_incident_report));
            // Only the description is copied from the screen here; the other fields go out as they
            // currently stand in the model.
            this.incidentReport.description = descriptionText;

            // send
            CreateIncidentReportSyncManager irSyncManager = new CreateIncidentReportSyncManager(
                    getActivity() ,
                    this.incidentReport,
                    createIncidentReportSyncManagerCb);
            irSyncManager.start();
        } else {
            showToast(getString(R.string.error_message_nothing_to_send));
        }
    }

    private ICreateIncidentReportSyncManagerCallback createIncidentReportSyncManagerCb = new ICreateIncidentReportSyncManagerCallback() {

        @Override
        public void showMessage(String message) {
            // NO-OP
        }

        @Override
        public void onCreateIncidentReportOk() {
            // if fragment is paused, drop the sent report from the cache and finish on resume
            if(isPaused) {
                reportSentWhilePaused = true;
                SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
                db.deleteIncidentReportImages(adapter.getPicFiles());
                db.deleteIncidentReport(incidentReport);
                return;
            }

            // progress should be hidden
            hideProgress();

            // delete cached report
            deleteCachedReportData();
        }

        @Override
        public void onCreateIncidentReportFailed(String error_message) {
            // if fragment is paused then do not continue
            if(isPaused) {
                return;
            }

            hideProgress();
            showError(error_message);
        }
    };

}
