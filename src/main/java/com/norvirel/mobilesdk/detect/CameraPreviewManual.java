/*
 * Manual capture: the user taps the preview, which starts autofocus, then takePicture, and the
 * JPEG reaches the picture-taken listener. doSurfaceChanged2 uses the same two-pass sizing as
 * automatic capture but has no detector and no frame buffer. The tap listener removes itself after
 * the first tap and is set again only when surfaceCreated runs again.
 */
package com.norvirel.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.android.zcardcapture.ViewBracketsView;

@SuppressLint("ViewConstructor")
public class CameraPreviewManual extends CameraPreviewBase implements AutoFocusCallback, PictureCallback
{
	private static final String TAG = CameraPreviewManual.class.getName();
		
	public CameraPreviewManual(Activity activity, int cameraId, ViewBracketsView viewBracketsPreview, LayoutMode layoutMode, Intent intent, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener)
	{
		// The card type comes from the intent's "CARDTYPE" extra, so the intent must carry extras.
		super(activity, layoutMode, cameraId, intent.getExtras().getInt("CARDTYPE"), resizeWidth, resizeHeight, pictureTakenListener);
		
		// Manual mode makes configureCameraParams prefer continuous-picture focus, even on
		// tablets.
		this.manual = true;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.v(TAG, "public void surfaceCreated(SurfaceHolder holder)");
	
		super.surfaceCreated(holder);
		
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabling clicks first means only one capture is started per surface creation.
				setClickable(false);
				setOnClickListener(null);

				if(camera != null)
				{
					processPhotoOnClick();
				}
			}
		});		
	}
	
	@Override
	protected void doSurfaceChanged2(int width, int height)
	{
		Log.v(TAG, "protected void doSurfaceChanged(int width, int height)");
		Log.v(TAG, "width=" + width);
		Log.v(TAG, "height=" + height);
		
		// Call stopPreview() to stop updating preview surface.
		this.camera.stopPreview();

		Camera.Parameters cameraParams = this.camera.getParameters();
		boolean isPortrait = isPortrait();
		
		if (!layoutAdjusted)
		{
			// Sizes the view as in automatic capture, but without a detector or viewfinder frame.
			Size previewSize = findPreviewSize(isPortrait, width, height);
			Size pictureSize = findPictureSize(previewSize);

			Log.v(TAG, "Desired Preview Size - w: " + width + ", h: " + height);
			Log.v(TAG, "Camera picture size: [" + pictureSize.width + "x" + pictureSize.height + "]");

			this.previewSize = previewSize;
			this.pictureSize = pictureSize;
			this.layoutAdjusted = adjustSurfaceLayoutSize2(previewSize, isPortrait, width, height);

			if (this.layoutAdjusted && (this.surfaceChangeDepth <= 1))
			{
				// The layout size was adjusted; the preview is started on the next surface change
				return;
			}
		}

		// Change Camera parameters
		configureCameraParams(cameraParams, isPortrait);

		this.layoutAdjusted = false;
		
		try
		{
			// Call startPreview() to start updating preview surface.
			this.camera.startPreview();
		} 
		catch (Exception e)
		{
			Log.w(TAG, "Failed to start preview: " + e.getMessage());

			// Removing the failed size and re-entering surfaceChanged raises the depth above 1, so
			// the retry skips the early return and starts at once.
			supportedPreviewSizes.remove(previewSize);
			previewSize = null;
			
			if (supportedPreviewSizes.size() > 0)
			{
				// Camera preview failed to start with one of the sizes reported as supported
				// Let's try another one
				surfaceChanged(null, 0, width, height);
			}
			else
			{
				// No usable preview size is left
				Toast.makeText(activity, "Can't start preview", Toast.LENGTH_LONG).show();
				Log.w(TAG, "Gave up starting preview");
			}
			return;
		}
		
		if (previewReadyCallback != null)
		{
			previewReadyCallback.onPreviewReady();
		}
	}

	/**
	 * Called as the JPEG callback, the fourth argument of takePicture.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		this.pictureTakenListener.processPictureTaken(this.camera, data);
	}
	
	/**
	 * Switches to auto focus when supported, because the picture is taken only from onAutoFocus.
	 * On a RuntimeException autofocus is called once more; a second failure is logged.
	 */
	private void processPhotoOnClick()
	{
		Log.v(TAG, "private void processPhotoOnClick()");
		Log.v(TAG, "Build.MODEL=" + Build.MODEL);

		try
		{
			((CameraCardDetectActivityBase)this.activity).setHoldSteadyTextVisibility(View.VISIBLE);
			
			Parameters parameters = camera.getParameters();

			if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO))
			{
				parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
				this.camera.setParameters(parameters);
			}

			this.camera.autoFocus(this);
		}
		catch (RuntimeException e)
		{
			// Retry auto-focus
			try
			{
				this.camera.autoFocus(this);
			}
			catch (RuntimeException e2)
			{
				Log.w(TAG, "Auto-focus failed: " + e2.getMessage(), e2);
			}
		}
	}

	/**
	 * The picture is taken whether or not focusing succeeded.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		Log.v(TAG, "onAutoFocus success?? " + success);
		
		try 
		{
			this.camera.takePicture(null, null, null, this);
		} 
		catch (Exception e)
		{
			Log.v(TAG, e.getMessage(), e);
		}
	}
}
