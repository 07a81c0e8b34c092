/*
 * Runs the barcode-scanning screen used to finish a stop: first in delivery mode, where each
 * scanned code marks a matching delivery pack, then optionally in pickup mode, where each pickup
 * needs a tracking-code scan followed by a second scan stored as its sprint tag. Camera frames
 * flow from the CameraSource into the BarcodeDetector, whose processor sends each first barcode to
 * the delivery or pickup handler according to scanMode. Scan results are written as is_scanned
 * flags on the group models shared with the list adapters and later screens, so the groups must be
 * set before onCreate builds the adapters. The Done button either moves on to addon screens or
 * notes, switches into pickup mode or goes back, and in pickup mode writes tracking logs to the
 * local database and starts the background services.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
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
import com.lantetor.sprintdrive.utils.FinishSprintUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneFinishSprintScanDeliveryFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneFinishSprintScanPickupFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneFinishSprintScanPickupFragmentAdapterController;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the pickup adapter's controller interface so that adapter, which receives this
 * fragment in onCreate, can ask which pickup is waiting for its sprint tag.
 */
public class PhoneGuidedUIScanDeliveryFragment extends BaseFragment implements IPhoneFinishSprintScanPickupFragmentAdapterController {
    public static final String TAG = PhoneGuidedUIScanDeliveryFragment.class.getSimpleName();

    /**
     * The two values accepted by scanMode; any other value takes the pickup branch everywhere,
     * because every check compares against SCAN_MODE_DELIVERY only.
     */
    public static final int SCAN_MODE_DELIVERY = 0;
    public static final int SCAN_MODE_PICKUP = 1;

    /**
     * Starts in delivery mode; showFinishPickup or setScanMode switches it, and it decides the
     * adapter, title, address panel, hints and what Done does.
     */
    private int scanMode = SCAN_MODE_DELIVERY;

    private AppData appData;

    private TextView tvContactName;
    private TextView tvContactAddress;
    private TextView tvContactNumber;
    private TextView tvScanLabel;

    private SurfaceView svCameraView;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * Screen size in pixels, read once in onCreate and passed as the requested camera preview
     * size.
     */
    private int width;
    private int height;
    private MediaPlayer successMp;
    private MediaPlayer errorMp;
    /**
     * Set by the surface callback and cleared on teardown; startCamera is only called while it is
     * true, because the camera needs a ready surface to draw into.
     */
    private boolean isSurfaceCreated;
    /**
     * Beep throttle shared by both sounds: set when a sound starts and cleared 3 seconds after it
     * completes, so no beep starts while this is true.
     */
    private boolean isPlaying;

    /**
     * Scan gate set by delayScan and cleared 1.5 seconds later, so the same barcode seen in
     * several consecutive frames is handled only once.
     */
    private boolean disableScan;
    private View llCall;
    private View llPrint;
    private Button btnDone;

    private ListView listView;
    private PhoneFinishSprintScanPickupFragmentAdapter pickupAdapter;
    private PhoneFinishSprintScanDeliveryFragmentAdapter deliveryAdapter;

    private FinishSprintModel pickupGroup;
    private FinishSprintModel deliveryGroup;
    private IPhoneFinishSprintFragmentCallback callback;

    // id of the pickup whose tracking id was scanned and which awaits its sprint tag
    private String packageId;

    /**
     * Makes saveDeliveries run at most once per fragment even if saveLogs is called again, for
     * example after the user answers No in the warning dialog and presses Exit again;
     * unfinishedDeliveries keeps that first count for later calls.
     */
    private boolean deliveriesSaved;
    private int unfinishedDeliveries;
    /**
     * Pickups already written as tracking logs; savePickups adds each one before writing, and
     * HashSet.add returning false skips any pickup already present.
     */
    private HashSet<FinishSprintGroupItemModel> savedPickups = new HashSet<>();

