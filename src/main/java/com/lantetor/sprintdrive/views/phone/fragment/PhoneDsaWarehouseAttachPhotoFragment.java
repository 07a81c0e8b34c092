/*
 * Shows a live camera preview for one barcode and lets the user switch the torch, cycle the zoom,
 * take a photo, mark the barcode as damaged and save the shot. onResume opens the camera, picks a
 * preview size and registers the surface callback that starts the preview. A capture stores the
 * JPEG bytes, freezes the preview and shows the photo-taken menu. Save runs SavePhotoTask, which
 * shrinks and writes the image, records it against the barcode and goes back. onStop releases the
 * camera, and the barcode given to setBarcode keys every damaged-list and attachment lookup.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaAttachPhotoFragmentCallback;

import java.io.IOException;
import java.util.List;

public class PhoneDsaWarehouseAttachPhotoFragment extends BaseFragment {

	public static final String TAG = PhoneDsaWarehouseAttachPhotoFragment.class.getSimpleName();

	private IPhoneDsaAttachPhotoFragmentCallback callback;

	private String barcode;

	/**
	 * Screen size in portrait terms, so width is never larger than height; a landscape 1920x1080
	 * screen is stored as width 1080, height 1920.
	 */
	private int width;
	private int height;

	private ViewGroup rlButtonPanel;
	private RelativeLayout rlDamaged;

	private ViewGroup menuPhotoTaken;
	private SurfaceView svCameraView;
	private ImageView ivDamaged;
	private TextView tvDamaged;

	private ImageView ivFlash;
	private ImageView ivZoom;

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Starts the preview only once the camera is open, and keeps the holder so a later
	 * initCameraModules can start the preview directly when the surface already exists.
	 */
	private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (camera == null) {
				return;
			}

			PhoneDsaWarehouseAttachPhotoFragment.this.holder = holder;
			startCamera();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}
	};

	/**
	 * JPEG bytes from the last capture; photoTaken blocks further captures and decides whether the
	 * photo-taken menu is shown.
	 */
	private byte[] photoData;
	private boolean photoTaken;
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			hideProgress();

			Log.d(TAG, "onPictureTaken=" + (data != null ? data.length : 0));
			photoData = data;

			// The preview stays stopped, keeping the captured frame on screen, until Discard
			// restarts it.
			camera.stopPreview();
			photoTaken = true;

			renderButtonPanel();
		}
	};

	/**
	 * zoomIndex cycles through 0, 1 and 2 and, with maxZoom read from the camera parameters, is
	 * turned into the zoom value to apply.
	 */
	private boolean torch;
	private int zoomIndex = 0;
	private int maxZoom = 0;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;

		// Swap so the portrait ratio used in initCameraModules is always at most 1.
		if (width > height) {
			width = height;
			height = dm.widthPixels;
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_phone_dsa_attach_photo, null);

		rlButtonPanel = (ViewGroup) v.findViewById(R.id.rlButtonPanel);
		rlDamaged = (RelativeLayout) v.findViewById(R.id.rlDamaged);
		rlDamaged.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isAdded()) {
					return;
				}

				// Toggles membership: a barcode already in the stored damaged list is removed,
				// otherwise it is added.
				List<String> barcodes = DsaWarehousePickupData.getDamagedBarcodes(getContext());
				if (barcodes.contains(barcode)) {
					DsaWarehousePickupData.removeFromDamagedBarcodes(getContext(), barcode);
				} else {
					DsaWarehousePickupData.addToDamagedBarcodes(getContext(), barcode);
				}
				renderDamaged();
			}
		});

		menuPhotoTaken = (ViewGroup) v.findViewById(R.id.menuPhotoTaken);
		svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
		ivDamaged = (ImageView) v.findViewById(R.id.ivDamaged);
		tvDamaged = (TextView) v.findViewById(R.id.tvDamaged);

		ivFlash = (ImageView) v.findViewById(R.id.ivFlash);
		ivFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (camera == null) {
					return;
				}
				torch = !torch;
				renderTorch();

				Camera.Parameters parameters = camera.getParameters();
				if (torch) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} else {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				camera.setParameters(parameters);
			}
		});

		ivZoom = (ImageView) v.findViewById(R.id.ivZoom);
		ivZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (camera == null) {
					return;
				}
				zoomIndex++;
				// Steps 0 → 1 → 2 → 0 on each press; the index and maxZoom are passed to
				// CameraUtils.getZoomvalue to get the value to apply.
				if (zoomIndex >= 3) {
					zoomIndex = 0;
				}
				int zoomValue = CameraUtils.getZoomvalue(maxZoom, zoomIndex);
				Log.d(TAG,"zoomValue=" + zoomValue);

				Camera.Parameters parameters = camera.getParameters();
				parameters.setZoom(zoomValue);
				camera.setParameters(parameters);
			}
		});

		Button btnCapture = (Button) v.findViewById(R.id.btnCapture);
		btnCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPressCapture();
			}
		});

		Button btnDiscard = (Button) v.findViewById(R.id.btnDiscard);
		btnDiscard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the live preview, clears photoTaken and removes the barcode from the
				// damaged list, so a damaged mark has to be set again for the next shot.
				if (camera != null) {
					camera.startPreview();
				}
				photoTaken = false;
				DsaWarehousePickupData.removeFromDamagedBarcodes(getContext(), barcode);

				renderButtonPanel();
				renderDamaged();
			}
		});

		Button btnSave = (Button) v.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving needs bytes from a finished capture; otherwise an error dialog is shown
				// and nothing is written.
				if (photoData == null || photoData.length <= 0) {
					DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_message_empty_photo),
							getString(R.string.button_ok), null);

				} else {
					savePhotoToFile();
				}
			}
		});

		FontUtils.setTypeFaceForViews(new TextView[]{tvDamaged}, new TextView[]{btnCapture, btnDiscard, btnSave}, new TextView[0]);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		setActionBarDrawerToggleIndicatorEnabled(false);

		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_attach_photo)));

		// Set while this screen is visible and reset in onStop.
		AppData.getInstance().setFinishingSprint(true);

		renderButtonPanel();
		renderDamaged();
		// The views are rendered before the camera opens, so the panel reflects photoTaken even if
		// opening the camera fails.
		initCameraModules();
	}

	@Override
	public void onStop() {
		// Releasing the camera here pairs with Camera.open in onResume; camera is nulled so the
		// button listeners do nothing until the next resume.
		resetCameraModules();

		setActionBarDrawerToggleIndicatorEnabled(true);
		AppData.getInstance().setFinishingSprint(false);

		super.onStop();
	}

	public void setCallback(IPhoneDsaAttachPhotoFragmentCallback callback) {
		this.callback = callback;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	@SuppressWarnings("deprecation")
	private void initCameraModules() {
		// Screen ratio in portrait form, e.g. 1080 / 1920 = 0.5625.
		float ratio = (float) width / (float) height;
		Log.d(TAG, "initCameraModules targetSize=" + width + ", " + height + ", ratio=" + ratio);

		try {
			camera = Camera.open();

			List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

			// pick the preview size whose portrait aspect ratio is closest to the screen's
			int bestIndex = 0;
			// Both ratios lie in (0, 1], so every difference is below 1 and every size is a
			// candidate; because the test is <=, a later size with an equal match replaces an
			// earlier one. A 1920x1080 preview gives 1080 / 1920 = 0.5625 and a match of 0 against
			// that screen.
			float bestMatch = 1;
			for (int i = 0; i < sizes.size(); i++) {
				Camera.Size size = sizes.get(i);

				int previewWidth = size.width;
				int previewHeight = size.height;
				// compare in portrait orientation
				if (previewWidth > previewHeight) {
					previewWidth = previewHeight;
					previewHeight = size.width;
				}

				float tRatio = (float) previewWidth / (float) previewHeight;
				float currentMatch = Math.abs(ratio - tRatio);

				Log.d(TAG, "previewWidth=" + previewWidth + ", previewHeight=" + previewHeight
						+ ", tRatio=" + tRatio + ", currentMatch=" + currentMatch);

				if (currentMatch <= bestMatch) {
					bestMatch = currentMatch;
					bestIndex = i;
				}
			}

			Camera.Parameters parameters = camera.getParameters();
			maxZoom = parameters.getMaxZoom();

			int bestWidth = sizes.get(bestIndex).width;
			int bestHeight = sizes.get(bestIndex).height;
			Log.d(TAG, "bestIndex=" + bestIndex + ", bestWidth=" + bestWidth + ", bestHeight=" + bestHeight);

			parameters.setPreviewSize(bestWidth, bestHeight);
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}

			camera.setParameters(parameters);
			camera.setDisplayOrientation(CameraUtils.getPortraitOrientation(getActivity(), camera));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The callback is removed again in resetCameraModules, so each resume registers it once.
		if (svCameraView != null) {
			SurfaceHolder sh = svCameraView.getHolder();
			if (sh != null) {
				sh.addCallback(surfaceHolderCallback);
			}
		}

		// When the surface already exists from an earlier resume, surfaceCreated is not called
		// again, so the preview is started here with the stored holder.
		if (holder != null && camera != null) {
			startCamera();
		}
	}

	/**
	 * Requires a non-null camera and holder; both callers check the camera, and holder is set
	 * before either of them runs.
	 */
	private void startCamera() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void resetCameraModules() {
		if (svCameraView != null) {
			SurfaceHolder sh = svCameraView.getHolder();
			if (sh != null) {
				sh.removeCallback(surfaceHolderCallback);
			}
		}

		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void renderButtonPanel() {
		if (!isAdded()) {
			return;
		}

		// runOnUiThread runs the runnable immediately when called on the UI thread and posts it
		// otherwise.
		getActivity().runOnUiThread(renderButtonPanelRunnable);
	}

	private Runnable renderButtonPanelRunnable = new Runnable() {
		@Override
		public void run() {
			if (photoTaken) {
				Log.d(TAG, "renderButtonPanel photoTaken=true");
				menuPhotoTaken.setVisibility(View.VISIBLE);

			} else {
				Log.d(TAG, "renderButtonPanel photoTaken=false");
				menuPhotoTaken.setVisibility(View.GONE);
			}
		}
	};

	private void renderDamaged() {
		if (!isAdded()) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the stored damaged list on each render, so the checkbox always follows the
				// persisted state for this barcode.
				boolean damaged = DsaWarehousePickupData.getDamagedBarcodes(getContext()).contains(barcode);
				if (damaged) {
					ivDamaged.setImageResource(R.drawable.check_square_60_000000);
				} else {
					ivDamaged.setImageResource(R.drawable.square_60_000000);
				}
			}
		});
	}

	private void renderTorch() {
		if (!isAdded()) {
			return;
		}

		if (ivFlash != null) {
			if (torch) {
				ivFlash.setImageResource(R.drawable.lightbulb_outline_30_ffffff);
			} else {
				ivFlash.setImageResource(R.drawable.lightbulb_30_ffffff);
			}
		}
	}

	private void onPressCapture() {
		if (!isAdded()) {
			return;
		}

		// Ignores presses while a photo is shown or without a camera, so takePicture is never
		// started twice for one shot.
		if (!photoTaken && camera != null) {
			showProgress(getString(R.string.label_loader_processing_photo));

			// Only the JPEG callback is given; pictureCallback hides the progress shown above.
			camera.takePicture(null, null, null, pictureCallback);
		}
	}

	private void savePhotoToFile() {
		SavePhotoTask savePhotoTask = new SavePhotoTask();
		savePhotoTask.execute();
	}

	private class SavePhotoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.label_loader_saving_photo));
		}

		@Override
		protected String doInBackground(Void... params) {
			// Decodes the captured JPEG and scales it to a quarter of each side, e.g. 4000x3000
			// becomes 1000x750.
			Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);

			int w = bmp.getWidth() / 4;
			int h = bmp.getHeight() / 4;
			bmp = Bitmap.createScaledBitmap(bmp, w, h, true);

			// The file name is the current time in milliseconds, and 90 is passed as the rotation
			// to apply when writing.
			String filePath = ImageUtils.saveBmpToFileWithRotation(getActivity(), bmp,
					System.currentTimeMillis() + ".jpg", 90);

			// The attachment and the scanned mark are recorded only when a non-empty path came
			// back.
			if (filePath != null && filePath.length() > 0) {
				DsaWarehousePickupData.addToBarcodeAttachments(getContext(), barcode, filePath);
				DsaWarehousePickupData.addToScannedBarcodes(getContext(), barcode);
			}

			return filePath;
		}

		@Override
		protected void onPostExecute(String filePath) {
			hideProgress();

			if (filePath != null && filePath.length() > 0 && callback != null) {
				callback.onSavedPhoto();
			}

			// Leaves the screen whether or not the save produced a file; the callback is notified
			// only on success.
			getActivity().onBackPressed();
		}
	}
}
