/*
 * Shows and edits a driver's cached incident report on tablets and sends it to the server.
 * onCreate loads the driver's report row from the local database, and onResume creates one if none
 * exists. updateCachedData then stamps the report with the current UTC time, the address of the
 * first matching package and a geocoded location name, and onStop writes the screen contents back.
 * The report's photos are read from the database into a grid adapter; a long press toggles a
 * photo's selection, which swaps the Send button for Delete. Sending hands the report to a sync
 * manager whose callback clears the cached report on success, holding the result while the
 * fragment is paused.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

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
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.asynctasks.GeocodeSync;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletIncidentReportFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletIncidentPhotoFragmentCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the photo-fragment callback so the capture screen it opens can tell it to reload the
 * photo grid after a photo is saved.
 */
public class TabletIncidentReportFragment extends BaseFragment implements ITabletIncidentPhotoFragmentCallback {

    public static final String TAG = TabletIncidentReportFragment.class.getSimpleName();

    private TextView tvSprintValue;
    private TextView tvLocationValue;
    private TextView tvTimeValue;
    private EditText etDescription;
    private GridView gvPhotoCollection;

    private Button btnSend;
    private Button btnDelete;

    private IncidentReportModel incidentReport;

    private TabletIncidentReportFragmentAdapter adapter;

    /**
     * These three fields hold a sync reply that arrived while paused; pendingReportResult marks
     * that one is waiting, and pendingReportSucceeded chooses in onResume between clearing the
     * report and showing pendingReportError.
     */
    private boolean pendingReportResult;
    private boolean pendingReportSucceeded;
    private String pendingReportError;

