/*
 * Runs automatic card capture on top of the shared camera preview. On each surface change it picks
 * preview and picture sizes, creates the card detector for the chosen camera resolution, scales
 * the detector's region onto the view for the viewfinder frame, and starts a preview that delivers
 * frames into a callback buffer. Each frame goes to the detector. After enough usable frames,
 * autofocus is requested once, and onAutoFocus sets pictureRequested so that the next frame the
 * detector accepts is handed to the picture-taken listener. The tablet flag chooses where the
 * screen resolution comes from, how the detector's edges map to viewfinder sides, and how big the
 * buffer is.
 */
package com.norvirel.mobilesdk.detect;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.zcardcapture.ViewfinderView;
import com.android.zcardcapture.zcard;
import com.norvirel.mobilesdk.VelmeNoController;

import java.util.regex.Pattern;

public abstract class CameraPreviewAutoBase extends CameraPreviewBase implements PreviewCallback
{
	private static final String TAG = CameraPreviewAutoBase.class.getName();

	/**
	 * Set by onAutoFocus and cleared right after the next accepted frame has been handed to the
	 * listener.
	 */
	private boolean pictureRequested;
	/**
	 * Becomes true on a usable frame seen while holdSteadyCountdown is already at or below zero;
	 * nothing in this class clears it.
	 */
	protected boolean steadyReached;
	/**
	 * Set to true once the buffered preview callback has been registered in doSurfaceChanged2.
	 */
	protected boolean previewCallbackSet;
	protected Point screenResolution;
	/**
	 * Preview resolution picked from the camera's list and passed to the detector; in portrait on
	 * tablets its x and y are swapped in place after the detector has been created.
	 */
	protected Point cameraResolution;
	/**
	 * Splits the camera's size list, such as "1280x720,640x480", into single "WxH" entries.
	 */
	protected static final Pattern SIZE_SEPARATOR = Pattern.compile(",");

	protected ViewfinderView viewfinderView;
	/**
	 * Allocated in doSurfaceChanged2, then replaced by each frame array the camera hands to
	 * onPreviewFrame.
	 */
	protected byte[] callbackBuffer;
	protected zcard cardDetector = new zcard();
	/**
	 * Counts down on every usable frame; it keeps going below zero after steadyReached is set.
	 */
	protected int holdSteadyCountdown = 8;
	protected CameraCardDetectPopover detectPopover;
	/**
	 * Ensures the hold-steady text and the autofocus request happen once; nothing in this class
	 * sets it back to false.
	 */
	protected boolean holdSteadyShown;

	public CameraPreviewAutoBase(Activity activity, int cameraId, LayoutMode layoutMode, ViewfinderView viewFinder, CameraCardDetectPopover cameraPopoverHandler, int cardType, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener)
	{
		super(activity, layoutMode, cameraId, cardType, resizeWidth, resizeHeight, pictureTakenListener);
		this.viewfinderView = viewFinder;
		this.detectPopover = cameraPopoverHandler;
	
		// Marks capture as automatic, so configureCameraParams uses plain auto focus on tablets.
		this.manual = false;
	}

