/*
 * Runs the phone express-pickup screen, which scans in two stages. The camera passes barcodes
 * through processor into handleScannedCode. That method first sends a tracking id to the
 * express-pickup API and, once that succeeds, passes the next code and the returned package id to
 * an ExpressPickupSyncManager. isTrackingScanned is the shared stage flag: the API callback sets
 * it, onExpressPickupSyncOk clears it, and renderHints shows it in the scan panel and label. The
 * bottom button either exits or assigns the returned load list to the vehicle;
 * renderButtonRunnable and onPressBack choose between these from the same state. Camera and
 * detector are built in onResume and released in onStop, while the two beep players live from
 * onCreate to onDestroy.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AssignLoadListResponse;
import com.lantetor.sprintdrive.api.ExpressPickupResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ExpressPickupSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IExpressPickupSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.CameraSource;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneExpressPickupScanFragmentCallback;

import java.io.IOException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as both the scan-fragment callback, which receives the load list id, and the sync manager
 * callback, which ends the second scan stage.
 */
public class PhoneExpressPickupFragment
		extends BaseFragment
		implements
			IPhoneExpressPickupScanFragmentCallback,
			IExpressPickupSyncManagerCallback {
	public static final String TAG = PhoneExpressPickupFragment.class.getSimpleName();
	
	
	private AppData appData;
	private SprintDriveAPIWrapper api;
	private boolean isSubmenu;
	/**
	 * False while a tracking id is expected, and true once the API has accepted one and a tag scan
	 * is expected; it selects the branch taken in handleScannedCode.
	 */
	private boolean isTrackingScanned;
	/**
	 * Package id from the last successful tracking lookup, kept as a string for the sync manager
	 * and cleared when a sync succeeds.
	 */
	private String packageId;
	/**
	 * Load list id offered for assignment, set by setVehicle_load_list_id or by the tracking
	 * response; it is cleared after a successful assign so the button turns to exit.
	 */
	private String vehicle_load_list_id;
	/**
	 * Vehicle id from the tracking response, with an empty string stored as null; a non-null value
	 * makes renderButtonRunnable show exit and keeps onPressBack from assigning.
	 */
	private String vehicle_id;
	
	/**
	 * Screen size in pixels, read in onCreate and requested as the camera preview size.
	 */
	private int width, height;
	private boolean torch;
	/**
	 * Cycles through 0, 1 and 2 on each zoom tap and is turned into a camera zoom value together
	 * with maxZoom.
	 */
	private int zoomIndex;
	private int maxZoom = 99;
	/**
	 * Set by surfaceCreated and cleared by deinitCameraModules; it tells initCameraModules whether
	 * it must start the camera itself.
	 */
	private boolean isSurfaceCreated;
	/**
	 * Set for a short time after a hit so that repeated detections of the same code are ignored;
	 * see delayScan.
	 */
	private boolean disableScan;
	
	private Button btnAssignLoad;
	private LinearLayout llExpressPickupScanPanel;
	private TextView tvVehicleIdLabel;
	private TextView tvVehicleIdValue;
	private TextView tvZoneIdLabel;
	private TextView tvZoneIdValue;
	private TextView tvLoadListIdLabel;
	private TextView tvLoadListIdValue;
	private TextView tvSortOrderLabel;
	private TextView tvSortOrderValue;
	private ImageView ivFlash;
	private ImageView ivZoom;
	private ImageView ivClear;
	private TextView tvScanLabel;
	private TextView tvScannedBarcode;
	
	private SurfaceView svCameraView;
	private CameraSource cameraSource;
	private BarcodeDetector barcodeDetector;
    /**
     * Blocks further beeps from playBeep until three seconds after the last sound has ended.
     */
    private boolean isPlaying;
    private MediaPlayer successMp;
	private MediaPlayer errorMp;
    
	public static final int REQUEST_PERMISSION_CAMERA = 2001;
	
	
	/**
	 * Created anew for each tag scan from the current load list id, package id and tag.
	 */
	private ExpressPickupSyncManager expressPickupSyncManager;
	
	
	/**
	 * Shows EXIT when a load list is already stored, when there is no load list id to offer, or
	 * when the package already has a vehicle; otherwise it shows the assign label with the id. The
	 * && binds before the ||, so for example stored id 0, field "42" and vehicle_id null give
	 * "assign 42" in the pickup colour.
	 */
	private Runnable renderButtonRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "appData.getVehicle_load_list_id="+AppStateUtils.getVehicle_load_list_id(getContext())+", vehicle_load_list_id="+vehicle_load_list_id);
			if(AppStateUtils.getVehicle_load_list_id(getContext()) != null &&
					AppStateUtils.getVehicle_load_list_id(getContext()) != 0 ||
					vehicle_load_list_id == null ||
					vehicle_load_list_id.length() <= 0 || 
					vehicle_id != null) {
				btnAssignLoad.setText(getString(R.string.button_all_caps_exit));
				btnAssignLoad.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_button_assign_load));
			} else {
				btnAssignLoad.setText(getString(R.string.button_assign_load) + " " + vehicle_load_list_id);
				btnAssignLoad.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_button_pickup));
			}
		}
	};
	
	
	/**
	 * Handles the assign call that onPressBack starts.
	 */
	private Callback<AssignLoadListResponse> assignLoadListResponseCallback =
			new Callback<AssignLoadListResponse>() {
				@Override
				public void onResponse(Call<AssignLoadListResponse> call, Response<AssignLoadListResponse> response) {
					// The response is handled while paused too; it is dropped only once the
					// fragment is no longer added.
					if(!isAdded())
						return;
					hideProgress();
					AssignLoadListResponse body = response.body();
					if(body != null) {
						if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
							showToast(String.format(getString(R.string.dialog_message_assign_success), vehicle_load_list_id));
							// The id is stored in memory and in persisted app state;
							// renderButtonRunnable and onPressBack read the persisted one, so from
							// now on the button exits to the sprint list.
							appData.setVehicle_load_list_id(Long.parseLong(vehicle_load_list_id));
							AppStateUtils.setVehicle_load_list_id(getContext(), Long.parseLong(vehicle_load_list_id));
							vehicle_load_list_id = null;
							// Re-renders the button; with the stored id now non-zero it shows
							// EXIT.
							getActivity().runOnUiThread(vehicleLoadListRenderer);
						} else {
							DialogUtils.displayAlert(
									getActivity(), 
									getString(R.string.dialog_title_error), 
									body.error_message, 
									getString(R.string.button_ok), 
									null);	
						}
					} else {
						DialogUtils.displayAlert(
								getActivity(), 
								getString(R.string.dialog_title_error), 
								getString(R.string.error_message_default), 
								getString(R.string.button_ok), 
								null);
					}
				}
	
				@Override
				public void onFailure(Call<AssignLoadListResponse> call, Throwable t) {
					// Progress is hidden before the pause check, so the loader is taken down even
					// when the error is dropped.
					hideProgress();
					if(isPaused)
						return;
					String error_message = getString(R.string.error_message_default);
					if(t instanceof UnknownHostException) {
						error_message = getString(R.string.error_message_connection_default);
					}
					DialogUtils.displayAlert(
							getActivity(), 
							getString(R.string.dialog_title_error), 
							error_message, 
							getString(R.string.button_ok), 
							null);
				}
		};
	
	
	private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Stays true until deinitCameraModules clears it, which lets initCameraModules start the
			// camera directly on a resume without a stop.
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
	
	
	/**
	 * Runs three seconds after a sound ends, posted by onCompletionListener, and allows the next
	 * beep.
	 */
	private Runnable mediaToggle = new Runnable() {
		@Override
		public void run() {
			isPlaying = false;
		}
		
	};
	
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			handler.postDelayed(mediaToggle, 3000);
		}
	};
	
	
	/**
	 * Handles the tracking-id lookup that handleScannedCode starts in its first stage.
	 */
	private Callback<ExpressPickupResponse> expressPickupResponseCallback =
			new Callback<ExpressPickupResponse>() {
				@Override
				public void onResponse(Call<ExpressPickupResponse> call, Response<ExpressPickupResponse> response) {
					if(!isAdded())
						return;
					hideProgress();
					ExpressPickupResponse body = response.body();
					if(body != null) {
						if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
							Log.d(TAG, "expressPickupResponseCallback package_id="+body.package_id+", sort_order="+body.sort_order);
							packageId = Long.toString(body.package_id);
							
							// All four values are reset to the default string first, so fields
							// missing from this response don't keep values from an earlier
							// package.
							tvVehicleIdValue.setText(getString(R.string.default_string));
							tvZoneIdValue.setText(getString(R.string.default_string));
							tvLoadListIdValue.setText(getString(R.string.default_string));
							tvSortOrderValue.setText(getString(R.string.default_string));
							
							vehicle_id = response.body().vehicle_id;
							if(vehicle_id != null) {
								if(vehicle_id.length() > 0) {
									tvVehicleIdValue.setText(vehicle_id);	
								} else {
									vehicle_id = null;
								}
							}
							
							Integer zone_number = body.zone_number;
							if(zone_number != null) {
								tvZoneIdValue.setText(Integer.toString(zone_number));
							}
							
							// Replaces any id passed in through setVehicle_load_list_id, and sets
							// it to null when the response has none.
							vehicle_load_list_id = body.vehicle_load_list_id;
							if(vehicle_load_list_id != null && vehicle_load_list_id.length() > 0) {
								tvLoadListIdValue.setText(vehicle_load_list_id);
							}
							
							String sortOrder = body.sort_order;
							if(sortOrder != null && sortOrder.length() > 0) {
								tvSortOrderValue.setText(sortOrder);
							}
							
							// Switches handleScannedCode to the tag stage for the next scan.
							isTrackingScanned = true;
							
							renderHints();
							
							AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
							
							// When tags are skipped, a fake SKIP_RFID_TAG scan is fed through
							// handleScannedCode after the configured delay, so the sync runs
							// without a real tag.
							if(appSettings.shouldSkipRfidTag()) {
								renderScanLabel(getString(R.string.label_loader_skipping_tag));
								handler.postDelayed(skipRfidTagRunnable, appSettings.getSkipRfidTagDelayDuration());
							}
						} else {
							showToast(body.error_message);
						}
					} else {
						showToast(getString(R.string.error_message_default));
					}
				}
		
				@Override
				public void onFailure(Call<ExpressPickupResponse> call, Throwable t) {
					hideProgress();
					if(isPaused)
						return;
					if(t instanceof UnknownHostException) {
						showToast(getString(R.string.error_message_connection_default));
					} else {
						showToast(getString(R.string.error_message_default));
					}
				}
		};
	
    
    /**
     * Receives detector results and uses only the first barcode of each batch.
     */
    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
		@Override
		public void release() {
			
		}

		@Override
		public void receiveDetections(Detector.Detections<Barcode> detections) {
			SparseArray<Barcode> barcodes = detections.getDetectedItems();
            if(barcodes.size() != 0) {
            	// The throttle check and the delay apply only when something was detected, so
            	// empty frames don't affect the throttle.
            	if(disableScan) {
            		return;
            	}
            	
            	// The throttle is set before the code is handled, so detections that arrive in the
            	// meantime are dropped.
            	delayScan();
            	
            	String scannedCode = barcodes.valueAt(0).displayValue;
            	handleScannedCode(scannedCode);
            }
		}
	};
	
	
	/**
	 * The scan panel is visible only in the tag stage; the label asks for either a tracking id or
	 * a tag.
	 */
	private Runnable renderHintsRunnable = new Runnable() {
		@Override
		public void run() {
			if(isTrackingScanned) {
				llExpressPickupScanPanel.setVisibility(View.VISIBLE);
				tvScanLabel.setText(R.string.label_express_pickup_scan_sprinttag);
			} else {
				llExpressPickupScanPanel.setVisibility(View.INVISIBLE);
				tvScanLabel.setText(R.string.label_express_pickup_scan_tracking_id);
			}
		}
	};
	
	
	/**
	 * A single shared runnable holds the last label set, so if renderScanLabel is called twice
	 * before the first post runs, only the newer text is shown.
	 */
	private SetScanLabelRunnable renderScanLabel = new SetScanLabelRunnable();
	private class SetScanLabelRunnable implements Runnable {
		private String label;
		void setLabel(String label) {
			this.label = label;
		}
		@Override
		public void run() {
			tvScanLabel.setText(label);
		}
	}
	
	
	private Runnable scanEnable = new Runnable() { 
		public void run() {
			disableScan = false;
			Log.d(TAG, "delayScan false");
		};
	};
	
	/**
	 * Posted to the UI thread by delayScan; it schedules scans to be re-enabled after 1.5 seconds,
	 * so a hit blocks scanning for at least that long.
	 */
	private Runnable scanDelayToggle = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(scanEnable, 1500);
		}
	};
	
	
	private Runnable vehicleLoadListRenderer = new Runnable() {
		@Override
		public void run() {
			renderButton();
		}
	};
	
	
	/**
	 * handleScannedCode compares against this same literal to keep it out of the scanned-barcode
	 * text, so both must match.
	 */
	private Runnable skipRfidTagRunnable = new Runnable() {
		@Override
		public void run() {
			handleScannedCode("SKIP_RFID_TAG");
		}
	};
	
	
	/**
	 * Created when the fragment is constructed, so delayed runnables run on that thread's looper.
	 */
	private Handler handler = new Handler();
	
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appData = AppData.getInstance();
		api = SprintDriveAPIWrapper.getInstance(getContext());
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
		
		// Both players share onCompletionListener, so either sound starts the three-second beep
		// lockout; they are released only in onDestroy.
		successMp = MediaPlayer.create(getActivity(), R.raw.beep);
		successMp.setOnCompletionListener(onCompletionListener);
		
		errorMp = MediaPlayer.create(getActivity(), R.raw.error);
		errorMp.setOnCompletionListener(onCompletionListener);
		
		// A newly created fragment starts in the tracking-id stage with no package.
		isTrackingScanned = false;
		packageId = null;
	}
	
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_phone_express_pickup, null);
		
		llExpressPickupScanPanel = (LinearLayout)v.findViewById(R.id.llExpressPickupScanPanel);
		// The panel starts hidden; renderHintsRunnable shows it once a tracking id is accepted.
		llExpressPickupScanPanel.setVisibility(View.INVISIBLE);
		
		View rlCameraControlsPanel = v.findViewById(R.id.rlCameraControlsPanel);
		rlCameraControlsPanel.setVisibility(View.INVISIBLE);
		
		tvVehicleIdLabel = (TextView)v.findViewById(R.id.tvVehicleIdLabel);
		tvVehicleIdValue = (TextView)v.findViewById(R.id.tvVehicleIdValue);
		
		tvZoneIdLabel = (TextView)v.findViewById(R.id.tvZoneIdLabel);
		tvZoneIdValue = (TextView)v.findViewById(R.id.tvZoneIdValue);
		
		tvLoadListIdLabel = (TextView)v.findViewById(R.id.tvLoadListIdLabel);
		tvLoadListIdValue = (TextView)v.findViewById(R.id.tvLoadListIdValue);
		
		tvSortOrderLabel = (TextView)v.findViewById(R.id.tvSortOrderLabel);
		tvSortOrderValue = (TextView)v.findViewById(R.id.tvSortOrderValue);
		
		tvScanLabel = (TextView)v.findViewById(R.id.tvScanLabel);
		tvScannedBarcode = (TextView)v.findViewById(R.id.tvScannedBarcode);
		TextViewCompat.setAutoSizeTextTypeWithDefaults(tvScannedBarcode, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
		// Tapping the barcode text, like tapping the clear icon, asks before erasing it, and only
		// when there is text.
		tvScannedBarcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tvScannedBarcode.length() > 0) {
					promptClearBarcode();
				}
			}
		});
		
		svCameraView = (SurfaceView)v.findViewById(R.id.svCameraView);
		
		ivFlash = (ImageView)v.findViewById(R.id.ivFlash);
		ivFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon and the camera flash follow the toggled flag; cameraSource must exist,
				// which holds between onResume and onStop.
				torch = !torch;
				renderTorch();
				
				if(torch) {
					cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} else {
					cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
			}
		});
		
		ivZoom = (ImageView)v.findViewById(R.id.ivZoom);
		ivZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps 0 → 1 → 2 → 0; the step and maxZoom (99) give the value passed to the
				// camera.
				zoomIndex++;
				if(zoomIndex >= 3) {
					zoomIndex = 0;
				}
				
				int realZoomValue = CameraUtils.getZoomvalue(maxZoom, zoomIndex);
				cameraSource.setZoom(realZoomValue);
			}
		});
		
		ivClear = (ImageView)v.findViewById(R.id.ivClear);
		ivClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tvScannedBarcode.length() > 0) {
					promptClearBarcode();
				}
			}
		});
		
		btnAssignLoad = (Button)v.findViewById(R.id.btnAssignLoad);
		btnAssignLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's label, set in renderButtonRunnable, and its action, chosen in
				// onPressBack, depend on the same stored and scanned ids.
				onPressBack();
			}
		});
		
		FontUtils.setTypeFaceForViews(new TextView[] {tvVehicleIdLabel, tvVehicleIdValue, tvZoneIdLabel, tvLoadListIdLabel, tvSortOrderLabel, tvScanLabel},
				new TextView[] {btnAssignLoad, tvZoneIdValue, tvLoadListIdValue, tvSortOrderValue, tvScannedBarcode}, new TextView[] {});
		
		return v;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// In a submenu the drawer indicator is hidden while this screen is shown and restored in
		// onStop.
		if(isSubmenu) {
			setActionBarDrawerToggleIndicatorEnabled(false);
		}
		
		BaseSprintDriveActivity sprintDriveActivity = (BaseSprintDriveActivity)getActivity();
		ActionBar actionBar = sprintDriveActivity.getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_express_pickup)));
		
		// The camera is set up first; the render calls then restore hints, button and torch icon
		// from fields that survive stop and resume.
		initCameraModules();
		renderHints();
		renderButton();
		renderTorch();
	}
	
	
	@Override
	public void onStop() {
		// Camera and detector are released on every stop and rebuilt on the next resume.
		deinitCameraModules();
		
		if(isSubmenu) {
			setActionBarDrawerToggleIndicatorEnabled(true);
		}
		super.onStop();
	}
	
	
	@Override
	public void onDestroy() {
		successMp.release();
		errorMp.release();
		super.onDestroy();
	}
	
	
	public void setSubmenu(boolean isSubmenu) {
		this.isSubmenu = isSubmenu;
	}
	

	@Override
	public void setVehicle_load_list_id(String vehicle_load_list_id) {
		Log.d(TAG, "setVehicle_load_list_id="+vehicle_load_list_id);
		this.vehicle_load_list_id = vehicle_load_list_id;
	}


	@Override
	public void showMessage(String message) {
		if(!isAdded()) {
			Log.d(TAG, "showMessage fragment is not added");
			return;
		}
		Log.d(TAG, "showMessage");
		showProgress(message);
	}


	@Override
	public void onExpressPickupSyncOk() {
		if(!isAdded()) {
			Log.d(TAG, "onExpressPickupSyncOk fragment is not added");
			return;
		}
		Log.d(TAG, "onExpressPickupSyncOk");
		hideProgress();
		isTrackingScanned = false;
		packageId = null;
		renderHints();
		showToast(getString(R.string.dialog_message_pickup_success));
	}


	@Override
	public void onExpressPickupSyncFailed(String error_message) {
		if(!isAdded()) {
			Log.d(TAG, "onExpressPickupSyncFailed fragment is not added");
			return;
		}
		Log.d(TAG, "onExpressPickupSyncFailed");
		hideProgress();
		showToastLong(error_message);
	}
	
	
	/**
	 * Detector and source are created only if missing, so each resume after onStop builds fresh
	 * ones, and a new source resets the torch flag to off to match.
	 */
	private void initCameraModules() {
		if(barcodeDetector == null) {
			barcodeDetector = new BarcodeDetector.Builder(getActivity())
					.setBarcodeFormats(Barcode.ALL_FORMATS)
					.build();
		}
		
		if(cameraSource == null) {
			cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
		            .setRequestedPreviewSize(width, height)
		            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
		            .build();
			torch = false;
		}
		
		if(svCameraView != null) {
			SurfaceHolder sh = svCameraView.getHolder();
			if(sh != null) {
				// The callback is added on each call and removed in deinitCameraModules, so there
				// is one registration per resume.
				sh.addCallback(surfaceHolderCallback);
			}
		}
		
		// Set again on each resume because deinitCameraModules clears it.
		barcodeDetector.setProcessor(processor);
		
		// surfaceCreated fires only when the surface is made. If it already exists, e.g. on a
		// resume after a pause, the camera is started here instead.
		if(isSurfaceCreated) {
			startCamera();
		}
	}
	
	
	private void deinitCameraModules() {
		if(svCameraView != null) {
			SurfaceHolder sh = svCameraView.getHolder();
			if(sh != null) {
				sh.removeCallback(surfaceHolderCallback);
			}
		}
		// Cleared here so a later initCameraModules waits for the next surfaceCreated.
		isSurfaceCreated = false;
		
		if(cameraSource != null) {
			// Stopped before it is released; cameraSource then stays null until the next
			// initCameraModules.
			cameraSource.stop();
	        cameraSource.release();
	        cameraSource = null;
		}
        
        if(barcodeDetector != null) {
        	barcodeDetector.setProcessor(null);
        	barcodeDetector.release();
        	barcodeDetector = null;
        }
	}
	
	
	/**
	 * Without camera permission this returns silently, and start failures are only logged, leaving
	 * the preview blank.
	 */
	private void startCamera() {
		try {
			if(ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) !=
					PackageManager.PERMISSION_GRANTED) {
				return;
			}
        	cameraSource.start(svCameraView.getHolder());
		} catch (IOException ex) {
			Log.d(TAG, ex.getMessage());
		} catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
	}
	
	
	private void playBeep(boolean success) {
		// The flag is set before the sound starts and cleared three seconds after it completes,
		// through mediaToggle.
		if(isPlaying) {
			return;
		}
		isPlaying = true;
		if(success) {
			if(!successMp.isPlaying())
				successMp.start();
		} else {
			if(!errorMp.isPlaying())
				errorMp.start();
		}
	}
	
	
	/**
	 * Each render helper does nothing when detached and posts its runnable to the UI thread, so it
	 * can be called from detector or network callbacks.
	 */
	private void renderHints() {
		if(!isAdded())
			return;
		getActivity().runOnUiThread(renderHintsRunnable);
	}
	
	
	private void renderScanLabel(String label) {
		if(!isAdded())
			return;
		renderScanLabel.setLabel(label);
		getActivity().runOnUiThread(renderScanLabel);
	}
	
	
	private void renderButton() {
		if(!isAdded())
			return;
		getActivity().runOnUiThread(renderButtonRunnable);
	}
	
	
	/**
	 * Called from receiveDetections; scanning is disabled at once, while re-enabling goes through
	 * scanDelayToggle and then scanEnable.
	 */
	private void delayScan() {
		Log.d(TAG, "delayScan true");
		disableScan = true;
		getActivity().runOnUiThread(scanDelayToggle);
	}
	
	
	/**
	 * Chooses the action from the same state as renderButtonRunnable. A stored load list exits to
	 * the sprint list. A pending non-empty id, with no vehicle in the response and a vehicle set
	 * in appData, starts the assign call. Every other case goes to the dashboard tab, or back when
	 * in a submenu.
	 */
	private void onPressBack() {
		if(AppStateUtils.getVehicle_load_list_id(getContext()) != null && AppStateUtils.getVehicle_load_list_id(getContext()) != 0) {
			if(!isSubmenu) {
				((ITabbedPhoneView)getActivity()).switchToTab(MainMenuTab.SPRINT_LIST);
			} else {
				getActivity().onBackPressed();
			}
		} else if(vehicle_load_list_id != null) {
			if(appData.getVehicle_id() != null) {
				if(vehicle_load_list_id.length() > 0) {
					if(vehicle_id == null) {
						showProgress(getString(R.string.label_loader_assigning_load));
						// Progress stays up until assignLoadListResponseCallback hides it.
						api.assignLoadList(
								Long.toString(appData.getVehicle_id()), 
								Long.toString(appData.getUserData().driver_id), 
								vehicle_load_list_id, 
								assignLoadListResponseCallback);
					} else {
						if(!isSubmenu) {
							((ITabbedPhoneView)getActivity()).switchToTab(MainMenuTab.DASHBOARD);
						} else {
							getActivity().onBackPressed();
						}
					}
				} else {
					if(!isSubmenu) {
						((ITabbedPhoneView)getActivity()).switchToTab(MainMenuTab.DASHBOARD);
					} else {
						getActivity().onBackPressed();
					}
				}
				
			} else {
				if(!isSubmenu) {
					((ITabbedPhoneView)getActivity()).switchToTab(MainMenuTab.DASHBOARD);
				} else {
					getActivity().onBackPressed();
				}
			}
		} else {
			if(!isSubmenu) {
				((ITabbedPhoneView)getActivity()).switchToTab(MainMenuTab.DASHBOARD);
			} else {
				getActivity().onBackPressed();
			}
		}
	}
	
	
	/**
	 * In the tracking stage the code is sent to the API, and the result callback moves to the tag
	 * stage; in the tag stage the code, with the package id and load list id, starts a sync whose
	 * callbacks end the cycle.
	 */
	private void handleScannedCode(String scannedCode) {
		if(!isAdded())
			return;
		Log.d(TAG, "scannedCode="+scannedCode);
		if(!isTrackingScanned) {
			if(scannedCode.length() > 0) {
				// Only letters and digits are shown, e.g. "AB-12 3" displays as "AB123", but the
				// unchanged code is what goes to the API.
				String formattedCode = scannedCode.replaceAll("[^a-zA-Z0-9]", "");
				FragmentUtils.runOnUiThread(this, new Runnable() {
					@Override
					public void run() {
						// The skip marker reduces to SKIPRFIDTAG and is not written to the barcode
						// text, though the progress loader is still shown.
						if(!formattedCode.equalsIgnoreCase("SKIP_RFID_TAG".replaceAll("[^a-zA-Z0-9]", ""))) {
							tvScannedBarcode.setText(formattedCode);
						}
						showProgress(getString(R.string.label_loader_checking_tracking_id));
					}
				});
				
				playBeep(true);
				
				// Coordinates are sent as "0" when appData has no current location.
				String lat = "0";
				String lng = "0";
				
				Location location = appData.getCurrentLocation();
				if(location != null) {
					lat = Double.toString(location.getLatitude());
					lng = Double.toString(location.getLongitude());
				}
				api.expressPickupTrackingId(scannedCode, lat, lng, expressPickupResponseCallback);
			} else {
				showToast(getString(R.string.error_message_tracking_label_empty));
				playBeep(false);
			}	
		} else {
			if(scannedCode.length() > 0) {
				playBeep(true);
				getActivity().runOnUiThread(vehicleLoadListRenderer);
				// An empty or missing load list id is passed as null; any other value must parse
				// as a long.
				Long formatted_vehicle_load_list_id = null;
				if(vehicle_load_list_id != null && vehicle_load_list_id.length() > 0) {
					formatted_vehicle_load_list_id = Long.parseLong(vehicle_load_list_id);
				}
				expressPickupSyncManager = new ExpressPickupSyncManager(
						getContext(), 
						formatted_vehicle_load_list_id, 
						packageId, 
						scannedCode, 
						this);
				expressPickupSyncManager.start();
			} else {
				showToast(getString(R.string.error_message_sprinttag_empty));
				playBeep(false);
			}
		}
	}

	
	private void renderTorch() {
		if(!isAdded())
			return;
		if(ivFlash != null) {
			if(torch) {
				ivFlash.setImageResource(R.drawable.lightbulb_outline_30_ffffff);
			} else {
				ivFlash.setImageResource(R.drawable.lightbulb_30_ffffff);
			}
		}
	}
	
	
	/**
	 * On yes, only the displayed text is cleared; the stage, package id and load list id stay as
	 * they are.
	 */
	private void promptClearBarcode() {
		if(!isAdded()) 
			return;
		DialogUtils.showConfirmationDialog(
				getActivity(), 
				getString(R.string.dialog_title_warning), 
				getString(R.string.dialog_message_clear_scanned_barcode), 
				getString(R.string.button_yes), 
				getString(R.string.button_no), 
				new IConfirmDialogListener() {
					@Override
					public void onYesPress() {
						tvScannedBarcode.setText("");
					}
					
					@Override
					public void onNoPress() {
						
					}
				});
	}
	
	
}
