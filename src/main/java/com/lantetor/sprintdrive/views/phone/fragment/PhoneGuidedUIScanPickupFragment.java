/*
 * Drives the guided pickup scan screen: a camera barcode detector feeds each detected code into a
 * two-step flow, where a tracking code first selects a pickup package and the next code is stored
 * as that package's sprint tag. The field packageId records which step is active, and renderHints,
 * the list adapter and the detection processor all read it. When every package in the pickup group
 * has a tag, or the driver presses the button, saveLogs writes picked-up logs and any completed
 * delivery logs to the local database, starts a background sync and leaves the screen.
 * setPickupGroup must be called before onCreate; setDeliveryGroup and setCallback are optional.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneFinishSprintScanPickupFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneFinishSprintScanPickupFragmentAdapterController;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as the adapter's controller, so list rows can ask through getActivePackage which package is
 * waiting for its tag.
 */
public class PhoneGuidedUIScanPickupFragment extends BaseFragment implements IPhoneFinishSprintScanPickupFragmentAdapterController {
    public static final String TAG = PhoneGuidedUIScanPickupFragment.class.getSimpleName();

    private AppData appData;

    private IPhoneFinishSprintFragmentCallback callback;

    /**
     * Display size in pixels, read in onCreate and passed to the camera as the requested preview
     * size.
     */
    private int width, height;

    private BarcodeDetector barcodeDetector;

    private CameraSource cameraSource;

    private SurfaceView svCameraView;

    /**
     * Set by surfaceCreated and cleared by deinitCameraModules; the camera is only started once
     * this is true.
     */
    private boolean isSurfaceCreated;

    private MediaPlayer successMp, errorMp;

    private Button btnDone;

    private TextView tvScanLabel;

    /**
     * Gate for playBeep: it stays true from the start of a sound until three seconds after the
     * sound completes, so a burst of detections produces a single sound.
     */
    private boolean isPlaying;

    private PhoneFinishSprintScanPickupFragmentAdapter adapter;

    private ListView listView;

    /**
     * Id of the pickup item, as a string, whose tracking code was matched and which now waits for
     * its sprint tag; null means the next scan is treated as a tracking code.
     */
    private String packageId;

    /**
     * True while a detection is being handled and for about 1.5 seconds after, so repeated frames
     * of the same barcode from the detector are ignored.
     */
    private boolean disableScan;

    private FinishSprintModel pickupGroup;

    private FinishSprintModel deliveryGroup;

    /**
     * Items already written to the database by this fragment, compared by object identity rather
     * than equals, so a second saveLogs call, such as the button after the automatic transition,
     * does not log the same item twice.
     */
    private Set<FinishSprintGroupItemModel> savedItems = Collections.newSetFromMap(new IdentityHashMap<FinishSprintGroupItemModel, Boolean>());

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // obtain instance of app data store class
        appData = AppData.getInstance();

        // find out what the max width and max height is
        // for our camera previews
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        Log.d(TAG, "width=" + width + ", height=" + height);

        // instantiate media players
        successMp = MediaPlayer.create(getActivity(), R.raw.beep);
        // Both players share one listener, which starts the three second delay that clears
        // isPlaying.
        successMp.setOnCompletionListener(onCompletionListener);

        errorMp = MediaPlayer.create(getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);

