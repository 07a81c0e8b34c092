/*
 * Runs a two-step camera scan for the packages of a pickup group. A barcode is first matched
 * against each package's tracking id joined with its package id, which selects that package, and
 * the next barcode is stored as its tag and marks it scanned. packageId carries the selected
 * package between the two steps and chooses both the scan handler and the hint label. A shared
 * disableScan flag drops detections for about 1.5 seconds after each accepted one. Once every
 * package is scanned, a progress view shows for a second and submit runs. The camera and detector
 * are built in onResume and released in onStop.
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
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneFinishSprintScanPickupFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneFinishSprintScanPickupFragmentAdapterController;

import java.io.IOException;

public class PhoneFinishSprintScanPickupFragment extends BaseFragment implements IPhoneFinishSprintScanPickupFragmentAdapterController {
  public static final String TAG = PhoneFinishSprintScanPickupFragment.class.getSimpleName();
  /**
   * Must be set through setGroup before onCreate, which reads group.packs; every entry is cast to
   * FinishSprintPickupGroupItemModel.
   */
  private FinishSprintModel group;
  private BarcodeDetector barcodeDetector;
  private CameraSource cameraSource;
  private TextView tvScanLabel;
  private SurfaceView svCameraView;
  private ListView listView;
  /**
   * Set in surfaceCreated and never cleared, so later resumes can start the camera without waiting
   * for the callback.
   */
  private boolean isSurfaceCreated;
  private AppData appData;
  private MediaPlayer successMp;
  private MediaPlayer errorMp;
  /**
   * Gates beeps: set when playBeep runs and cleared by mediaToggle 3 seconds after a sound
   * completes, so further beeps in that window are dropped.
   */
  private boolean isPlaying;
  private PhoneFinishSprintScanPickupFragmentAdapter adapter;
  /**
   * Id of the package picked by a tracking scan, held as a string; null means the next scan is
   * read as a tracking id.
   */
  private String packageId;
  private boolean disableScan;
  /**
   * Screen size in pixels, used later as the requested camera preview size.
   */
  private int width;
  private int height;

  public void setGroup(FinishSprintModel group) {
    this.group = group;
  }

  /**
   * Chooses the label for the current step and redraws the list so scan state and the active
   * package show up.
   */
  private Runnable renderHintsRunnable = new Runnable() {
    @Override
    public void run() {
      if (packageId != null) {
        tvScanLabel.setText(R.string.label_express_pickup_scan_sprinttag);
      } else {
        tvScanLabel.setText(R.string.label_express_pickup_scan_tracking_id);
      }

      adapter.notifyDataSetChanged();
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    appData = AppData.getInstance();

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    width = displayMetrics.widthPixels;
    height = displayMetrics.heightPixels;

    successMp = MediaPlayer.create(getActivity(), R.raw.beep);
    successMp.setOnCompletionListener(onCompletionListener);
    errorMp = MediaPlayer.create(getActivity(), R.raw.error);
    errorMp.setOnCompletionListener(onCompletionListener);

    // Reads group.packs, so a missing group fails here; packageId starts null so the first scan is
    // a tracking scan.
    adapter = new PhoneFinishSprintScanPickupFragmentAdapter(getActivity().getApplicationContext(), group.packs, this);
    packageId = null;
  }

  @Override
  public void onDestroy() {
    // Pairs with the MediaPlayer.create calls in onCreate.
    successMp.release();
    errorMp.release();
    super.onDestroy();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_phone_finish_sprint_scan_pickup, null);

    tvScanLabel = (TextView) v.findViewById(R.id.tvScanLabel);
    tvScanLabel.setTypeface(appData.getFontData().regular);

    svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
    listView = (ListView) v.findViewById(R.id.listView);
    listView.setAdapter(adapter);
    listView.smoothScrollToPosition(0);

    Button btnDone = (Button) v.findViewById(R.id.btnDone);
    btnDone.setTypeface(appData.getFontData().bold);
    btnDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submit();
      }
    });

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared again in onStop, so the flag is true only while this screen is shown.
    appData.setFinishingSprint(true);

    setActionBarDrawerToggleIndicatorEnabled(false);
    ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
    actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints_scan_pickup)));

    // The camera is rebuilt on each resume because onStop releases it.
    initCameraModules();
    renderHints();
  }

  @Override
  public void onStop() {
    // Releasing the camera and detector here means initCameraModules builds new ones on the next
    // resume.
    deinitCameraModules();
    setActionBarDrawerToggleIndicatorEnabled(true);
    appData.setFinishingSprint(false);
    super.onStop();
  }

  private void initCameraModules() {
    // Builders run only when the fields are null, which holds on first use and after
    // deinitCameraModules.
    if (barcodeDetector == null) {
      barcodeDetector = new BarcodeDetector.Builder(getActivity())
        .setBarcodeFormats(Barcode.ALL_FORMATS)
        .build();
    }

    if (cameraSource == null) {
      // For example, a 1080x1920 screen requests a 1080x1920 preview; the camera source picks what
      // it supports.
      cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
        .setRequestedPreviewSize(width, height)
        .setAutoFocusEnabled(true)
        .build();
    }

    if (svCameraView != null) {
      SurfaceHolder sh = svCameraView.getHolder();
      if (sh != null) {
        // Added on each init and removed on each deinit, so the callback is not registered twice.
        sh.addCallback(surfaceHolderCallback);
      }
    }

    if (barcodeDetector != null) {
      // Reattached on each init because deinit detaches the processor.
      barcodeDetector.setProcessor(processor);
    }

    // After the first surfaceCreated the flag stays true, so a later resume starts the camera
    // directly while the surface is still valid. Otherwise, startCamera waits for the callback.
    if (isSurfaceCreated && svCameraView.getHolder().getSurface().isValid()) {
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

    if (cameraSource != null) {
      // Stop before release, then null so the next init builds a fresh source.
      cameraSource.stop();
      cameraSource.release();
      cameraSource = null;
    }

    if (barcodeDetector != null) {
      // The processor is detached first so no detections reach the handlers during release.
      barcodeDetector.setProcessor(null);
      barcodeDetector.release();
      barcodeDetector = null;
    }
  }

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
    }
  };

  private void startCamera() {
    try {
      // Without camera permission the method returns with no request and no preview; start
      // failures are only logged.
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
   * Created with the fragment and bound to that thread's Looper; all postDelayed calls here are
   * made from runOnUiThread runnables.
   */
  private Handler handler = new Handler();

  private Runnable mediaToggle = new Runnable() {
    @Override
    public void run() {
      isPlaying = false;
    }
  };

  private void playBeep(boolean success) {
    if (isPlaying) {
      return;
    }

    isPlaying = true;
    // Only the chosen player is started, and only if it isn't already playing.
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

  private void renderHints() {
    // Detection callbacks may call this after the fragment is detached, when getActivity would be
    // null.
    if (!isAdded()) {
      return;
    }

    getActivity().runOnUiThread(renderHintsRunnable);
  }

  private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
    @Override
    public void release() {
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
      // Only the first detected barcode is used.
      SparseArray<Barcode> barcodes = detections.getDetectedItems();
      if (barcodes.size() == 0) {
        return;
      }

      if (disableScan) {
        return;
      }

      // Scanning is paused before the code is checked, so a failed scan also blocks input for
      // about 1.5 seconds.
      delayScan();

      String scannedCode = barcodes.valueAt(0).displayValue;

      if (scannedCode.length() > 0) {
        if (packageId != null) {
          handleSprintTagScan(scannedCode);
        } else {
          handleTrackingScan(scannedCode);
        }
      } else {
        playBeep(false);
      }
    }
  };

  private void delayScan() {
    Log.d(TAG, "delayScan true");
    disableScan = true;
    // The UI-thread runnable posts enableScanRunnable 1500 ms later on handler, which clears the
    // flag.
    getActivity().runOnUiThread(delayedEnableScanRunnable);
  }

  private void handleTrackingScan(String scannedCode) {
    // Joins tracking id and package id, e.g. "AB12" and 345 give "AB12-345"; a match is either
    // string containing the other, so a scan of "AB12" matches, and the first matching entry in
    // list order wins.
    for (int i = 0; i < group.packs.size(); i++) {
      FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel) group.packs.get(i);
      String formattedTrackingId = String.format("%s-%s", pickupPack.pack.tracking_identifier, Long.toString(pickupPack.pack.package_id));
      int result = formattedTrackingId.indexOf(scannedCode);
      if (result < 0) {
        result = scannedCode.indexOf(formattedTrackingId);
      }

      if (result > -1) {
        if (!pickupPack.is_scanned) {
          // Stores the entry's own id, not pack.package_id, because handleSprintTagScan looks
          // entries up by id.
          packageId = Long.toString(pickupPack.id);
          playBeep(true);
          renderHints();

          AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
          if (appSettings.shouldSkipRfidTag()) {
            // With the setting on, the tag step is completed at once with this fixed text as the
            // tag.
            handleSprintTagScan("SKIP_RFID_TAG");
          }
        } else {
          // An already scanned entry leaves packageId unchanged and only reports the error.
          playBeep(false);
          showToast(getString(R.string.error_message_package_already_scanned));
        }
        // The list scrolls to the matched entry whether or not it was already scanned.
        final int position = i;
        FragmentUtils.runOnUiThread(this, new Runnable() {
          @Override
          public void run() {
            listView.smoothScrollToPosition(position);
          }
        });

        return;
      }
    }

    playBeep(false);
    showToast(getString(R.string.error_message_unable_to_find_package));
  }

  private void handleSprintTagScan(String scannedCode) {
    // packageId is non-null here, because this runs only after a tracking scan set it.
    long package_id = Long.parseLong(packageId);
    for (int i = 0; i < group.packs.size(); i++) {
      FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel) group.packs.get(i);
      if (pickupPack.id == package_id) {
        playBeep(true);
        pickupPack.is_scanned = true;
        pickupPack.sprint_tag = new String(scannedCode);
        // Clearing packageId returns to the tracking step before checking for completion.
        packageId = null;
        renderHints();
        checkIfAllScanned();

        return;
      }
    }

    // If the selected id is missing, packageId stays set, so the next scan is again read as a tag.
    playBeep(false);
    showToast(getString(R.string.error_message_unable_to_find_package));
  }

  /**
   * Returns the selected entry's id, or null while no package is selected.
   */
  @Override
  public String getActivePackage() {
    return packageId;
  }

  private Runnable delayedTransitionRunnable = new Runnable() {
    @Override
    public void run() {
      // Shows progress at once and submits 1000 ms later through transitionRunnable.
      showProgress("");
      handler.postDelayed(transitionRunnable, 1000);
    }
  };

  private Runnable transitionRunnable = new Runnable() {
    @Override
    public void run() {
      hideProgress();
      submit();
    }
  };

  private void delayedTransition() {
    getActivity().runOnUiThread(delayedTransitionRunnable);
  }

  private void checkIfAllScanned() {
    // Every entry is checked; the transition is scheduled only when none is left unscanned.
    boolean allScanned = true;
    for (int i = 0; i < group.packs.size(); i++) {
      FinishSprintPickupGroupItemModel pickupPack = (FinishSprintPickupGroupItemModel) group.packs.get(i);
      if (!pickupPack.is_scanned) {
        allScanned = false;
      }
    }

    if (allScanned) {
      delayedTransition();
    }
  }

  private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      // Clears isPlaying 3 seconds after either sound finishes.
      handler.postDelayed(mediaToggle, 3000);
    }
  };

  private void submit() {
    if (!isAdded()) {
      return;
    }

    // For example, with 2 of 5 scanned this opens signature input; with 0 scanned it goes back.
    if (PackageDataUtil.hasPackageForBergen(group) == true) {
      int scanned = adapter.countScanned();
      if (scanned > 0) {
        openDsaSignatureInput();
        return;
      }
    }

    getActivity().onBackPressed();
  }

  private void openDsaSignatureInput() {
    // The signature screen receives the same group and replaces the top fragment under this
    // fragment's TAG.
    FragmentUtils.runOnUiThread(this, new Runnable() {
      @Override
      public void run() {
        PhoneDsaSignatureInputFragment f = new PhoneDsaSignatureInputFragment();
        f.setGroup(group);
        ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(f, R.id.mainContent, TAG);
      }
    });
  }

  private Runnable delayedEnableScanRunnable = new Runnable() {
    @Override
    public void run() {
      // Runs on the UI thread so the delay is posted from there.
      handler.postDelayed(enableScanRunnable, 1500);
    }
  };

  private Runnable enableScanRunnable = new Runnable() {
    @Override
    public void run() {
      // Ends the pause started in delayScan so detections are handled again.
      disableScan = false;
      Log.d(TAG, "delayScan false");
    }
  };
}
