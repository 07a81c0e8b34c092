/*
 * Drives the barcode-scanning step of finishing a sprint on a tablet, checking each camera scan
 * against the packages of the current group. The Mobile Vision detector hands detections to the
 * processor, which pauses scanning briefly and sends the code either to the two-step pickup flow
 * (tracking id, then sprint tag) or to the one-step delivery flow. Matches update the shared
 * `group` items, play a beep, refresh the list through the adapter, which reads state back through
 * the controller methods, and send local broadcasts. When every delivery item is scanned, chained
 * runnables on `handler` show progress and then pick the next screen from an analysis of the
 * group.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemAnalysisModel;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.utils.FinishSprintUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletFinishSprintScanFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller.ITabletFinishSprintScanFragmentAdapterController;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletFinishSprintFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletGuidedUIFinishSprintFragmentBroadcast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TabletFinishSprintScanFragment extends BaseFragment implements ITabletFinishSprintScanFragmentAdapterController {
    public final static String TAG = TabletFinishSprintScanFragment.class.getSimpleName();

    private AppData appData;

    private TextView tvScanLabel;
    private ListView listView;
    private SurfaceView svCameraView;
    /**
     * Display size in pixels, read once in onCreate and passed to the camera as the requested
     * preview size.
     */
    private int width, height;
    /**
     * Set from outside through setGroup; until then isPickupGroup is false and getPackages returns
     * an empty list, and the scan handlers need it to be non-null. Its `action_type` decides
     * whether `packs` holds pickup or delivery items, and the handlers cast every item to that
     * type.
     */
    private FinishSprintModel group;
    /**
     * Tracks whether the preview surface currently exists, so initCameraModules only starts the
     * camera on a live surface and otherwise leaves that to surfaceCreated.
     */
    private boolean isSurfaceCreated;
    private TabletFinishSprintScanFragmentAdapter adapter;
    /**
     * Set while a scan is being handled and cleared about 1.5 s later, so repeated detections of
     * the same barcode are ignored.
     */
    private boolean disableScan;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    private MediaPlayer successMp;
    private MediaPlayer errorMp;
    /**
     * Gates playBeep: it stays true from the start of a sound until 3 s after that sound
     * completes, so further beeps in that window are dropped.
     */
    private boolean isPlaying = false;

    /**
     * Id of the pickup item whose tracking id was scanned and which now waits for its sprint tag,
     * kept as a string; null means the next pickup scan is read as a tracking id.
     */
    private String packageId;

    /**
     * Ties the camera to the preview surface: the camera starts only once a surface exists, and
     * losing the surface clears the flag.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceCreated = true;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            isSurfaceCreated = false;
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
            // Both players share this listener, so the beep lockout ends 3 s after either sound
            // finishes.
            handler.postDelayed(mediaToggle, 3000);
        }

    };

    /**
     * Called with each detector result; only the first barcode in a frame is used, and frames with
     * none are ignored.
     */
    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {

        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            if (barcodes.size() != 0) {
                if (disableScan) {
                    return;
                }

                // Scanning is switched off before the code is examined, so every processed scan,
                // valid or not, starts the 1.5 s pause.
                delayScan();

                String scannedCode = barcodes.valueAt(0).displayValue;
                    //make sure we have a decoded code
                    if (scannedCode.length() > 0) {
                        if (isPickupGroup()) {
                            checkPickupScannedCode(scannedCode);
                        } else {
                            checkDeliveryTrackingId(scannedCode);
                        }
                    }
                    else{
                        playBeep(false);
                    }

            }
        }
    };

    /**
     * Prompts for the sprint tag while a pickup item is waiting for one, and for a tracking id
     * otherwise. The adapter refresh lets rows redraw from getActivePackage and the scanned flags.
     */
    private Runnable renderHintsRunnable = new Runnable() {
        @Override
        public void run() {
            if(isPickupGroup() && packageId != null) {
                tvScanLabel.setText(R.string.label_express_pickup_scan_sprinttag);
                adapter.notifyDataSetChanged();
            }
            else{
                tvScanLabel.setText(R.string.label_express_pickup_scan_tracking_id);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Runs on the UI thread through delayScan and only schedules the real re-enable 1.5 s later on
     * `handler`.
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
     * Shows the progress indicator for 1 s before transitionRunnable hides it and runs
     * onPressDone.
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
            onPressDone();
        }
    };

    private Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so the handler posts to the main thread, where every delayed
        // runnable here runs.
        handler = new Handler();
        appData = AppData.getInstance();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        // Both players are created once per fragment and released in onDestroy.
        successMp = MediaPlayer.create(getActivity(), R.raw.beep);
        successMp.setOnCompletionListener(onCompletionListener);
        errorMp = MediaPlayer.create(getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);

        // The adapter gets this fragment as its controller and pulls rows and state from
        // getPackages, isPickupGroup and getActivePackage.
        adapter = new TabletFinishSprintScanFragmentAdapter(getContext(), this);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_finish_sprints_scan, null);

        tvScanLabel = (TextView) v.findViewById(R.id.tvScanLabel);
        tvScanLabel.setTypeface(appData.getFontData().regular);

        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(0);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera is set up again on every resume; it is torn down in onStop.
        initCameraModules();
        renderHints();
    }

    @Override
    public void onStop() {
        deinitCameraModules();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        successMp.release();
        errorMp.release();
        super.onDestroy();
    }

    /**
     * Before onCreate the adapter is still null, so only the field is set and the list picks up
     * the group once it is attached.
     */
    public void setGroup(FinishSprintModel group) {
        this.group = group;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing once the fragment is detached. If the analysis reports `noAddons`, the notes
     * screen is requested; otherwise, if any deliveries are `unfinished`, the addons screen is
     * requested; in any other case no broadcast is sent.
     */
    private void onPressDone() {
        if (!isAdded()) {
            return;
        }

        FinishSprintDeliveryGroupItemAnalysisModel deliveriesHas = FinishSprintUtils.analyseDelivery(getContext(), group);

        if (deliveriesHas.noAddons) {
            notifyShowNotes();
            return;
        }

        if (deliveriesHas.unfinished > 0) {
            notifyShowAddons();
            return;
        }
    }

    /**
     * True as soon as one scanned delivery item has at least one addon; the cast requires a
     * delivery group.
     */
    private boolean hasAddons() {
        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) group.packs.get(i);
            if (deliveryPack.is_scanned) {
                List<PackageAddonModel> addons = deliveryPack.pack.addons;
                if (addons.size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True if any delivery item has been scanned; false for an empty group.
     */
    private boolean hasScanned() {
        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) group.packs.get(i);
            if (deliveryPack.is_scanned) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the flag on the calling thread right away, and the re-enable chain is started through
     * the UI thread.
     */
    private void delayScan() {
        Log.d(TAG, "delayScan true");
        disableScan = true;
        getActivity().runOnUiThread(delayedEnableScanRunnable);
    }

    /**
     * Returns without a message if the camera permission is not granted. Start failures, either
     * IOException or RuntimeException, are only logged.
     */
    private void startCamera() {
        try {
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            cameraSource.start(svCameraView.getHolder());
        } catch (IOException ex) {
            Log.d(TAG, ex.getMessage());
        }
        catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Builds the detector and camera source only when they are null, which is always true after
     * deinitCameraModules, because the camera source is bound to the detector given at build time.
     */
    private void initCameraModules() {
        if (barcodeDetector == null) {
            barcodeDetector = new BarcodeDetector
                    .Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }

        if (cameraSource == null) {
            cameraSource = new CameraSource
                    .Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height)
                    .setAutoFocusEnabled(true)
                    .build();
        }

        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.addCallback(surfaceHolderCallback);
            }
        }

        // The processor is set again on every call because deinitCameraModules clears it.
        barcodeDetector.setProcessor(processor);

        // Covers resuming while the surface already exists, when surfaceCreated will not fire
        // again.
        if (isSurfaceCreated && svCameraView != null && svCameraView.getHolder().getSurface().isValid()) {
            startCamera();
        }
    }

    /**
     * Stops and releases the camera before the detector it feeds, then nulls both so the next
     * initCameraModules builds new ones.
     */
    private void deinitCameraModules() {
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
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

    private void renderHints() {
        if(!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderHintsRunnable);
    }

    private void notifyUpdate() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent(TabletFinishSprintFragmentBroadcast.SCAN_UPDATE.getValue());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyShowNotes() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent(TabletFinishSprintFragmentBroadcast.SHOW_DELIVERY_NOTES.getValue());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyShowAddons() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent(TabletFinishSprintFragmentBroadcast.SHOW_ADDONS.getValue());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Second pickup step: stores the scanned code as the sprint tag of the item whose `id` equals
     * `packageId`. `packageId` must be set, or parseLong throws.
     */
    private void handlePickupSprintTagScan(String scannedCode) {
        long package_id = Long.parseLong(packageId);

        Log.d(TAG, "handlePickupSprintTagScan=" + scannedCode + ", packageId=" + package_id);

        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel)group.packs.get(i);
            if(pickupPack.id == package_id) {
                playBeep(true);
                pickupPack.is_scanned = true;
                pickupPack.sprint_tag = new String(scannedCode);
                // Clearing the active id sends the next pickup scan back to the tracking-id step
                // and switches the hint back.
                packageId = null;
                renderHints();

                checkIfAllPickupScanned();
                notifyUpdate();
                return;
            }
        }

        playBeep(false);
        showToast(getString(R.string.error_message_unable_to_find_package));
    }

    /**
     * First pickup step: finds the pickup item whose tracking id matches and makes it the active
     * item. An item that is already scanned gives the error beep and a toast, but the list still
     * scrolls to it.
     */
    private void handlePickupTrackingScan(String scannedCode) {
        Log.d(TAG, "handlePickupTrackingScan=" + scannedCode);

        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel)group.packs.get(i);
            // The match uses "tracking_identifier-package_id" and accepts either string containing
            // the other. For example, with "AB12" and 345 the key is "AB12-345"; scans of
            // "AB12-345", "AB12" or "xAB12-345y" all match. The first match in list order wins.
            String formattedTrackingId = String.format("%s-%s", pickupPack.pack.tracking_identifier, Long.toString(pickupPack.pack.package_id));
            int result = formattedTrackingId.indexOf(scannedCode);
            if(result < 0) {
                result = scannedCode.indexOf(formattedTrackingId);
            }

            if (result > -1) {
                if(!pickupPack.is_scanned) {
                    packageId = Long.toString(pickupPack.id);
                    playBeep(true);
                    renderHints();

                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                    // With this setting on, the sprint tag step is completed at once using the
                    // fixed text "SKIP_RFID_TAG" as the tag.
                    if(appSettings.shouldSkipRfidTag()) {
                        handlePickupSprintTagScan("SKIP_RFID_TAG");
                    }
                }
                else{
                    playBeep(false);
                    showToast(getString(R.string.error_message_package_already_scanned));
                }
                listView.smoothScrollToPosition(i);
                return;
            }
        }

        playBeep(false);
        showToast(getString(R.string.error_message_unable_to_find_package));
    }

    /**
     * Whether a pickup item is waiting for its tag decides which of the two steps reads the scan.
     */
    private void checkPickupScannedCode(String scannedCode) {
        Log.d(TAG, "checkPickupScannedCode=" + scannedCode);

        if(packageId != null) {
            handlePickupSprintTagScan(scannedCode);
        }
        else{
            handlePickupTrackingScan(scannedCode);
        }
    }

    /**
     * Matches a delivery scan the same way as the pickup tracking step and marks the item scanned
     * in one step. A second scan of the same item, or a code that matches nothing, gets a toast
     * and the error beep.
     */
    private void checkDeliveryTrackingId(String scannedCode) {
        Log.d(TAG, "checkTrackingId=" + scannedCode);

        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel)group.packs.get(i);
            String formattedTrackingId = String.format("%s-%s", deliveryPack.pack.tracking_identifier, Long.toString(deliveryPack.pack.package_id));
            int result = formattedTrackingId.indexOf(scannedCode);
            if(result < 0) {
                result = scannedCode.indexOf(formattedTrackingId);
            }

            Log.d(TAG, "formattedTrackingId="+formattedTrackingId+", scannedCode="+scannedCode+", result="+result);

            if (result > -1) {
                if(!deliveryPack.is_scanned) {
                    playBeep(true);
                    deliveryPack.is_scanned = true;
                    listView.smoothScrollToPosition(i);

                    renderHints();

                    checkIfAllDeliveryScanned();
                    notifyUpdate();
                }
                else{
                    showToast(getString(R.string.error_message_package_already_scanned));
                    playBeep(false);
                }
                return;
            }
        }

        showToast(getString(R.string.error_message_unable_to_find_package));
        playBeep(false);
    }

    /**
     * An empty group counts as all scanned. When every item is scanned, the guided UI is told that
     * pickup is complete.
     */
    private void checkIfAllPickupScanned() {
        boolean allScanned=true;
        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel)group.packs.get(i);
            if(!pickupPack.is_scanned) {
                allScanned = false;
            }
        }

        if(allScanned) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            Intent intent = new Intent(TabletGuidedUIFinishSprintFragmentBroadcast.PICKUP_ALL_SCANNED.getValue());
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * When every delivery item is scanned, this starts the timed progress-then-transition chain
     * instead of broadcasting.
     */
    private void checkIfAllDeliveryScanned() {
        boolean allScanned=true;
        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel)group.packs.get(i);
            if(!deliveryPack.is_scanned) {
                allScanned = false;
            }
        }

        if(allScanned) {
            delayedTransition();
        }
    }

    private void delayedTransition() {
        getActivity().runOnUiThread(delayedTransitionRunnable);
    }

    /**
     * A request that comes while the lockout is active is dropped. For example, a success beep
     * followed within about 3 s of its end by an error scan plays no error sound.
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

    @Override
    public boolean isPickupGroup() {
        // Compares `action_type` to "pickup" without regard to case; a null `action_type` would
        // throw here.
        return group != null && group.action_type.equalsIgnoreCase("pickup");
    }

    @Override
    public List<FinishSprintGroupItemModel> getPackages() {
        if(group != null) {
            return group.packs;
        }

        // A new empty list is returned each time there is no group, so the adapter shows no rows.
        return new ArrayList<FinishSprintGroupItemModel>();
    }

    @Override
    public String getActivePackage() {
        return packageId;
    }

}