    /**
     * Receives the outcome of the upload started in sendReport; both branches hide the progress
     * shown there before acting.
     */
    private ICreateIncidentReportSyncManagerCallback createIncidentReportSyncManagerCb = new ICreateIncidentReportSyncManagerCallback(){

        @Override
        public void onCreateIncidentReportOk() {
            // While paused, the reply is held and handled when the screen resumes.
            if(isPaused) {
                pendingReportResult = true;
                pendingReportSucceeded = true;
                return;
            }

            hideProgress();
            // On success the stored report and its images are removed and a fresh blank report
            // replaces it on screen.
            deleteCachedReportData();

        }

        @Override
        public void onCreateIncidentReportFailed(String error_message) {
            if(isPaused) {
                pendingReportResult = true;
                pendingReportSucceeded = false;
                pendingReportError = error_message;
                return;
            }

            hideProgress();
            showError(error_message);

        }

        @Override
        public void showMessage(String message) {

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts empty and is filled from the database by renderPhotos, first in
        // onResume.
        adapter = new TabletIncidentReportFragmentAdapter(getContext(), new ArrayList<String>());
        setHasOptionsMenu(true);

        SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
        // The lookup can give null when this driver has no cached report; onResume then creates
        // one.
        incidentReport = db.getCachedIncidentReport(AppData.getInstance().getUserData().driver_id);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_incident_report, null);

        btnSend = (Button) v.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendReport();
            }
        });

        btnDelete = (Button) v.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting asks for confirmation only when at least one photo is selected;
                // otherwise a toast explains there is nothing to delete.
                if(adapter.hasSelected()) {
                    String title = getString(R.string.dialog_title_warning);
                    String message = getString(R.string.dialog_message_delete_images);
                    String button1Label = getString(R.string.button_yes);
                    String button2Label = getString(R.string.button_no);
                    DialogUtils.showConfirmationDialog(getActivity(), title,
                            message, button1Label, button2Label, new IConfirmDialogListener() {
                                @Override
                                public void onYesPress() {
                                    List<String> selectedPicFiles =
                                            new ArrayList<String>();
                                    // Collects the paths of every selected grid item for the
                                    // database delete.
                                    for (int i = 0; i < adapter.getCount(); i++) {
                                        if (adapter.isSelected(i)) {
                                            String picFile =
                                                    (String) adapter.getItem(i);
                                            Log.d(TAG, "picFile=" + picFile);
                                            // Items equal (ignoring case) to this constant string
                                            // are left out, so only image paths reach
                                            // deleteIncidentReportImages.
                                            if (!picFile.equalsIgnoreCase("com.lantetor.sprintdrive.views.phone.fragment.adapters.new_photo")) {
                                                selectedPicFiles.add(picFile);
                                            }
                                        }
                                    }

                                    SprintDriveDb db =
                                            SprintDriveDb.getInstance(getActivity());
                                    db.deleteIncidentReportImages(selectedPicFiles);

                                    // The grid is reloaded from the database so removed images
                                    // drop out, then the buttons are chosen again for the new
                                    // selection.
                                    renderPhotos();
                                    renderButtonPanel();
                                }

                                @Override
                                public void onNoPress() {

                                }
                            });
                } else {
                    showToast(getString(R.string.error_message_nothing_to_delete));
                }
            }
        });

        TextView tvTimeLabel = (TextView) v.findViewById(R.id.tvTimeLabel);
        tvTimeValue = (TextView) v.findViewById(R.id.tvTimeValue);

        TextView tvSprintLabel = (TextView) v.findViewById(R.id.tvSprintLabel);
        tvSprintValue = (TextView) v.findViewById(R.id.tvSprintValue);

        TextView tvLocationLabel = (TextView) v.findViewById(R.id.tvLocationLabel);
        tvLocationValue = (TextView) v.findViewById(R.id.tvLocationValue);

        etDescription = (EditText) v.findViewById(R.id.etDescription);

        FontUtils.setTypeFaceForViews(
                new TextView[]{tvTimeLabel, tvTimeValue, tvSprintLabel,
                tvSprintValue, tvLocationLabel, tvLocationValue, etDescription},
                new TextView[]{btnSend, btnDelete},
                new TextView[]{});

        // photos
        gvPhotoCollection = (GridView) v.findViewById(R.id.gvPhotoCollection);
        gvPhotoCollection.setAdapter(adapter);
        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ((BaseSprintDriveActivity) getActivity()).hideKeyboard();

                // Position 0 opens the capture screen with this report and this fragment as
                // callback; any other position opens the viewer for that item's file path.
                if(position == 0) {
                    TabletIncidentPhotoFragment fragment = new TabletIncidentPhotoFragment();
                    fragment.setIncidentReport(incidentReport);
                    fragment.setCallback(TabletIncidentReportFragment.this);
                    ((BaseSprintDriveActivity) getActivity()).openFragment(
                            fragment, R.id.mainContent, TabletIncidentPhotoFragment.TAG, true, TAG);
                } else {
                    TabletIncidentReportViewPhotoFragment fragment = new TabletIncidentReportViewPhotoFragment();
                    fragment.setPicFile((String)adapter.getItem(position));
                    ((BaseSprintDriveActivity) getActivity()).openFragment(
                            fragment, R.id.mainContent, TabletIncidentReportViewPhotoFragment.TAG, true, TAG);
                }

            }
        });

        gvPhotoCollection.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 cannot be selected; returning true consumes the long press so it does
                // not also count as a click.
                if(position > 0) {
                    adapter.toggleState(position);
                    renderButtonPanel();
                }

                return true;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_incident_report)));

        // With no cached report, a blank one for this driver is saved and then read back, so the
        // model in use is the stored row and later saves take the update path instead of inserting
        // again.
        if(incidentReport == null) {
            AppData appData = AppData.getInstance();
            incidentReport = new IncidentReportModel();
            incidentReport.driver_id = appData.getUserData().driver_id;
            saveIncidentReportData();

            SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
            incidentReport = db.getCachedIncidentReport(appData.getUserData().driver_id);

        }

        // updateCachedData must run before rendering, because rendering reads the timestamp and
        // address it sets.
        updateCachedData();
        renderIncidentReportData();
        renderPhotos();
        renderButtonPanel();

        // A reply held while paused is replayed here, after the views are rebuilt, so clearing or
        // the error message acts on the live screen.
        if(pendingReportResult) {
            pendingReportResult = false;
            hideProgress();
            if(pendingReportSucceeded) {
                deleteCachedReportData();
            } else {
                showError(pendingReportError);
            }
        }
    }

    @Override
    public void onStop() {
        // Saving on stop keeps the typed description and shown values in the database when the
        // user leaves the screen.
        saveIncidentReportData();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.incident_report_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the delete action is handled here; it discards the whole cached report, including
        // its images.
        if(item.getItemId() != R.id.ab_menu_incident_report_delete)
            return super.onOptionsItemSelected(item);

        Log.d(TAG, "Selected Delete");
        deleteCachedReportData();

        return true;
    }

    /**
     * Refreshes the derived fields of the report: driver id, current timestamp and address; the
     * location name arrives later from a background geocode.
     */
    private void updateCachedData() {

        // refresh driver_id
        AppData appData = AppData.getInstance();
        incidentReport.driver_id = appData.getUserData().driver_id;

        // set timestamp to current time
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Stored as UTC text in "yyyy-MM-dd HH:mm:ss"; renderIncidentReportData parses it back as
        // UTC, so 14:30:00 stored shows as "9:30 AM" on a device at UTC-5.
        incidentReport.timestamp = dateFormat.format(new Date());

        // refresh sprint_address
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity());

        // The database ids of the picked-up and delivered log types are looked up by name and
        // passed to the package query; only the first package returned is used.
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        Long log_pick_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
        List<PackageDataModel> packages = db
                .getPackages(
                        appData.getUserData().driver_id,
                        new Long[]{log_pick_up}, new Long[]{log_delivered},
                        1);

        // The default string is both the address when no package matches and the fallback handed
        // to the address formatter.
        String formattedAddress = getString(R.string.default_string);
        incidentReport.sprint_address = formattedAddress;
        if(packages.size() > 0) {
            incidentReport.sprint_address = AddressDataUtil.getFormattedAddress(packages.get(0), formattedAddress);
        }

        // resolve location name
        GeocodeSync geocodeSync = new GeocodeSync(getActivity()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if(tvLocationValue != null) {
                    tvLocationValue.setText(getString(R.string.label_incident_report_getting_current_location));
                }
            }

            @Override
            protected void onPostExecute(String s) {
                if(tvLocationValue != null) {
                    tvLocationValue.setText(s);
                }
            }
        };
        // The current location from AppData is the task's single input.
        Location[] params = new Location[1];
        params[0] = appData.getCurrentLocation();
        geocodeSync.execute(params);
    }

    private void renderIncidentReportData() {

        // sprint address
        tvSprintValue.setText(incidentReport.sprint_address);

        // time
        long dateMillis = DateUtils.dateStringToMillis(TimeZone.getTimeZone("UTC"), incidentReport.timestamp, "yyyy-MM-dd HH:mm:ss");
        tvTimeValue.setText(DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "h:mm aaa"));

        // description
        etDescription.setText(incidentReport.description);
    }

    /**
     * Send and Delete occupy the same place, so exactly one is visible: Delete while any photo is
     * selected, Send otherwise.
     */
    private void renderButtonPanel() {

        if (adapter.hasSelected()) {
            btnSend.setVisibility(View.INVISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnSend.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
        }
    }

    private void deleteCachedReportData() {

        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity());

        // Stored rows are removed only for a report that has a database id, with its images taken
        // from the adapter's current file list.
        if(incidentReport != null && incidentReport.incident_report_id != null) {
            List<String> picFiles = adapter.getPicFiles();
            db.deleteIncidentReportImages(picFiles);
            db.deleteIncidentReport(incidentReport);
        }

        // The description is cleared before saving, so saveIncidentReportData does not copy the
        // old text into the new report.
        etDescription.setText("");
        incidentReport = new IncidentReportModel();
        incidentReport.driver_id = appData.getUserData().driver_id;
        saveIncidentReportData();

        // The new blank report is read back and the screen is refreshed in the same order as in
        // onResume.
        incidentReport = db.getCachedIncidentReport(appData.getUserData().driver_id);

        updateCachedData();
        renderIncidentReportData();
        renderPhotos();
        renderButtonPanel();

    }

    /**
     * Copies the shown address, location and description into the model, then inserts it when it
     * has no id and updates it otherwise.
     */
    private void saveIncidentReportData() {

        String descriptionText = etDescription.getText().toString();

        incidentReport.sprint_address = tvSprintValue.getText().toString();
        incidentReport.location = tvLocationValue.getText().toString();
        incidentReport.description = descriptionText;

        SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
        if(incidentReport.incident_report_id == null) {
            db.saveIncidentReport(incidentReport);
        } else {
            db.updateIncidentReport(incidentReport);
        }
    }

    /**
     * Rebuilds the grid from the image rows stored for the current report, using each row's file
     * path.
     */
    private void renderPhotos() {
        List<String> picFiles = new ArrayList<String>();

        SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
        List<IncidentReportImageModel> imageModels = db.getIncidentReportImages(incidentReport);

        for(IncidentReportImageModel imageModel : imageModels) {
            picFiles.add(imageModel.image_path);
        }

        adapter.setPicFiles(picFiles);
    }

    @Override
    public void onSavedPhoto() {
        renderPhotos();
    }

    private void sendReport() {
        String descriptionText = etDescription.getText().toString();

        // An empty description blocks sending with a toast; any non-empty text, even a single
        // space, is accepted.
        if(descriptionText.length() > 0) {
            showProgress(getString(R.string.label_loader_sending_incident_report));

            // The description and location are refreshed from the screen; the other fields are
            // sent as last updated.
            incidentReport.description = descriptionText;
            incidentReport.location = tvLocationValue.getText().toString();
            CreateIncidentReportSyncManager irSyncManager = new CreateIncidentReportSyncManager(
                    getActivity(), incidentReport, createIncidentReportSyncManagerCb
            );
            irSyncManager.start();

        } else {
            showToast(getString(R.string.error_message_nothing_to_send));
        }
    }
}