    /**
     * The camera starts on surfaceChanged, not surfaceCreated, and only after a creation has been
     * seen; destroying the surface releases the camera and detector, and the next onResume builds
     * new ones through initCameraModules.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            isSurfaceCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged width=" + width + ", height=" + height);

            if (isSurfaceCreated) {
                startCamera();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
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
            // Clears the beep throttle 3 seconds after either sound ends, so beeps are spaced by
            // the sound length plus 3 seconds at least.
            handler.postDelayed(mediaToggle, 3000);
        }
    };


    /**
     * Handles detections from the barcode detector; only the first barcode of a frame is used, and
     * frames with no barcodes are ignored without touching the scan gate.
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

                // The gate closes before the code is handled, so frames arriving while this scan
                // is processed, and for 1.5 seconds after, are dropped.
                delayScan();

                String scannedCode = barcodes.valueAt(0).displayValue;

                if (scannedCode.length() > 0) {
                    if (scanMode == SCAN_MODE_DELIVERY) {
                        checkDeliveryTrackingId(scannedCode);
                    } else {
                        handlePickupScan(scannedCode);
                    }

                } else {
                    // A barcode with an empty display value counts as a failed scan and only plays
                    // the error sound.
                    playBeep(false);
                }
            }
        }
    };

    /**
     * Updates the label, list and Done text for the current mode on the UI thread. In delivery
     * mode hasAddons only counts scanned packs, so the first test comes down to whether anything
     * has been scanned; with nothing scanned the button reads Next only when a pickup group
     * follows. In pickup mode the label asks for the sprint tag while a tracking scan is waiting
     * for it, and the print option is shown.
     */
    private Runnable renderHintsRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanMode == SCAN_MODE_DELIVERY) {
                tvScanLabel.setText(R.string.label_express_pickup_scan_tracking_id);
                deliveryAdapter.notifyDataSetChanged();
                llPrint.setVisibility(View.GONE);

                if (hasScanned() || hasAddons()) {
                    btnDone.setText(R.string.button_all_caps_next);
                } else {
                    if (pickupGroup != null) {
                        btnDone.setText(R.string.button_all_caps_next);
                    } else {
                        btnDone.setText(R.string.button_all_caps_done);
                    }
                }
            } else {
                if (packageId != null) {
                    tvScanLabel.setText(R.string.label_express_pickup_scan_sprinttag);
                } else {
                    tvScanLabel.setText(R.string.label_express_pickup_scan_tracking_id);
                }

                pickupAdapter.notifyDataSetChanged();
                llPrint.setVisibility(View.VISIBLE);
                btnDone.setText(R.string.button_all_caps_exit);
            }
        }
    };

    /**
     * First half of the scan delay: delayScan runs this on the UI thread, and it schedules
     * enableScanRunnable on the fragment's handler 1.5 seconds later.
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
     * Auto-advance after the last item is scanned: shows a progress indicator, then one second
     * later acts as if Done were pressed.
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
            // The fragment may have been removed during the one-second delay; without this check
            // onPressDone would run against a detached fragment.
            if (!isAdded()) {
                return;
            }

            hideProgress();
            onPressDone();
        }
    };

    /**
     * Same one-second progress delay, used by onPressDone to move from delivery into pickup mode.
     */
    private Runnable delayedScanTransitionRunnable = new Runnable() {
        @Override
        public void run() {
            showProgress("");
            handler.postDelayed(scanTransitionRunnable, 1000);
        }
    };

    private Runnable scanTransitionRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }

            hideProgress();
            showFinishPickup();
        }
    };

    /**
     * One shared instance carries the text to set; because setText runs before posting, two calls
     * made before the first post runs both show the later text.
     */
    private class SetButtonTextRunnable implements Runnable {
        private String text;

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            btnDone.setText(text);
        }
    }

    private SetButtonTextRunnable setButtonTextRunnable = new SetButtonTextRunnable();
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();

    /**
     * Builds the sounds and both adapters. The adapters are given the groups' own pack lists, so
     * setDeliveryGroup and setPickupGroup must be called before this runs; a group set later is
     * not seen by its adapter, which keeps an empty list.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = AppData.getInstance();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        Log.d(TAG, "width=" + width + ", height=" + height);

        successMp = MediaPlayer.create(getActivity(), R.raw.beep);
        successMp.setOnCompletionListener(onCompletionListener);

        errorMp = MediaPlayer.create(getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);

        List<FinishSprintGroupItemModel> packs = new ArrayList<>();
        // When no delivery group is set, the adapter gets a new empty list instead of null.
        if (deliveryGroup != null) {
            packs = deliveryGroup.packs;
        }

        deliveryAdapter = new PhoneFinishSprintScanDeliveryFragmentAdapter(
                getActivity().getApplicationContext(),
                packs
        );

        packs = new ArrayList<>();
        if (pickupGroup != null) {
            packs = pickupGroup.packs;
        }

        // The pickup adapter also receives this fragment as its controller, which is how
        // getActivePackage is reached.
        pickupAdapter = new PhoneFinishSprintScanPickupFragmentAdapter(
                getContext(),
                packs,
                this
        );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_guided_ui_delivery_scan, null);

        tvContactName = v.findViewById(R.id.tvContactName);
        tvContactAddress = v.findViewById(R.id.tvContactAddress);
        tvContactNumber = v.findViewById(R.id.tvContactNumber);
        tvScanLabel = v.findViewById(R.id.tvScanLabel);
        svCameraView = v.findViewById(R.id.svCameraView);
        llCall = v.findViewById(R.id.llCall);
        llCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressCall();
            }
        });
        llPrint = v.findViewById(R.id.llPrint);
        llPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressPrint();
            }
        });
        listView = v.findViewById(R.id.listView);
        btnDone = v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAdded()) {
                    return;
                }

                onPressDone();
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[] {
                        tvContactName,
                        tvContactAddress,
                        tvContactNumber,
                        tvScanLabel
                },
                new TextView[] {
                        btnDone
                },
                new TextView[] {
                }
        );

        // Initial button text only; renderHints, called from onResume, sets it again for the
        // current mode.
        if (pickupGroup != null) {
            setButtonText(getString(R.string.button_all_caps_next));
        } else {
            setButtonText(getString(R.string.button_all_caps_done));
        }

        return v;
    }

    /**
     * Order matters: the adapter, title and address panel depend on scanMode, the camera is
     * prepared next, and the hints run last so they describe the state just set up. The
     * finishing-sprint flag set here is cleared in onStop.
     */
    @Override
    public void onResume() {
        super.onResume();

        appData.setFinishingSprint(true);

        setActionBarDrawerToggleIndicatorEnabled(false);

        setAdapter();
        setTitle();
        renderAddressPanel();
        initCameraModules();
        renderHints();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        appData.setFinishingSprint(false);
        super.onStop();
    }

    /**
     * Sound players are released here rather than in onStop, so they survive the fragment being
     * stopped and resumed.
     */
    @Override
    public void onDestroy() {
        successMp.release();
        errorMp.release();
        super.onDestroy();
    }

    /**
     * Forwarded to every screen opened from here and called after logs are saved.
     */
    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Must be set before onCreate; a null pickup group means the flow ends after deliveries.
     */
    public void setPickupGroup(FinishSprintModel group) {
        this.pickupGroup = group;
    }

    /**
     * Must be set before onCreate; delivery-mode scans read its packs list directly.
     */
    public void setDeliveryGroup(FinishSprintModel group) {
        this.deliveryGroup = group;
    }

    /**
     * Selects the starting mode; set before onResume, which reads it to choose adapter and title.
     */
    public void setScanMode(int mode) {
        this.scanMode = mode;
    }

    /**
     * Assumes the host activity is a BaseSprintDriveActivity with a support action bar.
     */
    private void setTitle() {
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();

        if (scanMode == SCAN_MODE_DELIVERY) {
            actionBar.setTitle(
                    getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_delivery))
            );
        } else {
            actionBar.setTitle(
                    getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_pickup))
            );
        }
    }

    /**
     * Each switch of adapter scrolls the list back to the first row.
     */
    private void setAdapter() {
        if (scanMode == SCAN_MODE_DELIVERY) {
            listView.setAdapter(deliveryAdapter);
        } else {
            listView.setAdapter(pickupAdapter);
        }

        listView.smoothScrollToPosition(0);
    }

    /**
     * Clears the three contact fields, then fills them from the group of the current mode, with
     * the address formatted from the first pack; a group with a packs list must therefore hold at
     * least one pack.
     */
    private void renderAddressPanel() {
        tvContactName.setText("");
        tvContactAddress.setText("");
        tvContactNumber.setText("");

        if (scanMode == SCAN_MODE_DELIVERY) {
            if (deliveryGroup != null && deliveryGroup.packs != null) {
                tvContactName.setText(deliveryGroup.full_name);
                tvContactAddress.setText(
                        AddressDataUtil.getFormattedAddress(
                                deliveryGroup.packs.get(0).pack,
                                ""
                        )
                );
                tvContactNumber.setText(deliveryGroup.contact_number);
            }
        } else {
            if (pickupGroup != null && pickupGroup.packs != null) {
                tvContactName.setText(pickupGroup.full_name);
                tvContactAddress.setText(
                        AddressDataUtil.getFormattedAddress(
                                pickupGroup.packs.get(0).pack,
                                ""
                        )
                );
                tvContactNumber.setText(pickupGroup.contact_number);
            }
        }
    }

    /**
     * Builds the detector and camera source only when missing, so a resume after a surface
     * teardown gets new instances while a plain resume reuses the old ones. The surface callback
     * is added on each call, and the camera starts here only if the surface already exists;
     * otherwise surfaceChanged starts it.
     */
    private void initCameraModules() {
        if (barcodeDetector == null) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }

        if (cameraSource == null) {

            // The screen size is only a request for the preview size; all barcode formats are
            // accepted and autofocus is on.
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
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

        barcodeDetector.setProcessor(processor);

        if (isSurfaceCreated) {
            startCamera();
        }
    }

    /**
     * Called when the surface is destroyed: unregisters the surface callback, stops and releases
     * the camera, then detaches and releases the detector. Setting both fields to null is what
     * makes initCameraModules build fresh ones.
     */
    private void deinitCameraModules() {
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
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

    /**
     * Returns without starting when the camera permission is not granted, and asks for nothing
     * here; start failures are only logged, so the preview just stays blank.
     */
    private void startCamera() {
        Log.d(TAG, "startCamera");

        try {
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            cameraSource.start(svCameraView.getHolder());

        } catch (IOException ex) {
            Log.d(TAG, ex.getMessage());

        } catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Starts the success or error sound unless the throttle is set; a sound that is already
     * playing is not restarted, but the throttle is still taken.
     */
    private void playBeep(boolean isSuccess) {
        if (isPlaying) {
            return;
        }

        isPlaying = true;

        if (isSuccess) {
            if (!successMp.isPlaying()) {
                successMp.start();
            }
        } else {
            if (!errorMp.isPlaying()) {
                errorMp.start();
            }
        }
    }


    /**
     * Does nothing once the fragment is detached; otherwise the hint update runs on the UI thread,
     * since scan handling that calls this comes from the detector processor.
     */
    private void renderHints() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderHintsRunnable);
    }

    /**
     * Closes the scan gate at once; it reopens about 1.5 seconds later through two chained
     * runnables.
     */
    private void delayScan() {
        disableScan = true;
        getActivity().runOnUiThread(delayedEnableScanRunnable);
    }

    /**
     * Builds "<tracking_identifier>-<package_id>" for each delivery pack in list order and treats
     * it as a match when either string contains the other. For tracking "AB12" and id 345 the key
     * is "AB12-345", so a scan of "AB12" or "XAB12-345Y" both match that pack. The first matching
     * pack decides the result.
     */
    private void checkDeliveryTrackingId(String scannedCode) {
        for (int i = 0; i < deliveryGroup.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) deliveryGroup.packs.get(i);

            String formattedTrackingId = String.format("%s-%s", deliveryPack.pack.tracking_identifier, Long.toString(deliveryPack.pack.package_id));
            int result = formattedTrackingId.indexOf(scannedCode);
            if (result < 0) {
                result = scannedCode.indexOf(formattedTrackingId);
            }

            if (result > -1) {
                // An already-scanned match stops the search with a toast and the error sound;
                // later packs are not tried.
                if (!deliveryPack.is_scanned) {
                    playBeep(true);
                    deliveryPack.is_scanned = true;
                    // Scrolls to the row, refreshes the hints and checks whether this was the last
                    // pack, which may start the auto-advance.
                    listView.smoothScrollToPosition(i);
                    renderHints();
                    checkIfAllScanned();
                } else {

                    showToast(
                            getString(R.string.error_message_package_already_scanned)
                    );
                    playBeep(false);
                }

                return;
            }
        }

        // Reached only when no pack matched the scan.
        showToast(
                getString(R.string.error_message_unable_to_find_package)
        );
        playBeep(false);
    }

    /**
     * True only when at least one scanned pack carries one or more addons; unscanned packs are
     * ignored whatever their addons.
     */
    private boolean hasAddons() {
        for (int i = 0; i < deliveryGroup.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) deliveryGroup.packs.get(i);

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
     * True once any delivery pack has been scanned.
     */
    private boolean hasScanned() {
        for (int i = 0; i < deliveryGroup.packs.size(); i++) {
            FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) deliveryGroup.packs.get(i);

            if (deliveryPack.is_scanned) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hands both groups and the callback to the notes screen, so the scan flags and any pickups
     * travel on with the flow.
     */
    private void showDeliveryNotes() {
        PhoneGuidedUIDeliveryNotesFragment phoneDeliveryNotesFragment = new PhoneGuidedUIDeliveryNotesFragment();
        phoneDeliveryNotesFragment.setCallback(callback);
        phoneDeliveryNotesFragment.setDeliveryGroup(deliveryGroup);
        phoneDeliveryNotesFragment.setPickupGroup(pickupGroup);

        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                phoneDeliveryNotesFragment,
                R.id.mainContent,
                PhoneGuidedUIDeliveryNotesFragment.TAG
        );
    }

    /**
     * Two-phase pickup scan: with no pending pickup the code is read as a tracking code, otherwise
     * as the sprint tag for the pending pickup.
     */
    private void handlePickupScan(String scannedCode) {
        if (packageId != null) {
            handlePickupSprintTagScan(scannedCode);
        } else {
            handlePickupTrackingScan(scannedCode);
        }
    }

    /**
     * Scan Tracking Id
     */
    private void handlePickupTrackingScan(String scannedCode) {
        // Matches tracking codes the same way as checkDeliveryTrackingId. A fresh match remembers
        // the pickup and switches the label to ask for the sprint tag; when the settings skip the
        // tag, the second phase runs at once with the fixed text "SKIP_RFID_TAG" as the tag.
        for (int i = 0; i < pickupGroup.packs.size(); i++) {
            FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel) pickupGroup.packs.get(i);

            String formattedTrackingId = String.format("%s-%s", pickupPack.pack.tracking_identifier, Long.toString(pickupPack.pack.package_id));
            int result = formattedTrackingId.indexOf(scannedCode);

            if (result < 0) {
                result = scannedCode.indexOf(formattedTrackingId);
            }

            if (result > -1) {
                if (!pickupPack.is_scanned) {
                    // Stores the pickup item's own id, not the package id, as text;
                    // handlePickupSprintTagScan parses it back and compares it with each item's
                    // id.
                    packageId = Long.toString(pickupPack.id);

                    playBeep(true);
                    renderHints();

                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

                    if (appSettings.shouldSkipRfidTag()) {
                        handlePickupSprintTagScan("SKIP_RFID_TAG");
                    }

                } else {
                    playBeep(false);
                    showToast(getString(R.string.error_message_package_already_scanned));
                }

                // The list scrolls to the matched row whether the pickup was new or already
                // scanned.
                listView.smoothScrollToPosition(i);

                return;
            }
        }

        playBeep(false);
        showToast(
                getString(R.string.error_message_unable_to_find_package)
        );
    }

    /**
     * Scan Sprint Tag Id
     */
    private void handlePickupSprintTagScan(String scannedCode) {
        // Any scanned text is accepted as the sprint tag. The pending pickup is found by its id,
        // marked scanned with the tag stored, and the pending id is cleared so the next scan is
        // read as a tracking code again.
        long package_id = Long.parseLong(packageId);

        for (int i = 0; i < pickupGroup.packs.size(); i++) {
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

        // Reached only if the pending id matches no item in the pickup list; the pending id is
        // left set.
        playBeep(false);
        showToast(
                getString(R.string.error_message_unable_to_find_package)
        );
    }

    /**
     * In delivery mode, once something is scanned, addons lead to the addon screens, and a
     * delivery the analysis reports as having no addons leads to the notes screen. With nothing
     * scanned, or when neither applies, the flow goes back if there are no pickups, or switches to
     * pickup mode after a one-second progress. In pickup mode Done saves the logs.
     */
    private void onPressDone() {
        if (scanMode == SCAN_MODE_DELIVERY) {
            if (hasScanned()) {
                if (hasAddons()) {
                    openAddons();
                    return;
                }

                if (FinishSprintUtils.analyseDelivery(getContext(), deliveryGroup).noAddons) {
                    showDeliveryNotes();
                    return;
                }
            }

            if (pickupGroup == null) {
                getActivity().onBackPressed();
            } else {
                getActivity().runOnUiThread(delayedScanTransitionRunnable);
            }
        } else {
            saveLogs();
        }
    }

    /**
     * Runs the one-second progress on the UI thread and then calls onPressDone.
     */
    private void delayedTransition() {
        getActivity().runOnUiThread(delayedTransitionRunnable);
    }

    /**
     * Counts scanned items in the current mode's list to set the Done text, and when every item is
     * scanned presses Done automatically after one second. For example, 3 deliveries with 2
     * scanned show Next and wait; the third scan triggers the transition. An empty list counts as
     * all scanned.
     */
    private void checkIfAllScanned() {
        boolean allScanned = true;
        FinishSprintPickupGroupItemModel pickupPack;
        FinishSprintDeliveryGroupItemModel deliveryPack;
        int scannedCount = 0;

        if (scanMode == SCAN_MODE_DELIVERY) {
            for (int i = 0; i < deliveryGroup.packs.size(); i++) {
                deliveryPack = (FinishSprintDeliveryGroupItemModel) deliveryGroup.packs.get(i);

                if (!deliveryPack.is_scanned) {
                    allScanned = false;
                } else {
                    scannedCount++;
                }
            }

            if (scannedCount > 0) {
                setButtonText(getString(R.string.button_all_caps_next));
            } else {
                if (pickupGroup != null) {
                    setButtonText(getString(R.string.button_all_caps_next));
                } else {
                    setButtonText(getString(R.string.button_all_caps_done));
                }
            }

            if (allScanned) {
                delayedTransition();
            }
        } else {
            for (int i = 0; i < pickupGroup.packs.size(); i++) {
                pickupPack = (FinishSprintPickupGroupItemModel) pickupGroup.packs.get(i);

                if (!pickupPack.is_scanned) {
                    allScanned = false;
                } else {
                    scannedCount++;
                }
            }

            if (scannedCount > 0) {
                setButtonText(getString(R.string.button_all_caps_next));
            } else {
                setButtonText(getString(R.string.button_all_caps_exit));
            }

            if (allScanned) {
                // In pickup mode all items scanned shows Done just before the automatic save.
                setButtonText(getString(R.string.button_all_caps_done));
                delayedTransition();
            }
        }
    }

    /**
     * Switches to pickup mode in place: the list, title and hints change while the camera, sounds
     * and scan gate keep running.
     */
    private void showFinishPickup() {
        scanMode = PhoneGuidedUIScanDeliveryFragment.SCAN_MODE_PICKUP;
        setAdapter();
        setTitle();
        renderHints();
    }

    /**
     * Writes a DELIVERED tracking log for each scanned delivery whose addons' needs are all met,
     * and returns how many scanned deliveries were left unfinished. Unscanned deliveries are
     * neither logged nor counted. For example, a pack with one addon needing a photo and one
     * needing a signature, with a photo but no signature, is counted as 1 unfinished and gets no
     * log or attachments.
     */
    private int saveDeliveries(List<FinishSprintGroupItemModel> deliveryGroupItems) {
        int unfinished = 0;

        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        // Assumes the log-type table has an entry for DELIVERED holding a numeric id.
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
        Long driver_id = appData.getUserData().driver_id;

        String latitude;
        String longitude;

        // Addon definitions for the driver's operating location, keyed by addon id; each addon on
        // a pack is looked up here.
        HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);

        for (int i = 0; i < deliveryGroupItems.size(); i++) {
            FinishSprintDeliveryGroupItemModel delivery = (FinishSprintDeliveryGroupItemModel) deliveryGroupItems.get(i);

            if (delivery.is_scanned) {
                boolean signature_ok = true;
                boolean photo_ok = true;
                boolean id_ok = true;

                PackageDataModel pack = delivery.pack;

                List<PackageAddonModel> packAddons = pack.addons;
                for (PackageAddonModel packAddon : packAddons) {
                    AddonModel addon = addonMap.get(packAddon.addon_id);

                    // check signature
                    if (addon.signature_required > 0) {
                        // Once any addon asks for a signature, the flag depends only on whether
                        // the delivery has a non-empty signature, so several such addons give the
                        // same result.
                        signature_ok = false;
                        if (delivery.signature != null && delivery.signature.length() > 0) {
                            signature_ok = true;
                        }
                    }

                    // check photo
                    if (addon.photo_required > 0) {
                        photo_ok = false;
                        if (delivery.photo != null && delivery.photo.length() > 0) {
                            photo_ok = true;
                        }
                    }

                    // check id
                    if (addon.id_required > 0) {
                        id_ok = false;
                        if (delivery.id_scanned) {
                            id_ok = true;
                        }
                    }
                }

                if (signature_ok && photo_ok && id_ok) {
                    // Falls back to "0", "0" when no current location is known.
                    latitude = "0";
                    longitude = "0";

                    if (appData.getCurrentLocation() != null) {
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

                    // The tracking log is saved first; photo and signature attachments follow,
                    // keyed by the same package id, only when present.
                    db.saveTrackingLog(driver_id, trackingLog);

                    String photo = delivery.photo;
                    if (photo != null && photo.length() > 0) {
                        db.savePackagePhotoAttachment(package_id, photo);
                    }

                    String signature = delivery.signature;
                    if (signature != null && signature.length() > 0) {
                        db.savePackageSignatureAttachment(package_id, signature);
                    }
                } else {
                    unfinished++;
                }
            }
        }

        return unfinished;
    }

    /**
     * Writes a PICKED_UP tracking log for each scanned pickup that has a sprint tag and is not yet
     * in savedPickups, storing the tag as the RFID code. One location reading is shared by every
     * log written in a call.
     */
    private void savePickups(List<FinishSprintGroupItemModel> deliveryGroupItems) {
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        Long log_picked_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
        Long driver_id = appData.getUserData().driver_id;
        String latitude = "0";
        String longitude = "0";

        if (appData.getCurrentLocation() != null) {
            latitude = Double.toString(appData.getCurrentLocation().getLatitude());
            longitude = Double.toString(appData.getCurrentLocation().getLongitude());
        }

        for (int i = 0; i < deliveryGroupItems.size(); i++) {
            FinishSprintPickupGroupItemModel pickup = (FinishSprintPickupGroupItemModel) deliveryGroupItems.get(i);

            if (pickup.is_scanned && pickup.sprint_tag != null && savedPickups.add(pickup)) {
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
     * Pickups are saved on every call, with repeats skipped through savedPickups, while deliveries
     * are saved only on the first call. The background services are started on every call.
     * Unfinished deliveries bring up a yes/no warning, singular or plural by count, before
     * leaving; logs already written stay written whichever answer is given.
     */
    private void saveLogs() {
        if (pickupGroup != null) {
            savePickups(pickupGroup.packs);
        }

        if (!deliveriesSaved) {
            unfinishedDeliveries = 0;

            if (deliveryGroup != null) {
                unfinishedDeliveries = saveDeliveries(deliveryGroup.packs);
            }

            deliveriesSaved = true;
        }

        int unfinished = unfinishedDeliveries;

        // Start service if not yet started
        Intent intent = new Intent(getActivity(), BgServicesStarter.class);
        getActivity().startService(intent);

        // Yes and the no-warning path do the same three steps in the same order: go back, run the
        // tracking-log service, then notify the callback. No leaves the user on this screen.
        if (unfinished > 0) {
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getString(R.string.dialog_title_warning),
                    (unfinished > 1)
                            ? getString(R.string.dialog_message_submit_unfinished_sprints)
                            : getString(R.string.dialog_message_submit_unfinished_sprint),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            getActivity().onBackPressed();

                            TrackingLogService.getInstance(getActivity()).execute(TAG);

                            if (callback != null) {
                                callback.onSavedData();
                            }
                        }

                        @Override
                        public void onNoPress() {

                        }
                    }
            );
        } else {
            getActivity().onBackPressed();

            TrackingLogService.getInstance(getActivity()).execute(TAG);

            if (callback != null) {
                callback.onSavedData();
            }
        }
    }

    /**
     * Skipped once detached; otherwise the text is posted to the UI thread through the shared
     * runnable.
     */
    private void setButtonText(String text) {
        if (!isAdded()) {
            return;
        }

        setButtonTextRunnable.setText(text);

        getActivity().runOnUiThread(setButtonTextRunnable);
    }

    /**
     * The pickup item id waiting for its sprint tag, as text, or null when the next scan is a
     * tracking code.
     */
    @Override
    public String getActivePackage() {
        return packageId;
    }

    /**
     * When both groups are set, the delivery contact number overrides the pickup one. An empty or
     * missing number does nothing; otherwise the dialer opens with the number filled in.
     */
    private void onPressCall() {
        String contact_number = null;

        if (pickupGroup != null) {
            contact_number = pickupGroup.contact_number;
        }

        if (deliveryGroup != null) {
            contact_number = deliveryGroup.contact_number;
        }

        if (contact_number != null && contact_number.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + contact_number));
            startActivity(intent);
        }
    }

    /**
     * Only acts when a pickup group exists; it opens the label selection screen for that group,
     * passing true and this fragment's TAG to openFragment.
     */
    private void onPressPrint() {
        if (pickupGroup != null) {
            PhonePrintLabelSelectionFragment phonePrintLabelSelectionFragment = new PhonePrintLabelSelectionFragment();
            phonePrintLabelSelectionFragment.setGroup(pickupGroup);

            ((BaseSprintDriveActivity) getActivity()).openFragment(
                    phonePrintLabelSelectionFragment,
                    R.id.mainContent,
                    PhonePrintLabelSelectionFragment.TAG,
                    true,
                    TAG
            );
        }
    }

    /**
     * Passes both groups and the callback on, so the photo screen continues the same delivery
     * flow.
     */
    private void openPhotoCapture() {
        PhoneGuidedUIDeliveryPhotoFragment deliveryPhotoFragment = new PhoneGuidedUIDeliveryPhotoFragment();
        deliveryPhotoFragment.setDeliveryGroup(deliveryGroup);
        deliveryPhotoFragment.setPickupGroup(pickupGroup);
        deliveryPhotoFragment.setCallback(callback);

        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                deliveryPhotoFragment,
                R.id.mainContent,
                PhoneGuidedUIDeliveryPhotoFragment.TAG
        );
    }

    /**
     * Passes both groups and the callback on, so the signature screen continues the same delivery
     * flow.
     */
    private void openSignature() {
        PhoneGuidedUIDeliverySignatureFragment deliverySignatureFragment = new PhoneGuidedUIDeliverySignatureFragment();
        deliverySignatureFragment.setDeliveryGroup(deliveryGroup);
        deliverySignatureFragment.setPickupGroup(pickupGroup);
        deliverySignatureFragment.setCallback(callback);

        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                deliverySignatureFragment,
                R.id.mainContent,
                PhoneGuidedUIDeliverySignatureFragment.TAG
        );
    }

    /**
     * Passes both groups and the callback on, so the identification screen continues the same
     * delivery flow.
     */
    private void openIdentification() {
        PhoneGuidedUIDriverLicenseFragment driverLicenseFragment = new PhoneGuidedUIDriverLicenseFragment();
        driverLicenseFragment.setDeliveryGroup(deliveryGroup);
        driverLicenseFragment.setPickupGroup(pickupGroup);
        driverLicenseFragment.setCallback(callback);

        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                driverLicenseFragment,
                R.id.mainContent,
                PhoneGuidedUIDriverLicenseFragment.TAG
        );
    }

    /**
     * Order of checks: photo first, then signature, then identification. Only the first
     * requirement found is opened here; addons that require none of them lead to the notes.
     */
    private void openAddons() {
        // Each check is given the whole delivery pack list, and only the first requirement found
        // opens its screen.
        if (PackageDataUtil.isPhotoRequired(getContext(), deliveryGroup.packs)) {
            openPhotoCapture();
        } else if (PackageDataUtil.isSignatureRequired(getContext(), deliveryGroup.packs)) {
            openSignature();
        } else if (PackageDataUtil.isIdentificationRequired(getContext(), deliveryGroup.packs)) {
            openIdentification();
        } else {
            showDeliveryNotes();
        }
    }
}
