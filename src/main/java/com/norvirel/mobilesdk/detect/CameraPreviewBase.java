/*
 * Shared base for the card-capture preview surfaces, driven by the surface callbacks.
 * surfaceCreated takes the camera from AppContext and caches the supported sizes. surfaceChanged
 * counts nesting depth around the subclass's doSurfaceChanged2, and surfaceDestroyed releases the
 * camera. Subclasses use helpers here to choose a preview size by aspect ratio and a picture size
 * capped at 2048x1536, to resize the view to the preview's shape, and to apply orientation, focus
 * mode and sizes to the camera. The tablet and manual flags, set by subclasses, choose the
 * branches.
 */
package com.norvirel.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.norvirel.mobilesdk.AppContext;

import java.io.IOException;
import java.util.List;

public abstract class CameraPreviewBase extends SurfaceView implements AutoFocusCallback, SurfaceHolder.Callback
{
	private static final String TAG = CameraPreviewBase.class.getName();
	
	public enum LayoutMode
	{
		FitToParent, // Scale to the size that no side is larger than the parent 
		NoBlank // Scale to the size that no side is smaller than the parent 
	};

	/**
	 * Subclasses call it only after startPreview succeeds; the field starts as null.
	 */
	public interface PreviewReadyCallback
	{
		public void onPreviewReady();
	}
	
	/**
	 * Is 1 during a direct surface callback and 2 or more when doSurfaceChanged2 retries through
	 * surfaceChanged.
	 */
	protected int surfaceChangeDepth = 0;
	
	protected int resizeWidth;
	protected int resizeHeight;
	protected PreviewReadyCallback previewReadyCallback = null;
	protected SurfaceHolder surfaceHolder;
	protected Camera camera;
	protected List<Size> supportedPreviewSizes;
	protected List<Size> supportedPictureSizes;
	protected LayoutMode layoutMode;
	protected Size previewSize;
	protected Size pictureSize;
	protected boolean hasAutoFocus;
	/**
	 * True between the pass that resized the view and the pass that starts the preview.
	 */
	protected boolean layoutAdjusted = false;
	protected int cameraId = -1;
	/**
	 * A negative value means no centring; the margins in adjustSurfaceLayoutSize2 are set only
	 * when it is 0 or more.
	 */
	protected int centerX = -1;
	protected int centerY;
	protected int cardType = -1;
	
	protected Activity activity;
	protected boolean tablet;
	protected boolean manual;	

	protected PictureTakenListener pictureTakenListener;

	protected Parameters cameraParameters;
	
	public CameraPreviewBase(Activity activity, LayoutMode layoutMode, int cameraId, int cardType, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener)
	{
		super(activity);

		this.activity = activity;
		this.layoutMode = layoutMode;
		this.cameraId = cameraId;
		this.cardType = cardType;
		this.setResizeWidth(resizeWidth);
		this.setResizeHeight(resizeHeight);
		
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	
		this.pictureTakenListener = pictureTakenListener;
	}	

	
	/**
	 * The camera comes from the AppContext singleton rather than being opened here. An IOException
	 * from setPreviewDisplay releases it; other exceptions are not caught.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.v(TAG, "public void surfaceCreated(SurfaceHolder holder)");

		try 
		{
			camera = AppContext.getInstance().getCamera();
			
			cameraParameters = camera.getParameters();
			supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
			supportedPictureSizes = cameraParameters.getSupportedPictureSizes();
			hasAutoFocus = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
			camera.setPreviewDisplay(surfaceHolder);
		} 
		catch (IOException e) 
		{
			Log.v(TAG, e.getMessage(), e);
			
			AppContext.getInstance().releaseCamera();
		}
	}
	
	/**
	 * The depth counter lets doSurfaceChanged2 tell a direct callback from its own retry, which
	 * calls back in here.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.v(TAG, "public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)");
		
		surfaceChangeDepth++;
		
		doSurfaceChanged2(width, height);
	
		surfaceChangeDepth--;
	}

	protected abstract void doSurfaceChanged2(int width, int height);

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.v(TAG, "public void surfaceDestroyed(SurfaceHolder holder)");

		// Hands the shared camera back; the next surfaceCreated fetches it again.
		AppContext.getInstance().releaseCamera();
	}
	
	protected boolean isTablet()
	{
		return this.tablet;
	}

	/**
	 * In portrait the view's sides are swapped so they compare with the camera's landscape sizes.
	 * Example: a 720x1280 portrait view wants 1280/720 ≈ 1.78, so 1280x720 beats 640x480 (1.33).
	 * Ties keep the first size, and an empty list gives null.
	 */
	protected Size findPreviewSize(boolean isPortrait, int width, int height)
	{
		int previewWidth = width;
		int previewHeight = height;
		
		if(isPortrait)
		{
			previewWidth = height;
			previewHeight = width;
		}
		
		float reqRatio = ((float) previewWidth) / previewHeight;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;
		Size retSize = null;

		for (Size size : supportedPreviewSizes)
		{
			curRatio = ((float) size.width) / size.height;
			deltaRatio = Math.abs(reqRatio - curRatio);

			if (deltaRatio < deltaRatioMin)
			{
				deltaRatioMin = deltaRatio;
				retSize = size;
			}
		}

		return retSize;
	}

