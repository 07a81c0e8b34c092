/*
 * Runs a camera screen that shows a live preview, toggles the torch, steps through three zoom
 * levels and captures one still photo, which the user then discards or saves. onResume opens and
 * configures the camera through initCameraModules, and onStop releases it through
 * resetCameraModules. The preview starts either from surfaceCreated or, when a surface holder is
 * already known, directly from initCameraModules. A capture stores the JPEG bytes in photoData and
 * sets photoTaken, which reveals the discard/save menu and blocks further captures. Saving runs
 * SavePhotoTask, which shrinks and writes the image, passes the file path to the callback and
 * leaves the screen.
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
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;

import java.io.IOException;
import java.util.List;

public class PhoneDsaCreatePhotoFragment extends BaseFragment
{
	public static final String TAG = PhoneDsaCreatePhotoFragment.class.getSimpleName();

	/**
	 * Set in onCreate to the screen size in portrait terms, so width is never larger than height.
	 */
	private int width;
	private int height;
	/**
	 * True while torch flash mode is requested; renderTorch reflects it in the ivFlash icon.
	 */
	private boolean torch;
	private ViewGroup rlButtonPanel;
	private ViewGroup menuPhotoTaken;
	private SurfaceView svCameraView;
	private ImageView ivFlash;
	private ImageView ivZoom;
	private Camera camera;
	/**
	 * Bytes from the last capture, read by SavePhotoTask on a background thread.
	 */
	private byte[] photoData;
	/**
	 * Recorded by surfaceCreated only while the camera is open; kept across resumes so
	 * initCameraModules can start the preview without waiting for that callback again.
	 */
	private SurfaceHolder holder;
	private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// Without an open camera the holder is not recorded, so no preview starts from this
			// surface.
			if (camera == null)
			{
				return;
			}
			PhoneDsaCreatePhotoFragment.this.holder = holder;
			startCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}
	};

	private IPhoneDsaCreateAttachmentCallback callback;
	/**
	 * Passed as the JPEG callback of takePicture; stopping the preview leaves the captured frame
	 * on screen while the user chooses to discard or save.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			hideProgress();
			Log.d(TAG, "onPictureTaken=" + (data == null ? 0 : data.length));
			photoData = data;
			camera.stopPreview();
			photoTaken = true;
			renderButtonPanel();
		}
	};

	/**
	 * Blocks onPressCapture from taking another picture until Discard clears it.
	 */
	private boolean photoTaken;
	/**
	 * Set when saving finishes while paused, so the next onResume goes back instead of reopening
	 * the camera.
	 */
	private boolean closeOnResume;

	private String barcode;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
		// Example: a landscape 1920x1080 screen gives width 1080 and height 1920.
		if (width > height)
		{
			width = height;
			height = displayMetrics.widthPixels;
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_phone_dsa_create_photo, null);
		rlButtonPanel = (ViewGroup) v.findViewById(R.id.rlButtonPanel);
		menuPhotoTaken = (ViewGroup) v.findViewById(R.id.menuPhotoTaken);
		svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
		ivFlash = (ImageView) v.findViewById(R.id.ivFlash);
		ivFlash.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (camera == null)
				{
					return;
				}
				// The flag and icon flip before the camera parameters are written.
				torch = !torch;
				renderTorch();
				Camera.Parameters parameters = camera.getParameters();
				if (torch)
				{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}
				else
				{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				camera.setParameters(parameters);
			}
		});
		ivZoom = (ImageView) v.findViewById(R.id.ivZoom);
		ivZoom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (camera == null)
				{
					return;
				}
				// Each tap moves to the next of three steps, wrapping from 2 back to 0; the actual
				// zoom comes from CameraUtils.getZoomvalue using maxZoom read when the camera was
				// opened.
				zoomIndex ++;
				if (zoomIndex >= 3)
				{
					zoomIndex = 0;
				}
				int zoomValue = CameraUtils.getZoomvalue(maxZoom, zoomIndex);
				Log.d(TAG, "zoomValue=" + zoomValue);
				Camera.Parameters parameters = camera.getParameters();
				parameters.setZoom(zoomValue);
				camera.setParameters(parameters);
			}
		});
		Button btnCapture = (Button) v.findViewById(R.id.btnCapture);
		btnCapture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onPressCapture();
			}
		});
		Button btnDiscard = (Button) v.findViewById(R.id.btnDiscard);
		btnDiscard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Discard restarts the preview, re-enables capture and removes this barcode from
				// the damaged barcodes before hiding the menu.
				if (camera != null)
				{
					camera.startPreview();
				}
				photoTaken = false;
				DsaFedExFinishSprintData.removeFromDamagedBarcodes(getContext(), barcode);
				renderButtonPanel();
			}
		});
		Button btnSave = (Button) v.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A missing or zero-length capture is rejected with an alert and nothing is saved.
				if (photoData == null || photoData.length <= 0)
				{
					DialogUtils.displayAlert(getActivity(),
							getString(R.string.dialog_title_error),
							getString(R.string.error_message_empty_photo),
							getString(R.string.button_ok), null);
					return;
				}
				savePhotoToFile();
			}
		});
		FontUtils.setTypeFaceForViews(new TextView[]{},
				new TextView[]{btnCapture, btnDiscard, btnSave},
				new TextView[]{});
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A save that finished while paused closes the screen here, before the camera is opened
		// again.
		if (closeOnResume)
		{
			closeOnResume = false;
			getActivity().onBackPressed();
			return;
		}
		setActionBarDrawerToggleIndicatorEnabled(false);
		ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_attach_photo)));
		// The camera is opened on each resume; this pairs with its release in onStop.
		AppData.getInstance().setFinishingSprint(true);
		renderButtonPanel();
		initCameraModules();
	}

	@Override
	public void onStop()
	{
		// After release the camera is null, so the click handlers and startCamera do nothing until
		// the next resume.
		resetCameraModules();
		setActionBarDrawerToggleIndicatorEnabled(true);
		AppData.getInstance().setFinishingSprint(false);
		super.onStop();
	}

	public void setCallback(IPhoneDsaCreateAttachmentCallback callback)
	{
		this.callback = callback;
	}

	private int zoomIndex = 0;
	/**
	 * Refreshed from the camera parameters each time initCameraModules opens the camera.
	 */
	private int maxZoom = 0;
	private void initCameraModules()
	{
		// Portrait ratio of the screen; for 1080x1920 it is 0.5625.
		float ratio = (float) width / height;
		try
		{
			camera = Camera.open();
			List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
			// pick the preview size whose portrait aspect ratio is closest to the screen's
			float bestMatch = 1;
			int bestIndex = 0;
			for (int i = 0; i < previewSizes.size(); i ++)
			{
				Camera.Size previewSize = previewSizes.get(i);
				int previewWidth = previewSize.width;
				int previewHeight = previewSize.height;
				// Each preview size is compared in portrait form as well, so 1280x720 gives
				// 720/1280 = 0.5625, a difference of 0, while 640x480 gives 0.75, a difference of
				// 0.1875.
				if (previewWidth > previewHeight)
				{
					previewWidth = previewHeight;
					previewHeight = previewSize.width;
				}
				float tRatio = (float) previewWidth / previewHeight;
				float currentMatch = Math.abs(ratio - tRatio);
				// With <= a later size wins a tie, and because bestMatch starts at 1, index 0 is
				// kept if no difference is at or below 1.
				if (currentMatch <= bestMatch)
				{
					bestMatch = currentMatch;
					bestIndex = i;
				}
			}
			Camera.Parameters parameters = camera.getParameters();
			maxZoom = parameters.getMaxZoom();
			// The size is set exactly as listed by the camera, not in its swapped portrait form.
			int bestWidth = previewSizes.get(bestIndex).width;
			int bestHeight = previewSizes.get(bestIndex).height;
			parameters.setPreviewSize(bestWidth, bestHeight);
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
			camera.setDisplayOrientation(CameraUtils.getPortraitOrientation(getActivity(), camera));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (svCameraView != null)
		{
			SurfaceHolder sh = svCameraView.getHolder();
			if (sh != null)
			{
				// The callback is added on each resume and removed in resetCameraModules, so only
				// one registration is active at a time.
				sh.addCallback(surfaceHolderCallback);
			}
		}
		// A holder remembered from an earlier surfaceCreated lets the preview start here right
		// away.
		if (holder != null)
		{
			startCamera();
		}
	}

	private void startCamera()
	{
		try
		{
			if (camera == null)
			{
				return;
			}
			// A failing setPreviewDisplay throws IOException, which is printed, and the preview is
			// not started.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	private void resetCameraModules()
	{
		if (svCameraView != null)
		{
			SurfaceHolder sh = svCameraView.getHolder();
			if (sh != null)
			{
				sh.removeCallback(surfaceHolderCallback);
			}
		}

		if (camera != null)
		{
			// The preview is stopped before release, and the field is cleared so a released camera
			// is never used again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void renderButtonPanel()
	{
		// Called from the picture callback and click handlers; the isAdded guard avoids
		// getActivity after detach, and the work is posted through runOnUiThread.
		if (!isAdded())
		{
			return;
		}

		getActivity().runOnUiThread(renderButtonPanelRunnable);
	}

	private Runnable renderButtonPanelRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (photoTaken)
			{
				Log.d(TAG, "renderButtonPanel photoTaken=true");
				menuPhotoTaken.setVisibility(View.VISIBLE);
			}
			else
			{
				Log.d(TAG, "renderButtonPanel photoTaken=false");
				menuPhotoTaken.setVisibility(View.GONE);
			}
		}
	};

	private void renderTorch()
	{
		if (!isAdded())
		{
			return;
		}

		if (ivFlash != null)
		{
			if (torch) {
				ivFlash.setImageResource(R.drawable.lightbulb_outline_30_ffffff);
			}
			else
			{
				ivFlash.setImageResource(R.drawable.lightbulb_30_ffffff);
			}
		}
	}

	private void onPressCapture()
	{
		if (!isAdded())
		{
			return;
		}

		// Taps are ignored while a photo is on screen or without a camera; the progress shown here
		// is hidden in pictureCallback.
		if (!photoTaken && camera != null)
		{
			showProgress(getString(R.string.label_loader_processing_photo));
			camera.takePicture(null, null, null, pictureCallback);
		}
	}

	private void savePhotoToFile()
	{
		SavePhotoTask savePhotoTask = new SavePhotoTask();
		savePhotoTask.execute();
	}

	private class SavePhotoTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			showProgress(getString(R.string.label_loader_saving_photo));
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// If the bytes cannot be decoded, bmp is null and the task returns a null path.
			Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
			String filePath = null;
			if (bmp != null)
			{
				// Each side is cut to one eighth by integer division, for example 4000x3000
				// becomes 500x375, and the file is written with a rotation argument of 90.
				bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 8, bmp.getHeight() / 8, true);
				filePath = ImageUtils.saveBmpToFileWithRotation(svCameraView.getContext(), bmp, System.currentTimeMillis() + ".jpg", 90);
			}
			return filePath;
		}

		@Override
		protected void onPostExecute(String filePath)
		{
			hideProgress();
			// The callback only gets a non-empty path, but the fragment goes back whether or not
			// saving succeeded: at once, or on the next resume when saved in the background. A
			// fragment left meanwhile has nothing to close.
			if (filePath != null && filePath.length() > 0 && callback != null)
			{
				callback.onFileCreated(filePath, "");
			}
			Log.d(TAG, "onPostExecute=" + filePath);
			// isAdded is checked before getActivity, which a detached fragment cannot use.
			if (!isAdded())
			{
				return;
			}
			if (isPaused)
			{
				closeOnResume = true;
			}
			else
			{
				getActivity().onBackPressed();
			}
		}
	}
}
