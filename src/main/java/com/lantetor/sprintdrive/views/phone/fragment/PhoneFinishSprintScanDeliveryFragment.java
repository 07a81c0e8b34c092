/*
 * Lists the delivery packages of a finish-sprint group and uses the camera to scan their barcodes,
 * marking each matching package as scanned. onResume builds the barcode detector and camera
 * source, and onStop tears them down; the camera itself starts only once the preview surface
 * exists. Each detection is throttled through disableScan, then matched on the UI thread by
 * checkTrackingId, which flags the package, beeps, refreshes the list and relabels the button.
 * When every package is flagged, a delayed transition runs onPressDone, which opens the add-ons
 * screen or the delivery notes, or goes back. setGroup is expected before onCreate, because the
 * adapter takes group.packs there.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemAnalysisModel;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.utils.FinishSprintUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneFinishSprintScanDeliveryFragmentAdapter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneFinishSprintScanDeliveryFragment extends BaseFragment {

    public static final String TAG = PhoneFinishSprintScanDeliveryFragment.class.getSimpleName();

    /**
     * Shared singleton that supplies the fonts and holds the finishing-sprint flag, which is set
     * while this screen is resumed.
     */
    private AppData appData;

    private ListView listView;
    private Button btnDone;
    private TextView tvScanLabel;
    private SurfaceView svCameraView;

    /**
     * Set by surfaceCreated and cleared in deinitCameraModules, so after a stop the camera waits
     * for the surface callback again.
     */
    private boolean isSurfaceCreated;
    /**
     * True from a detection until enableScanRunnable runs about 1500 ms later; frames that arrive
     * in between are dropped.
     */
    private boolean disableScan;

    /**
     * Screen size in pixels, passed to the camera as the requested preview size.
     */
    private int width;
    private int height;

    private MediaPlayer successMp;
    private MediaPlayer errorMp;
    /**
     * Blocks any new beep from the moment one starts until 3000 ms after a player reports
     * completion.
     */
    private boolean isPlaying;

    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;

    /**
     * Its packs are cast to FinishSprintDeliveryGroupItemModel wherever they are read, and their
     * is_scanned flags are changed in place, so the adapter shows the same objects.
     */
    private FinishSprintModel group;

    private PhoneFinishSprintScanDeliveryFragmentAdapter adapter;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * delayed runnables below are posted on it.
     */
    private Handler handler = new Handler();

    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        // Both players share one completion listener, so either sound re-arms playBeep after the
        // same 3000 ms delay.
        successMp = MediaPlayer.create(getActivity(), R.raw.beep);
        successMp.setOnCompletionListener(onCompletionListener);

        errorMp = MediaPlayer.create(getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);

        // Falls back to an empty list so the adapter can be built without a group.
        List<FinishSprintGroupItemModel> packs = new CopyOnWriteArrayList<>();
        if (group != null) {
            packs = group.packs;
        }
        adapter = new PhoneFinishSprintScanDeliveryFragmentAdapter(getActivity().getApplicationContext(), packs);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_finish_sprint_scan_delivery, null);
        tvScanLabel = (TextView) v.findViewById(R.id.tvScanLabel);
        tvScanLabel.setTypeface(appData.getFontData().regular);
        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Scrolls to the top on every view creation; a tap on a row offers to mark that package by
        // hand.
        listView.smoothScrollToPosition(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMarkDialog(position);
            }
        });
        btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setTypeface(appData.getFontData().bold);
        // Starts as NEXT; renderHints in onResume replaces it with DONE when nothing is scanned
        // and no scanned package has add-ons.
        btnDone.setText(R.string.button_all_caps_next);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressDone();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        appData.setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints_scan_delivery)));
        // Rebuilds the camera objects that onStop released, then refreshes the list and the button
        // label for the current scan state.
        initCameraModules();
        renderHints();
    }

    @Override
    public void onStop() {
        // Camera teardown comes first, so no detection reaches this fragment after it stops.
        deinitCameraModules();
        setActionBarDrawerToggleIndicatorEnabled(true);
        appData.setFinishingSprint(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The players are created in onCreate and released only here, so they stay alive across
        // stop and resume.
        successMp.release();
        errorMp.release();
        super.onDestroy();
    }

    /**
     * Builds the detector and camera lazily; deinitCameraModules nulls both, so each resume gets
     * fresh instances. The detector must exist before the camera source, which is built around it.
     */
    private void initCameraModules() {
        if (barcodeDetector == null) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS).build();
        }
        if (cameraSource == null) {
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height).setAutoFocusEnabled(true).build();
        }
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.addCallback(surfaceHolderCallback);
            }

        }
        if (barcodeDetector != null) {
            barcodeDetector.setProcessor(processor);
        }

        // The surface callback starts the camera once the surface is created; if it already
        // exists, start it here
        if (isSurfaceCreated) {
            startCamera();
        }
    }

    private void deinitCameraModules() {
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
            }
        }
        // Cleared so the next initCameraModules does not start the camera before the surface
        // callback confirms the surface.
        isSurfaceCreated = false;
        if (cameraSource != null) {
            // Stops the preview before releasing; the reference is then nulled so
            // initCameraModules builds a new source.
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null) {
            // Detaches the processor so no late detections reach the fragment, then releases the
            // detector.
            barcodeDetector.setProcessor(null);
            barcodeDetector.release();
            barcodeDetector = null;
        }
    }

    /**
     * Returns silently when the camera permission is missing, so the preview stays blank. Expects
     * cameraSource to have been built by initCameraModules. Start failures are logged and not
     * rethrown.
     */
    private void startCamera() {
        try {
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            cameraSource.start(svCameraView.getHolder());
        } catch (IOException ex) {
            Log.d(TAG, ex.getMessage());
        } catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceCreated = true;
            // Starts the camera once the surface exists, because start needs a ready holder.
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * Plays one sound at a time. Example: a match plays the success beep; if the sound lasts 1 s,
     * isPlaying clears about 4 s after it started. A scan inside that window still marks its
     * package, but without a sound.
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
        } else {
            if (!errorMp.isPlaying()) {
                errorMp.start();
            }
        }
    }

    private Runnable mediaToggle = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Re-enables playBeep 3000 ms after a sound ends, not at once.
            handler.postDelayed(mediaToggle, 3000);
        }
    };

    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {

        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // Frames with no barcode return before the throttle, so they never block the next real
            // scan.
            if (barcodes.size() != 0) {
                if (disableScan) {
                    return;
                }
                // Throttles before handing off, so frames that arrive while the match is queued
                // are dropped; only the first barcode in the frame is used.
                delayScan();
                final String scannedCode = barcodes.valueAt(0).displayValue;
                // Hops to the UI thread, since checkTrackingId touches the list, toasts and
                // players.
                FragmentUtils.runOnUiThread(PhoneFinishSprintScanDeliveryFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        if (scannedCode.length() > 0) {
                            checkTrackingId(scannedCode);
                        } else {
                            // An empty decoded value counts as a failed scan and plays only the
                            // error sound.
                            playBeep(false);
                        }
                    }
                });
            }
        }
    };

    private Runnable renderHintsRunnable = new Runnable() {
        @Override
        public void run() {
            // Redraws the rows so newly set is_scanned flags show.
            adapter.notifyDataSetChanged();
            if (hasScanned() || hasAddons()) {
                btnDone.setText(R.string.button_all_caps_next);
            } else {
                btnDone.setText(R.string.button_all_caps_done);
            }
        }
    };

    private void renderHints() {
        // Skips the refresh when the fragment is detached or no group was given, since both are
        // needed below.
        if (!isAdded() || group == null) {
            return;
        }
        getActivity().runOnUiThread(renderHintsRunnable);
    }

    // Ignores further detections until enableScanRunnable runs
    private void delayScan() {
        Log.d(TAG, "delayScan true");
        disableScan = true;
        // delayScan runs on the detector's thread, so the 1500 ms re-enable is scheduled from the
        // UI thread.
        getActivity().runOnUiThread(delayedEnableScanRunnable);
    }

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
     * Builds "<tracking_identifier>-<package_id>" for each pack in list order and stops at the
     * first match. Example: tracking_identifier ABC1 and package_id 42 give ABC1-42; a scan of
     * ABC1-42 matches, and so does XABC1-42Y or just ABC1, so a short scan can match the first
     * pack that contains it. No match shows a toast and plays the error beep.
     */
    private void checkTrackingId(String scannedCode) {
        Log.d(TAG, "checkTrackingId=" + scannedCode);
        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) group.packs.get(i);
            String formattedTrackingId = String.format("%s-%s", deliveryPack.pack.tracking_identifier, Long.toString(deliveryPack.pack.package_id));

            // Match if either code contains the other
            int result = formattedTrackingId.indexOf(scannedCode);
            if (result < 0) {
                result = scannedCode.indexOf(formattedTrackingId);
            }
            Log.d(TAG, "formattedTrackingId=" + formattedTrackingId + ", scannedCode=" + scannedCode + ", result=" + result);
            if (result > -1) {
                // A repeat scan of a flagged package is reported with a toast and an error beep
                // and changes nothing.
                if (!deliveryPack.is_scanned) {
                    playBeep(true);
                    deliveryPack.is_scanned = true;
                    listView.smoothScrollToPosition(i);
                    renderHints();
                    // Checked after the flag is set, so the last package scanned triggers the
                    // automatic transition.
                    checkIfAllScanned();
                } else {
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
     * Looks only at scanned packages, and returns true as soon as one has a non-multi-stage
     * add-on.
     */
    private boolean hasAddons() {
        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) group.packs.get(i);
            Log.d(TAG, "hasAddons deliveryPack.is_scanned=" + deliveryPack.is_scanned);
            if (deliveryPack.is_scanned) {
                List<PackageAddonModel> addons = PackageDataUtil.getNonMultiStageAddon(getContext(), deliveryPack.pack);
                Log.d(TAG, "hasAddons addons size=" + addons.size());
                if (addons.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True once any package is flagged; an empty pack list gives false.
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

    private void showDeliveryNotes() {
        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                PhoneDeliveryNotesFragment phoneDeliveryNotesFragment = new PhoneDeliveryNotesFragment();
                // The notes screen receives the same group object, so the scan flags set here
                // carry over.
                phoneDeliveryNotesFragment.setGroup(group);
                ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(phoneDeliveryNotesFragment, R.id.mainContent, PhoneDeliveryNotesFragment.TAG);
            }
        });
    }

    /**
     * Routes the next step. If a scanned package has add-ons, the add-ons screen opens with only
     * required ones. Otherwise analyseDelivery decides: at least one scanned and noAddons opens
     * delivery notes; anything else, such as nothing scanned, goes back.
     */
    private void onPressDone() {
        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                if (hasAddons()) {
                    PhoneAddonsFragment phoneAddonsFragment = new PhoneAddonsFragment();
                    phoneAddonsFragment.setDeliveryGroup(group);
                    phoneAddonsFragment.setOnlyRequired(true);
                    ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(phoneAddonsFragment, R.id.mainContent, PhoneAddonsFragment.TAG);
                } else {
                    FinishSprintDeliveryGroupItemAnalysisModel deliveries = FinishSprintUtils.analyseDelivery(getContext(), group);
                    if (deliveries.scanned > 0 && deliveries.noAddons) {
                        showDeliveryNotes();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Shows a progress indicator for 1000 ms before continuing, so the last success beep and row
     * update are seen first.
     */
    private Runnable delayedTransitionRunnable = new Runnable() {
        @Override
        public void run() {
            showProgress("");
            handler.postDelayed(transitionRunnable, 1000);
        }
    };

    private void delayedTransition() {
        getActivity().runOnUiThread(delayedTransitionRunnable);
    }

    private Runnable transitionRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the progress indicator before onPressDone may replace this fragment.
            hideProgress();
            onPressDone();
        }
    };

    private void showMarkDialog(final int position) {
        if (!isAdded()) {
            return;
        }
        // Ignores positions outside the pack list, for example a tap on a header or footer row.
        if (position > -1 && position < group.packs.size()) {
            String message = String.format(getString(R.string.format_mark_package_scanned), Long.toString(group.packs.get(position).pack.package_id));
            if (!adapter.isScanned(position)) {
                DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_info), message,
                        getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener() {
                            @Override
                            public void onYesPress() {
                                // Runs the adapter's barcode for the row through the camera-scan
                                // path, so the beep, flag, refresh and all-scanned check match a
                                // real scan.
                                checkTrackingId(adapter.getBarcode(position));
                            }

                            @Override
                            public void onNoPress() {

                            }
                        });
            } else {
                showToast(getString(R.string.error_message_package_already_scanned));
            }
        }
    }

    /**
     * Scans every pack; one unflagged pack, as in two of three scanned, keeps allScanned false. An
     * empty list counts as all scanned.
     */
    private void checkIfAllScanned() {
        boolean allScanned = true;
        for (int i = 0; i < group.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) group.packs.get(i);
            if (!deliveryPack.is_scanned) {
                allScanned = false;
            }
        }

        if (allScanned) {
            delayedTransition();
        }
    }
}