	/**
	 * The 2048x1536 cap is checked only while no size has been picked, and for ties after that; a
	 * strictly closer ratio replaces the pick outright. Example for preview 1280x720: in
	 * [4000x3000, 1920x1080, 1280x720], 4000x3000 is over the cap, 1920x1080 is picked with delta
	 * 0, and 1280x720 ties but is smaller, so 1920x1080 stays.
	 */
	protected Size findPictureSize(Size previewSize)
	{
		final int MaximumWidth = 2048;
		final int MaximumHeight= 1536;
		Size retSize = null;
		float reqRatio = ((float) previewSize.width) / previewSize.height;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;

		for (Size size : supportedPictureSizes)
		{
			if (retSize == null)
			{
				curRatio = ((float) size.width) / size.height;
				deltaRatio = Math.abs(reqRatio - curRatio);

				if (deltaRatio < deltaRatioMin)
				{
					if (size.width<=MaximumWidth && size.height<=MaximumHeight)
					{
						deltaRatioMin = deltaRatio;
						retSize = size;
					}
				}
			}
			else
			{
				curRatio = ((float) size.width) / size.height;
				deltaRatio = Math.abs(reqRatio - curRatio);

				if (deltaRatio < deltaRatioMin)
				{
					deltaRatioMin = deltaRatio;
					retSize = size;
				}
				else if (deltaRatio == deltaRatioMin)
				{
					if (size.width<=MaximumWidth && size.height<=MaximumHeight)
					{
						if (size.width >= retSize.width && size.height >= retSize.height)
						{
							deltaRatioMin = deltaRatio;
							retSize = size;
						}
					}
				}
			}
		}

		return retSize;
	}

	/**
	 * Scales the preview's shape (turned for portrait) to the available space and applies it only
	 * if the size differs. Example: 1920x1200 available and preview 1280x720 give factH 1.67 and
	 * factW 1.5, so FitToParent yields 1920x1080 and NoBlank yields 2133x1200. Returns whether the
	 * layout changed.
	 */
	protected boolean adjustSurfaceLayoutSize2(Size previewSize, boolean isPortrait, int availableWidth, int availableHeight)
	{
		Log.v(TAG, "protected boolean adjustSurfaceLayoutSize(Camera.Size previewSize, boolean portrait, int availableWidth, int availableHeight)");

		float tmpLayoutHeight, tmpLayoutWidth;
		
		if(isPortrait)	
		{
			tmpLayoutHeight = previewSize.width;
			tmpLayoutWidth = previewSize.height;
		}
		else
		{
			tmpLayoutHeight = previewSize.height;
			tmpLayoutWidth = previewSize.width;
		}
		
		float factH, factW, fact;
		
		factH = availableHeight / tmpLayoutHeight;
		factW = availableWidth / tmpLayoutWidth;
	
		if (layoutMode == LayoutMode.FitToParent)
		{
			// Select smaller factor, because the surface cannot be set to the size larger than parent
			if (factH < factW){fact = factH;}
			else{fact = factW;}

		}
		else
		{
			// Select larger factor, because no surface's edge should be shorter than parent's edge
			if (factH < factW){fact = factW;}
			else{fact = factH;}
		}

		// The view's parent must be a RelativeLayout for this cast to succeed.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
		
		int layoutHeight = (int)(tmpLayoutHeight * fact);
		int layoutWidth = (int)(tmpLayoutWidth * fact);
		
		boolean layoutChanged;
		
		if (layoutWidth != this.getWidth() || layoutHeight != this.getHeight())
		{
			layoutParams.height = layoutHeight;
			layoutParams.width = layoutWidth;
			
			if(centerX >= 0)
			{
				// Keeps the resized view centred on (centerX, centerY).
				layoutParams.topMargin = centerY-(layoutHeight/2);
				layoutParams.leftMargin = centerX-(layoutWidth/2);
			}
			this.setLayoutParams(layoutParams);
			
			layoutChanged = true;
		}
		else
		{
			layoutChanged = false;
		}

		return layoutChanged;
	}

