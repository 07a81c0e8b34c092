/*
 * Tablet variant of automatic capture. It forwards the popover handler and sets tablet to true,
 * which selects the tablet branches for screen resolution, viewfinder mapping, callback buffer
 * size and plain auto focus.
 */
package com.norvirel.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.android.zcardcapture.ViewfinderView;

@SuppressLint("ViewConstructor")
public class CameraPreviewAutoTablet extends CameraPreviewAutoBase
{
	public CameraPreviewAutoTablet(Activity activity, int cameraId, LayoutMode layoutMode, ViewfinderView viewFinder, CameraCardDetectPopover cameraPopoverHandler, int cardType, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener)
	{
		super(activity, cameraId, layoutMode, viewFinder, cameraPopoverHandler, cardType, resizeWidth, resizeHeight, pictureTakenListener);

		this.tablet = true;
	}
}
