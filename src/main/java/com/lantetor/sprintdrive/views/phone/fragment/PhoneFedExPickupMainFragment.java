/*
 * Runs a camera barcode scanner that collects package ids into a list and sends them to the
 * dispatch endpoint for the chosen carrier mode. onCreate prepares the API wrapper, the two sound
 * players and the list adapter; onResume builds the detector and camera source, registers the
 * surface callback and starts the camera once a surface exists. Detections arrive at the
 * processor, are throttled by the disableScan flag, and are handed to the main-looper handler,
 * which adds them to the adapter. The Next button posts the adapter's ids, and the shared callback
 * either opens the results screen with this fragment as its main view or shows a message.
 * setDispatchMode must be called before the view is created, because onCreateView and onResume
 * both read dispatchMode.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.lantetor.sprintdrive.api.DispatchFedExPackagesResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneFedExPickupMainFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFedExPickupMainView;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneFedExPickupMainFragment extends BaseFragment
        implements IPhoneFedExPickupMainView {

    public static final String TAG = PhoneFedExPickupMainFragment.class.getSimpleName();

    /**
     * Each constant bundles three resource ids (title string, button background color, button text
     * color), which theme the action bar title and the Next button for that carrier.
     */
    public enum DispatchMode{
        FEDEX(R.string.label_fragment_title_fedex, R.color.bg_button_dispatch_fedex, R.color.font_button_dispatch_fedex),
        DHL(R.string.label_fragment_title_dhl, R.color.bg_button_dispatch_dhl, R.color.font_button_dispatch_dhl),
        BERGEN(R.string.label_fragment_title_bergen, R.color.bg_button_dispatch_bergen, R.color.font_button_dispatch_bergen);

        private int title;
        private int bg;
        private int font;

        private DispatchMode(int title, int bg, int font){
            this.title = title;
            this.bg = bg;
            this.font = font;
        }

        public int getTitle() {
            return title;
        }

        public int getBg() {
            return bg;
        }

        public int getFont() {
            return font;
        }

    }

    /**
     * Stays null until setDispatchMode is called; onCreateView dereferences it, so a fragment
     * opened without a mode fails there with a NullPointerException.
     */
    private DispatchMode dispatchMode;

    private SurfaceView svCameraView;

    /**
     * Screen size in pixels, read once in onCreate and used as the requested camera preview size.
     */
    private int width;
    private int height;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Set by surfaceCreated and cleared in deinitCameraModules; startCamera is only reached while
     * it is true, so the camera never starts without a surface to draw on.
     */
    private boolean isSurfaceCreated;
    /**
     * True from a handled detection until scanEnable runs about 1500 ms later; the processor drops
     * every detection while it is set, so one barcode held in view is not added once per frame.
     */
    private boolean disableScan;
    private MediaPlayer successMp;
    private MediaPlayer errorMp;
    /**
     * Cooldown flag for sounds: set when a sound starts and cleared 3000 ms after it completes, so
     * detections in that window play nothing.
     */
    private boolean isPlaying;
    /**
     * Set through setShouldReset by another view; the next onResume clears the scanned list when
     * it is true and then lowers it again.
     */
    private boolean shouldReset;

    private PhoneFedExPickupMainFragmentAdapter adapter;

    private SprintDriveAPIWrapper api;

    /**
     * One callback serves all three carriers. It returns early if the fragment is detached, and
     * only a non-null body with a non-null result reaches the success or server-error branch; a
     * null response, body or result falls through to the default error.
     */
    private Callback<DispatchFedExPackagesResponse> dispatchFedExPackagesCb = new Callback<DispatchFedExPackagesResponse>() {
        @Override
        public void onResponse(Call<DispatchFedExPackagesResponse> call, Response<DispatchFedExPackagesResponse> response) {
            if(!isAdded()){
                return;
            }
            hideProgress();
            if(response != null){
                DispatchFedExPackagesResponse data = response.body();
                if(data != null){
                    String result = data.result;
                    if(result != null){
                        // The result string is compared without regard to case, and any non-null
                        // value that does not match counts as a server error whose message is
                        // shown.
                        if(result.equalsIgnoreCase(ResultType.SUCCESS.getValue())){

                            showResultsView(data.packages);

                        }else{

                            showToast(data.error_message);

                        }
                        return;
                    }
                }
            }

            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
            if(!isAdded()){
                return;
            }
            hideProgress();
            // A failed host lookup usually means no network, so it gets the connection message
            // instead of the generic one.
            if(t instanceof UnknownHostException){
                showError(getString(R.string.error_message_connection_default));
            }else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    private Runnable scanEnable = new Runnable() {
        @Override
        public void run() {
            disableScan = false;
            Log.d(TAG, "delayScan false");
        }
    };

    /**
     * Runs on the UI thread through delayScan, so scanEnable is queued on the main handler; a code
     * handled at time t lets the next one through no earlier than about t + 1500 ms.
     */
    private Runnable scanDelayToggle = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(scanEnable, 1500);
        }
    };

    private Runnable mediaToggle = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = SprintDriveAPIWrapper.getInstance(getContext());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        // Both players share onCompletionListener, so finishing either sound starts the same 3000
        // ms cooldown on isPlaying.
        successMp = MediaPlayer.create(getActivity(), R.raw.beep);
        successMp.setOnCompletionListener(onCompletionListener);

        errorMp = MediaPlayer.create(getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);

        adapter = new PhoneFedExPickupMainFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_fedex_pickup_main, null);

        TextView tvScanLabel = (TextView) v.findViewById(R.id.tvScanLabel);

        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);

        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        // Button colors come from the dispatch mode, which is why the mode must already be set
        // when the view is inflated.
        btnNext.setBackgroundColor(ContextCompat.getColor(getContext(), dispatchMode.getBg()));
        btnNext.setTextColor(ContextCompat.getColor(getContext(), dispatchMode.getFont()));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list shows a message and sends no request.
                if(adapter.getCount() > 0){
                    dispatchPackages();
                }else{
                    showToast(getString(R.string.error_message_dispatch_empty));
                }
            }
        });

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        FontUtils.setTypeFaceForViews(new TextView[]{tvScanLabel}, new TextView[]{btnNext}, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer toggle indicator is turned off while this screen is shown and turned back on
        // in onStop.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(dispatchMode.getTitle())));

        // Runs on every resume because surfaceDestroyed releases the detector and camera, and they
        // have to be rebuilt when the screen returns.
        initCameraModules();

        // Clears the list when returning from the results screen, then refreshes the ListView
        // through the UI thread.
        if(shouldReset){
            adapter.clear();
            shouldReset = false;
            updateScannedPackagesData();
        }
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        successMp.release();
        errorMp.release();
        super.onDestroy();
    }

    public void setDispatchMode(DispatchMode dispatchMode) {
        this.dispatchMode = dispatchMode;
    }

    /**
     * Builds the detector for all barcode formats and a camera source bound to it, each only if it
     * is null, then attaches the processor. The camera starts here only when the surface already
     * exists; otherwise surfaceChanged starts it later.
     */
    private void initCameraModules(){
        if(barcodeDetector == null) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }

        if(cameraSource == null){
            cameraSource = new CameraSource
                    .Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height)
                    .setAutoFocusEnabled(true)
                    .build();
        }

        if(svCameraView != null){
            SurfaceHolder sh = svCameraView.getHolder();
            if(sh != null){
                sh.addCallback(surfaceHolderCallback);
            }
        }

        // Attached again on every call because deinitCameraModules detaches the processor and
        // releases the detector.
        barcodeDetector.setProcessor(processor);

        if(isSurfaceCreated){
            startCamera();
        }
    }

    /**
     * Tears down in dependency order: unregister the surface callback, stop and release the
     * camera, then detach the processor and release the detector. Nulling the fields makes
     * initCameraModules build new instances.
     */
    private void deinitCameraModules(){
        if(svCameraView != null){
            SurfaceHolder sh = svCameraView.getHolder();
            if(sh != null){
                sh.removeCallback(surfaceHolderCallback);
                isSurfaceCreated = false;
            }
        }
        if(cameraSource != null){
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }
        if(barcodeDetector != null){
            barcodeDetector.setProcessor(null);
            barcodeDetector.release();
            barcodeDetector = null;
        }
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The camera is started on surfaceChanged rather than on surfaceCreated, and only
            // after surfaceCreated has set the flag.
            if(isSurfaceCreated){
                startCamera();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releasing everything here leaves the fields null until the next onResume rebuilds
            // them.
            deinitCameraModules();
        }
    };

    /**
     * Only the first item in the detection array is used; an empty display value plays the error
     * sound instead of adding an id.
     */
    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // Frames with no barcode are ignored and do not start the scan delay.
            if(barcodes.size() != 0){
                if(disableScan){
                    return;
                }
                // The delay is set before the code is handled, so frames that arrive while the
                // code is being added are already dropped.
                delayScan();
                String scannedCode = barcodes.valueAt(0).displayValue;
                if(scannedCode.length() > 0){
                    handleScannedCode(scannedCode);
                }else{
                    playBeep(false);
                }
            }
        }
    };

    /**
     * Returns silently when camera permission is missing; start failures (IOException or
     * RuntimeException) are only logged, which leaves the preview blank.
     */
    private void startCamera(){
        try {
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            cameraSource.start(svCameraView.getHolder());
        } catch (IOException ex){
            Log.d(TAG, ex.getMessage());
        }catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * The isPlaying gate allows only one sound per cooldown, and the extra isPlaying check on each
     * player stops a sound from being restarted while it is still playing.
     */
    private void playBeep(boolean success){
        if(isPlaying){
            return;
        }
        isPlaying = true;
        if(success){
            if(!successMp.isPlaying()) {
                successMp.start();
            }
        }else{
            if(!errorMp.isPlaying()) {
                errorMp.start();
            }
        }
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            handler.postDelayed(mediaToggle, 3000);
        }
    };

    /**
     * Called from the detection path; the flag is set right away, and the 1500 ms timer is started
     * from the UI thread through scanDelayToggle.
     */
    private void delayScan(){
        Log.d(TAG, "delayScan true");
        disableScan = true;
        getActivity().runOnUiThread(scanDelayToggle);
    }

    /**
     * The adapter backs the ListView, so the id is added on the handler's thread, not on the
     * thread that delivers detections.
     */
    private void handleScannedCode(final String scannedCode){
        Log.d(TAG, "handleScannedCode="+scannedCode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.addPackageId(scannedCode);
                updateScannedPackagesData();
            }
        });
    }

    /**
     * Does nothing when the fragment is detached, because getActivity would be null then.
     */
    private void updateScannedPackagesData(){
        if(!isAdded()){
            return;
        }
        getActivity().runOnUiThread(updateScannedPackagesDataRunnable);
    }

    private Runnable updateScannedPackagesDataRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void setShouldReset(boolean shouldReset) {
        this.shouldReset = shouldReset;
    }

    /**
     * A null or empty package list counts as a failed validation; otherwise the results screen
     * opens with this fragment as its main view.
     */
    private void showResultsView(List<DispatchFedExPackagesItem> packages){
        if(packages != null && packages.size() > 0){
            PhoneFedExPickupDispatchResultFragment fragment = new PhoneFedExPickupDispatchResultFragment();
            fragment.setPackages(packages);
            fragment.setMainView(this);
            ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneFedExPickupDispatchResultFragment.TAG, true, TAG);
        }else{
            showToast(getString(R.string.error_message_unable_to_validate));
        }
    }

    // region SHOW DISPATCH SELECTION DIALOG RUNNABLE

    private Runnable showDispatchSelectionDialogRunnable = new Runnable() {
        // Opens the dispatch selection screen with the ids scanned so far and this fragment as its
        // main view.
        @Override
        public void run() {
            PhoneDispatchSelectionFragment fragment = new PhoneDispatchSelectionFragment();
            fragment.setMainView(PhoneFedExPickupMainFragment.this);
            fragment.setPackageIds(adapter.getPackageIds());
            ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneDispatchSelectionFragment.TAG, true, TAG);
        }
    };

    // endregion

    private void showDispatchSelectionDialog(){
        // The detached check keeps getActivity from returning null before the runnable is posted.
        if(!isAdded()){
            return;
        }
        getActivity().runOnUiThread(showDispatchSelectionDialogRunnable);
    }

    /**
     * The progress indicator stays up until dispatchFedExPackagesCb hides it; the else branch
     * sends BERGEN to its own endpoint, and all three calls share the same callback.
     */
    private void dispatchPackages(){
        showProgress(getString(R.string.label_loader_dispatch_packages));
        if(dispatchMode == DispatchMode.FEDEX) {
            api.dispatchFedExPackages(adapter.getPackageIds(), dispatchFedExPackagesCb);
        }else if(dispatchMode == DispatchMode.DHL){
            api.dispatchDhlPackages(adapter.getPackageIds(), dispatchFedExPackagesCb);
        }else{
            api.dispatchBergenPackages(adapter.getPackageIds(), dispatchFedExPackagesCb);
        }
    }

    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the fragment; the scan timers and adapter updates run on that thread.
     */
    private Handler handler = new Handler();
}