	protected void configureCameraParams(Camera.Parameters cameraParams, boolean isPortrait)
	{
		int angle;
		
		// Early releases take an "orientation" string parameter; later ones rotate the display
		// output by an angle chosen from the current display rotation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{						
			if (isPortrait)
			{
				cameraParams.set("orientation", "portrait");
			}
			else
			{
				cameraParams.set("orientation", "landscape");
			}			
		} 
		else 
		{						
			Display display = activity.getWindowManager().getDefaultDisplay();

		    // Two specific device models use the table below; all others use the default table,
		    // which is offset by 90 degrees.
		    if (Build.MODEL.equals("GT-P5100"))
		    {
				switch (display.getRotation())
				{
					case Surface.ROTATION_0: angle = 0;		break;
					case Surface.ROTATION_90: angle = 270;	break;
					case Surface.ROTATION_180: angle = 180;	break;
					case Surface.ROTATION_270: angle = 90;	break;
					default: angle = 90;
				}
		    }
		    else if (Build.MODEL.equals("Nexus 10"))
		    {
				switch (display.getRotation())
				{
					case Surface.ROTATION_0: angle = 0;		break;
					case Surface.ROTATION_90: angle = 270;	break;
					case Surface.ROTATION_180: angle = 180;	break;
					case Surface.ROTATION_270: angle = 90;	break;
					default: angle = 90;
				}
		    }
		    else
		    {		    
				switch (display.getRotation())
				{
					case Surface.ROTATION_0: angle = 90;	break;
					case Surface.ROTATION_90: angle = 0;	break;
					case Surface.ROTATION_180: angle = 270;	break;
					case Surface.ROTATION_270: angle = 180;	break;
					default: angle = 90;
				}
		    }

			camera.setDisplayOrientation(angle);
		}

		// Both branches read previewSize and pictureSize, so doSurfaceChanged2 must assign them
		// before calling this. Automatic tablets get plain auto focus; all other modes prefer
		// continuous-picture focus and fall back to auto.
		if (!isManual() && isTablet())
		{
			// Automatic capture on tablets uses plain auto focus
			if (camera.getParameters().getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO))
			{
				cameraParams.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			}

			cameraParams.setPreviewSize(previewSize.width, previewSize.height);
			cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
		}
		else
		{

			if (camera.getParameters().getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			else if (camera.getParameters().getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO))
			{
				cameraParams.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			}

			cameraParams.setPreviewSize(previewSize.width, previewSize.height);
			cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
		}

		camera.setParameters(cameraParams);
	}

	protected boolean isManual()
	{
		return this.manual;
	}

	protected boolean isPortrait()
	{
		return (this.activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT);
	}
	
	protected void setResizeWidth(int resizeWidth)
	{
		this.resizeWidth = resizeWidth;
	}
	
	protected void setResizeHeight(int resizeHeight)
	{
		this.resizeHeight = resizeHeight;
	}	

	/**
	 * Passed to the card detector: 1 for portrait, 0 for landscape.
	 */
	protected int getOrientationCode()
	{
		int retVal;
		
		if(isPortrait())
		{
			retVal = 1;//PORTRAIT;
		}
		else
		{
			retVal = 0;//LANDSCAPE;
		}
		return retVal;		
	}	
}
