/*
 * Phone variant of automatic capture. It passes no popover and sets tablet to false, which selects
 * the phone branches in CameraPreviewAutoBase and the continuous-focus preference in
 * configureCameraParams.
 */
package com.norvirel.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.android.zcardcapture.ViewfinderView;

@SuppressLint("ViewConstructor")
public class CameraPreviewAutoPhone extends CameraPreviewAutoBase
{
	public CameraPreviewAutoPhone(Activity activity, int cameraId, LayoutMode layoutMode, ViewfinderView viewFinder, int cardType, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener)
	{
		super(activity, cameraId, layoutMode, viewFinder, null, cardType, resizeWidth, resizeHeight, pictureTakenListener);

		this.tablet = false;
	}
}