        // The adapter is built from pickupGroup.packs, so setPickupGroup must have been called
        // before the fragment is created; the adapter reads the active package back through this
        // controller.
        adapter = new PhoneFinishSprintScanPickupFragmentAdapter(getActivity().getApplicationContext(), pickupGroup.packs, this);
        packageId = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_phone_guided_ui_pickup_scan, null);

        TextView tvContactName = (TextView) v.findViewById(R.id.tvContactName);
        TextView tvContactAddress = (TextView) v.findViewById(R.id.tvContactAddress);
        TextView tvContactNumber = (TextView) v.findViewById(R.id.tvContactNumber);

        tvScanLabel = (TextView) v.findViewById(R.id.tvScanLabel);
        tvScanLabel.setTypeface(appData.getFontData().regular);

        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(0);

        btnDone = (Button) v.findViewById(R.id.btnDone);
        // Starts as exit; checkIfAllScanned later switches it to next or done as tags are scanned.
        btnDone.setText(getString(R.string.button_all_caps_exit));

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the button saves whatever has been scanned so far, even if no package
                // has a tag yet.
                saveLogs();
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[]{
                        tvContactName,
                        tvContactAddress,
                        tvContactNumber
                },
                new TextView[]{
                        btnDone
                },
                new TextView[]{ }
        );

        if (pickupGroup != null) {
            if (pickupGroup.packs != null) {
                tvContactName.setText(pickupGroup.full_name);

                String placeholder = getString(R.string.default_string);
                // The address comes from the first pack only, so packs must not be empty when it
                // is non-null.
                String address = AddressDataUtil.getFormattedAddress(pickupGroup.packs.get(0).pack, placeholder);

                tvContactAddress.setText(address);
                tvContactNumber.setText(pickupGroup.contact_number);
            }
        }

        v.findViewById(R.id.llCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneGuidedUIScanPickupFragment.this.onPressCall();
            }
        });

        v.findViewById(R.id.llPrint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneGuidedUIScanPickupFragment.this.onPressPrint();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Raised while this screen is visible and lowered again in onStop.
        appData.setFinishingSprint(true);

        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_pickup)));

        // Rebuilt on every resume, because surfaceDestroyed releases the detector and camera and
        // sets both to null.
        initCameraModules();

        renderHints();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");

        setActionBarDrawerToggleIndicatorEnabled(true);

        appData.setFinishingSprint(false);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops a pending save so saveLogs cannot run after the fragment is destroyed; the players
        // released here were created in onCreate.
        handler.removeCallbacks(transitionRunnable);
        successMp.release();
        errorMp.release();
        super.onDestroy();
    }

    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    public void setDeliveryGroup(FinishSprintModel deliveryGroup) {
        this.deliveryGroup =  deliveryGroup;
    }

    public void setPickupGroup(FinishSprintModel group) {
        this.pickupGroup =  group;
    }

    /**
     * Creates the detector and camera only when they are absent, so resumes reuse existing ones;
     * the detector accepts every barcode format, and the preview is requested at the full display
     * size.
     */
    private void initCameraModules() {
        if (barcodeDetector == null) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }

        if (cameraSource == null) {
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height)
                    .setAutoFocusEnabled(true)
                    .build();
        }

        if (svCameraView != null) {
            SurfaceHolder sh =  svCameraView.getHolder();
            if (sh != null) {
                // Adding the callback on each resume is what lets surfaceChanged start the camera
                // later when the surface did not exist yet.
                sh.addCallback(surfaceHolderCallback);
            }
        }

        barcodeDetector.setProcessor(processor);

        // start right away if the surface already exists
        if (isSurfaceCreated) {
            startCamera();
        }
    }

    /**
     * Undoes initCameraModules when the preview surface is destroyed: it removes the surface
     * callback, stops and releases the camera, then releases the detector, leaving both null for
     * the next initCameraModules. barcodeDetector must be non-null when this runs.
     */
    private void deinitCameraModules() {
        if (svCameraView != null) {
            SurfaceHolder sh =  svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
                isSurfaceCreated = false;
            }
        }

        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        barcodeDetector.setProcessor(null);
        barcodeDetector.release();
        barcodeDetector = null;
    }

    private void startCamera() {
        Log.d(TAG, "startCamera");

        try {
            // Without the camera permission the preview silently stays off; nothing here requests
            // the permission.
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // A failure to open the camera is only logged, which leaves the screen without a
            // preview while its buttons still work.
            cameraSource.start(svCameraView.getHolder());
        }

        catch (IOException ex) {
            Log.d(TAG, ex.getMessage());
        }

        catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Plays the success or error sound unless a recent sound is still gating it; if the chosen
     * player is already playing, no new start is made, but the gate is closed anyway and reopens
     * three seconds after that player completes.
     */
    private void playBeep(boolean success) {
        if (isPlaying) {
            return;
        }

        isPlaying = true;

        if (success) {
            if (!successMp.isPlaying()) {
                successMp.start();
            }
        }

        else {
            if (!errorMp.isPlaying()) {
                errorMp.start();
            }
        }
    }

    /**
     * Runs on the UI thread: the label asks for a sprint tag while packageId is set and for a
     * tracking id otherwise, and the list is redrawn so rows can reflect the active package and
     * scanned state.
     */
    private Runnable renderHintsRunnable = new Runnable() {
        @Override
        public void run() {
            if (packageId != null) {
                tvScanLabel.setText(R.string.label_express_pickup_scan_sprinttag);
            }

            else {
                tvScanLabel.setText(R.string.label_express_pickup_scan_tracking_id);
            }

            adapter.notifyDataSetChanged();
        }
    };

    private void renderHints() {
        // check if fragment was already added
        // since call to renderHints can come from a background thread
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderHintsRunnable);
    }

    /**
     * Posted through runOnUiThread so the 1.5 second timer is scheduled from the UI thread rather
     * than from the detector's thread.
     */
    private Runnable delayedEnableScanRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(enableScanRunnable, 1500);
        }
    };

    private Runnable enableScanRunnable = new Runnable() {
        @Override
        public void run() {
            disableScan = false;

            Log.d(TAG, "delayScan false");
        }
    };

    /**
     * Called before each detection is handled; scanning resumes about 1.5 seconds later through
     * delayedEnableScanRunnable and then enableScanRunnable.
     */
    private void delayScan() {
        Log.d(TAG, "delayScan true");

        disableScan = true;

        getActivity().runOnUiThread(delayedEnableScanRunnable);
    }

    /**
     * Finds the first pickup pack whose formatted code and the scanned text contain one another,
     * in either direction. Example: tracking_identifier ABC and package_id 42 give ABC-42; a scan
     * of ABC-4 matches because ABC-42 contains it, and a scan of XABC-42Y matches because it
     * contains ABC-42.
     */
    private void handleTrackingScan(String scannedCode) {
        for (int i=0; i<pickupGroup.packs.size(); i++) {
            FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel) pickupGroup.packs.get(i);
            String formattedTrackingId = String.format("%s-%s",
                    pickupPack.pack.tracking_identifier, Long.toString(pickupPack.pack.package_id));

            int result = formattedTrackingId.indexOf(scannedCode);

            if (result < 0) {
                result = scannedCode.indexOf(formattedTrackingId);
            }

            if (result > -1) {
                // An unscanned match becomes the active package; an already scanned match only
                // gives an error, but the list still scrolls to it.
                if (!pickupPack.is_scanned) {
                    packageId = Long.toString(pickupPack.id);

                    playBeep(true);
                    renderHints();

                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                    // With this setting on, the tag step is completed at once, storing the literal
                    // SKIP_RFID_TAG as the package's tag.
                    if (appSettings.shouldSkipRfidTag()) {
                        handleSprintTagScan("SKIP_RFID_TAG");
                    }
                }

                else {
                    playBeep(false);
                    showToast(getString(R.string.error_message_package_already_scanned));
                }

                final int position = i;
                // post runs the scroll on the UI thread, which this method, called from the
                // detection processor, may not be on.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(position);
                    }
                });
                return;
            }
        }

        // Reached only when no pack matched the scanned text.
        playBeep(false);
        showToast(getString(R.string.error_message_unable_to_find_package));
    }

    /**
     * Completes the second step: the pack whose id equals packageId is marked scanned with the
     * scanned text as its sprint tag, packageId is cleared so the next scan is a tracking code
     * again, and completion is checked. packageId must be set, because Long.parseLong is applied
     * to it.
     */
    private void handleSprintTagScan(String scannedCode) {
        long package_id = Long.parseLong(packageId);

        for (int i=0; i<pickupGroup.packs.size(); i++) {
            FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel) pickupGroup.packs.get(i);

            if (pickupPack.id == package_id) {
                playBeep(true);

                pickupPack.is_scanned = true;
                pickupPack.sprint_tag = new String(scannedCode);

                packageId = null;

                renderHints();

                checkIfAllScanned();

                return;
            }

        }

        // If the active id is not in the list, the error is shown and packageId stays set, so the
        // next scan is still treated as a tag.
        playBeep(false);
        showToast(getString(R.string.error_message_unable_to_find_package));
    }

    @Override
    public String getActivePackage() {
        return this.packageId;
    }

    private Handler handler = new Handler();

    /**
     * Shows a progress indicator and saves one second later through transitionRunnable; onDestroy
     * cancels that pending step.
     */
    private Runnable delayedTransitionRunnable = new Runnable() {
        @Override
        public void run() {
            showProgress("");
            handler.postDelayed(transitionRunnable, 1000);
        }
    };

    private Runnable transitionRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            saveLogs();
        }
    };

    private void delayedTransition() {
        getActivity().runOnUiThread(delayedTransitionRunnable);
    }

    /**
     * A single shared instance is reused for every text change, so when two texts are set before
     * the UI thread runs it, the last one set is shown; this is how done replaces next in
     * checkIfAllScanned.
     */
    private class SetButtonTextRunnable implements Runnable {
        private String text;

        public void setText(String text)  {
            this.text = text;
        }

        @Override
        public void run() {
            btnDone.setText(this.text);
        }
    }

    private SetButtonTextRunnable setButtonTextRunnable = new SetButtonTextRunnable();

    private void setButtonText(String title) {
        if (!isAdded()) {
            return;
        }

        setButtonTextRunnable.setText(title);

        getActivity().runOnUiThread(setButtonTextRunnable);
    }

    /**
     * Counts scanned packs to pick the button text: none gives exit, some give next, and all give
     * done plus an automatic save. Example: with three packs and two tagged the button shows next;
     * tagging the third shows done and triggers delayedTransition.
     */
    private void checkIfAllScanned() {
        boolean allScanned = true;
        int scannedCount = 0;

        for (int i=0; i<pickupGroup.packs.size(); i++) {
            FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel) pickupGroup.packs.get(i);

            if (!pickupPack.is_scanned) {
                allScanned = false;
            }

            else {
                scannedCount++;
            }
        }

        if (scannedCount > 0) {
            setButtonText(getString(R.string.button_all_caps_next));
        }

        else {
            setButtonText(getString(R.string.button_all_caps_exit));
        }

        if (allScanned) {
            setButtonText(getString(R.string.button_all_caps_done));

            // save after a short delay
            delayedTransition();
        }
    }

    private void onPressCall() {
        String contact_number = pickupGroup.contact_number;

        // Opens the dialer with the number filled in rather than placing the call, and does
        // nothing when no number is set.
        if (contact_number != null && contact_number.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + contact_number));
            startActivity(intent);
        }
    }

    /**
     * Hands the whole pickup group to the label printing screen, which is opened in
     * R.id.mainContent.
     */
    private void onPressPrint() {
        PhonePrintLabelSelectionFragment fragment = new PhonePrintLabelSelectionFragment();
        fragment.setGroup(pickupGroup);

        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment,
                R.id.mainContent,
                PhonePrintLabelSelectionFragment.TAG, true, TAG);
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            isSurfaceCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged" + " width=" + width + ", height=" + height);
            if (isSurfaceCreated) {
                startCamera();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            // Releasing the camera and detector here means the next onResume has to rebuild them,
            // which initCameraModules does because both are now null.
            deinitCameraModules();
        }
    };

    private Runnable mediaToggle = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // isPlaying is cleared three seconds after a sound ends rather than when it ends,
            // which spaces out repeated beeps.
            handler.postDelayed(mediaToggle, 3000);
        }
    };

    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {

        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            // Only the first detected barcode is used, and detections arriving while disableScan
            // is set are dropped; packageId chooses the step, so a tag is expected right after a
            // matched tracking code.
            SparseArray<Barcode> barcodes = detections.getDetectedItems();

            if (barcodes.size() != 0) {
                if (disableScan) {
                    return;
                }

                delayScan();

                String scannedCode = barcodes.valueAt(0).displayValue;

                if (scannedCode.length() > 0) {
                    if (packageId != null) {
                        handleSprintTagScan(scannedCode);
                    }

                    else {
                        handleTrackingScan(scannedCode);
                    }
                }

                else {
                    // An empty decoded value gives the error sound without changing any state.
                    playBeep(false);
                }
            }
        }
    };

    /**
     * Writes one picked-up tracking log per pickup item that is scanned, has a sprint tag and has
     * not been saved by this fragment before. The log type id is looked up by name in the
     * database's type table, and the position falls back to 0,0 strings when no location is known.
     * Because savedItems.add is evaluated last, items without a tag are not marked saved and can
     * still be logged by a later call.
     */
    private void savePickups(List<FinishSprintGroupItemModel> items) {
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());

        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        Long log_picked_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));

        Long driver_id = this.appData.getUserData().driver_id;

        String latitude = "0", longitude = "0";

        if (this.appData.getCurrentLocation() != null) {
            latitude = Double.toString(appData.getCurrentLocation().getLatitude());
            longitude = Double.toString(appData.getCurrentLocation().getLongitude());
        }

        for (int i=0; i<items.size(); i++) {
            FinishSprintPickupGroupItemModel pickup = (FinishSprintPickupGroupItemModel) items.get(i);

            if (pickup.is_scanned && pickup.sprint_tag != null && savedItems.add(pickup)) {
                Log.d(TAG, "savePickups is_scanned=" + pickup.is_scanned + ", sprint_tag=" + pickup.sprint_tag);

                PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                trackingLog.package_id = pickup.pack.package_id;
                trackingLog.sprint_id = pickup.pack.sprint_id;
                trackingLog.package_tracking_log_type_id = log_picked_up;
                trackingLog.latitude = latitude;
                trackingLog.longitude = longitude;
                trackingLog.current_speed = 0L;
                trackingLog.rfid_tag_code = pickup.sprint_tag;

                db.saveTrackingLog(driver_id, trackingLog);
            }
        }
    }

    /**
     * Writes delivered logs for scanned delivery items whose addon requirements are met, and
     * returns how many scanned items still miss a required signature, photo or id scan. Example: a
     * package with one addon requiring a signature and an empty signature counts as unfinished and
     * is not logged. Unfinished items are not added to savedItems, so a later call can log them
     * once they are complete.
     */
    private int saveDeliveries(List<FinishSprintGroupItemModel> items) {
        int unfinished = 0;

        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());

        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));

        Long driver_id = this.appData.getUserData().driver_id;

        HashMap<Long, AddonModel> addonMap = db.getAddonMap(this.appData.getUserData().operating_location_id);

        for (int i=0; i<items.size(); i++) {
            FinishSprintDeliveryGroupItemModel delivery = (FinishSprintDeliveryGroupItemModel) items.get(i);

            if (delivery.is_scanned) {
                // check if a package needs signature, photo, or id scan
                // before proceeding with mobile sync
                boolean signature_ok = true;
                boolean photo_ok = true;
                boolean id_ok = true;

                PackageDataModel pack = delivery.pack;
                List<PackageAddonModel> packAddons = pack.addons;

                // Each flag turns false when any addon requires that item and true again when the
                // delivery holds the data, so the result does not depend on how many addons
                // require it.
                for (PackageAddonModel packAddon : packAddons) {
                    AddonModel addon = addonMap.get(packAddon.addon_id);

                    if (addon.signature_required > 0) {
                        signature_ok = false;

                        if (delivery.signature != null && delivery.signature.length() > 0) {
                            signature_ok = true;
                        }
                    }

                    if (addon.photo_required > 0) {
                        photo_ok = false;

                        if (delivery.photo != null && delivery.photo.length() > 0) {
                            photo_ok = true;
                        }
                    }

                    if (addon.id_required > 0) {
                        id_ok = false;

                        if (delivery.id_scanned) {
                            id_ok = true;
                        }
                    }
                }

                if (!signature_ok || !photo_ok || !id_ok) {
                    unfinished += 1;
                    continue;
                }

                else {
                    // Checked only after the requirements pass, so just complete deliveries are
                    // recorded as saved; an already saved item is skipped silently.
                    if (!savedItems.add(delivery)) {
                        continue;
                    }

                    // Location is read for each delivery, falling back to 0,0 strings when none is
                    // known.
                    String latitude = "0", longitude = "0";

                    if (this.appData.getCurrentLocation() != null) {
                        latitude = Double.toString(appData.getCurrentLocation().getLatitude());
                        longitude = Double.toString(appData.getCurrentLocation().getLongitude());
                    }

                    PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                    Long package_id = delivery.pack.package_id;
                    Long sprint_id = delivery.pack.sprint_id;
                    trackingLog.package_id = package_id;
                    trackingLog.sprint_id = sprint_id;
                    trackingLog.package_tracking_log_type_id = log_delivered;
                    trackingLog.latitude = latitude;
                    trackingLog.longitude = longitude;
                    trackingLog.current_speed = 0L;

                    if (delivery.notes != null) {
                        trackingLog.notes = delivery.notes;
                    }

                    db.saveTrackingLog(driver_id, trackingLog);

                    // Photo and signature attachments are stored separately after the log, each
                    // only when non-empty.
                    if (delivery.photo != null && delivery.photo.length() > 0) {
                        db.savePackagePhotoAttachment(package_id, delivery.photo);
                    }

                    if (delivery.signature != null && delivery.signature.length() > 0) {
                        db.savePackageSignatureAttachment(package_id, delivery.signature);
                    }
                }
            }
        }

        return unfinished;
    }

    /**
     * Saves pickups first and then deliveries, then starts the background service for a sync
     * before deciding whether to leave. When some deliveries are unfinished, a confirmation
     * decides whether to leave anyway; the logs written above stay saved whichever button is
     * pressed.
     */
    private void saveLogs() {
        if (pickupGroup != null) {
            savePickups(pickupGroup.packs);
        }

        int unfinished = 0;

        if (deliveryGroup != null) {
            // we only care about checking if deliveries are done
            // or signed etc
            unfinished = saveDeliveries(deliveryGroup.packs);
        }

        // start a background service to run immediately for a log sync
        Intent intent = new Intent(getActivity(), BgServicesStarter.class);
        getActivity().startService(intent);

        if (unfinished > 0) {
            // The message is chosen by count: one unfinished delivery uses the singular text, more
            // than one uses the plural.
            DialogUtils.showConfirmationDialog(getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(unfinished > 1? R.string.dialog_message_submit_unfinished_sprints : R.string.dialog_message_submit_unfinished_sprint),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            // Leaving goes through the activity's back press, then
                            // TrackingLogService is run with this fragment's tag, and the
                            // callback, if set, is told the data was saved.
                            getActivity().onBackPressed();
                            TrackingLogService.getInstance(getActivity()).execute(TAG);

                            if (callback != null) {
                                callback.onSavedData();
                            }
                        }

                        @Override
                        public void onNoPress() {

                        }
                    });
        }

        else {
            // Same exit path as the dialog's yes button.
            getActivity().onBackPressed();
            TrackingLogService.getInstance(getActivity()).execute(TAG);

            if (callback != null) {
                callback.onSavedData();
            }
        }
    }
}