	/**
	 * Works in two passes. The first pass (layoutAdjusted false) sizes everything and creates the
	 * detector; if that resized the view during a direct callback, it returns and relies on the
	 * resize to trigger another surfaceChanged. The next pass configures the camera and starts the
	 * preview.
	 */
	@Override
	protected void doSurfaceChanged2(int width, int height)
	{
		Log.v(TAG, "protected void doSurfaceChanged(int width, int height)");
		
        // Call stopPreview() to stop updating preview surface.
		camera.stopPreview();
	
		// Re-read on every call so that sizes are chosen from the camera's current parameters.
		cameraParameters = camera.getParameters();
		boolean isPortrait = isPortrait();
		
		if (!layoutAdjusted)
		{
			if(isTablet())
			{
				// On tablets the target is the full screen. The aspect-ratio match is then
				// overwritten with the resolution closest to the screen, so the camera runs at
				// that resolution.
				screenResolution = new Point(VelmeNoController.getInstance().getScreenWidth(), VelmeNoController.getInstance().getScreenHeight());
				cameraResolution = findPreviewResolution(cameraParameters, screenResolution);

				previewSize = findPreviewSize(isPortrait, width, height);
				previewSize.width = cameraResolution.x;
				previewSize.height = cameraResolution.y;
				pictureSize = findPictureSize(previewSize);

				layoutAdjusted = adjustSurfaceLayoutSize2(previewSize, isPortrait, width, height);
			}
			else
			{
				// On phones the aspect-ratio match itself becomes the target, so
				// findPreviewResolution returns it with a difference of 0 whenever it is listed.
				Size previewSize = findPreviewSize(isPortrait, width, height);
				Size pictureSize = findPictureSize(previewSize);

				this.previewSize = previewSize;
				this.pictureSize = pictureSize;

				layoutAdjusted = adjustSurfaceLayoutSize2(previewSize, isPortrait, width, height);

				screenResolution = new Point(previewSize.width, previewSize.height);
				cameraResolution = findPreviewResolution(cameraParameters, screenResolution);
			}

			// Only the third argument to the detector depends on the card type.
			if(cardType == 2)
			{
				// The detector is created with the unswapped resolution, so its region coordinates
				// refer to the camera frame.
				this.cardDetector.create(cameraResolution.x, cameraResolution.y, 0.677, getOrientationCode());
			}
			else
			{
				this.cardDetector.create(cameraResolution.x, cameraResolution.y, 0.637, getOrientationCode());
			}
				
			if(isTablet())
			{
				int l, t, r, b;
				
				// Swapping x and y lines up the landscape camera frame with the portrait view. The
				// detector's Y and height then become left and width. Example: camera 1280x800 and
				// view 800x1280 become 800x1280, giving scale factors of 1.
				if(isPortrait)
				{
					int tmp = cameraResolution.x;
					cameraResolution.x = cameraResolution.y;
					cameraResolution.y = tmp;
					
					int zcardy = cardDetector.considierRegionY();
					int zcardx = cardDetector.considierRegionX();
					int zcardW = cardDetector.considierRegionWidth();
					int zcardH = cardDetector.considierRegionHeight();
					
					// Region pixels are scaled to view pixels. Example: view width 1600 and camera
					// x 1280 give scaleX 1.25, so a region X of 100 becomes l = 125.
					float scaleX = (float) (width) / cameraResolution.x;
					float scaleY = (float) (height) / cameraResolution.y;
					
					l = (int) (zcardy * scaleX);
					t = (int) (zcardx * scaleY);
					r = l + (int) (zcardH * scaleX);
					b = t + (int) (zcardW * scaleY);
				}
				else
				{
					float scaleX = (float) (width) / cameraResolution.x;
					float scaleY = (float) (height) / cameraResolution.y;
					
					l = (int) (cardDetector.considierRegionX() * scaleX);
					t = (int) (cardDetector.considierRegionY() * scaleY);
					r = l + (int) (cardDetector.considierRegionWidth() * scaleX);
					b = t + (int) (cardDetector.considierRegionHeight() * scaleY);
				}		

				this.viewfinderView.setFrame(new Rect(l, t, r, b));
			}

			// Depth 1 means a direct surface callback. On a retry from the catch below, depth is 2
			// or more, so the code goes on and starts the preview at once.
			if (layoutAdjusted && (this.surfaceChangeDepth <= 1))
			{
				// The layout size was adjusted; the preview is started on the next surface change
				return;
			}
		}

		// Change Camera parameters
		configureCameraParams(cameraParameters, isPortrait);

		// Cleared so that the next surface change sizes everything again.
		layoutAdjusted= false;
		
		try
		{
			// On phones the frame is computed here, after parameters are set, from the unswapped
			// cameraResolution.
			if(!isTablet())
			{
				float scaleX = (float)(width)/ cameraResolution.x;
				float scaleY = (float)(height)/ cameraResolution.y;
			
				int l, t, r, b;
			
				l = (int)(cardDetector.considierRegionX() * scaleX);
				t = (int)(cardDetector.considierRegionY() * scaleY);
				r = l + (int)(cardDetector.considierRegionWidth()*scaleX);
				b = t + (int)(cardDetector.considierRegionHeight()*scaleY);
				
				this.viewfinderView.setFrame(new Rect(l, t, r, b));	
			}
			
			camera.setPreviewDisplay(surfaceHolder);

			int callbackbufferlen;
			
			// The tablet size comes from cameraResolution (x*y*4); the phone size comes from the
			// configured preview size (w*h*3).
			if(isTablet())
			{
				callbackbufferlen = cameraResolution.x * cameraResolution.y * 4;
			}
			else
			{
				callbackbufferlen = cameraParameters.getPreviewSize().width * cameraParameters.getPreviewSize().height * 3;
			}
			
			callbackBuffer = new byte[callbackbufferlen];
			// The buffer is queued before the buffered callback is registered, so the first frame
			// has somewhere to go.
			camera.addCallbackBuffer(callbackBuffer);
			
			camera.setPreviewCallbackWithBuffer(this);
			previewCallbackSet = true;
			
			camera.setPreviewCallback(this);			
			// Call startPreview() to start updating preview surface.
			camera.startPreview();
		} 
		catch (Exception e)
		{
			// The failed size is removed from supportedPreviewSizes before retrying through
			// surfaceChanged. Each failure shortens the list, so the retries stop when it is
			// empty.
			Log.w(TAG, "Failed to start preview: " + e.getMessage());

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
        
       
		// Reached only after startPreview has succeeded.
		if (previewReadyCallback != null)
		{
			previewReadyCallback.onPreviewReady();
		}
	}

	/**
	 * The detector runs on every frame, but edge flags, the countdown, autofocus and delivery
	 * change only when it returns 1. The viewfinder is redrawn on every frame either way.
	 */
	@Override
	public void onPreviewFrame(byte[] photo, Camera camera)
	{
		this.callbackBuffer = photo;

		if (this.cardDetector.detect(photo) == 1)
		{
			if(isTablet())
			{
				// On tablets the detector's edges are rotated onto the viewfinder: down becomes
				// left, up becomes right, left becomes up and right becomes down.
				boolean fLeft = cardDetector.isTouchedDown() == 1;
				boolean fRight = cardDetector.isTouchedUp() == 1;
				boolean fUp = cardDetector.isTouchedLeft() == 1;
				boolean fDown = cardDetector.isTouchedRight() == 1;
				
				this.viewfinderView.setTouchedLeft(fLeft);
				this.viewfinderView.setTouchedRight(fRight);
				this.viewfinderView.setTouchedUp(fUp);
				this.viewfinderView.setTouchedDown(fDown);
			}
			else
			{
				this.viewfinderView.setTouchedLeft(cardDetector.isTouchedLeft() == 1);
				this.viewfinderView.setTouchedUp(cardDetector.isTouchedUp() == 1);
				this.viewfinderView.setTouchedRight(cardDetector.isTouchedRight() == 1);
				this.viewfinderView.setTouchedDown(cardDetector.isTouchedDown() == 1);
			}

			// With a start value of 8, usable frames 1 to 8 see 8 down to 1 and bring it to 0. The
			// 9th sees 0 and sets steadyReached. The frames need not be consecutive.
			if (cardDetector.isUseful() == 1)
			{
				if(this.holdSteadyCountdown <= 0)
				{
					steadyReached = true;
				}
				holdSteadyCountdown--;
			}

			// Start autofocus once the card has been held steady long enough
			if (cardDetector.isUseful() == 1 && !this.holdSteadyShown && this.steadyReached)
			{
			    this.holdSteadyShown = true;

	    		((CameraCardDetectBase)this.pictureTakenListener).setHoldSteadyTextVisibility(View.VISIBLE);
				this.camera.autoFocus(this);
			}

			// After autofocus has finished, hand the current frame over as the picture
			if (this.pictureRequested)
			{
				this.pictureTakenListener.processPictureTaken(this.camera, photo);
				this.pictureRequested = false;
			}
		}

		this.viewfinderView.redraw();
	}

	/**
	 * Reads the raw "preview-size-values" parameter and falls back to "preview-size-value". If
	 * neither can be parsed, the screen size is rounded down to multiples of 8, so 1366x768
	 * becomes 1360x768.
	 */
	protected Point findPreviewResolution(Camera.Parameters parameters, Point screenResolution)
	{
		String previewSizeValueString = parameters.get("preview-size-values");		
		if (previewSizeValueString == null)
		{
			previewSizeValueString = parameters.get("preview-size-value");
		}
		Point cameraResolution = null;
		if (previewSizeValueString != null)
		{
			Log.d(TAG, "preview-size-values parameter: " + previewSizeValueString);
			cameraResolution = parsePreviewSize(previewSizeValueString, screenResolution);
		}

		if (cameraResolution == null)
		{
			// Ensure that the camera resolution is a multiple of 8, as the screen may not be.
			cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
		}

		return cameraResolution;
	}

	/**
	 * Picks the listed size with the smallest |dx|+|dy| from the target. An exact match stops the
	 * loop, and ties keep the earlier entry. Entries without 'x' are skipped and unparsable
	 * numbers are logged. Returns null when nothing positive is found.
	 */
	protected Point parsePreviewSize(CharSequence previewSizeValueString, Point screenRes)
	{
		Point screenResolution = new Point();
		
		int bestX = 0;
		int bestY = 0;
		int diff = Integer.MAX_VALUE;
		
		if(isTablet())
		{
			// On tablets the target is turned to landscape (longer side in x). Example: screen
			// 800x1280 becomes 1280x800, which matches a listed "1280x800" exactly.
			if(screenRes.x < screenRes.y)
			{
				screenResolution.x = screenRes.y;
				screenResolution.y = screenRes.x;
			}
			else
			{
				screenResolution.x = screenRes.x;
				screenResolution.y = screenRes.y;
			}
		}
		else
		{
			screenResolution = screenRes;
		}
		
		
		for (String previewSize : SIZE_SEPARATOR.split(previewSizeValueString))
		{
			previewSize = previewSize.trim();
			int dimPosition = previewSize.indexOf('x');
			if (dimPosition >= 0)
			{
				try
				{
					int newX = Integer.parseInt(previewSize.substring(0, dimPosition));
					int newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
					int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
					if (newDiff == 0)
					{
						bestX = newX;
						bestY = newY;
						break;
					}
					else if (newDiff < diff)
					{
						bestX = newX;
						bestY = newY;
						diff = newDiff;
					}
				}
				catch (NumberFormatException nfe)
				{
					Log.w(TAG, "Bad preview-size: " + previewSize);
				}
			}
		}
		
		if (bestX > 0 && bestY > 0)
		{
			return new Point(bestX, bestY);
		}
		
		return null;
	}

	/**
	 * The request is made whether or not focusing succeeded; the picture itself is taken from the
	 * next accepted frame in onPreviewFrame.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		this.pictureRequested = true;
	}
}
