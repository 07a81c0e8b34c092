/*
 * Automatic-mode capture activity: it sets up the base screen in AUTOMATIC mode, and each picture
 * the preview delivers is cropped by a new CroppingTaskAuto, run at once.
 */
package com.norvirel.mobilesdk.detect;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import com.android.zcardcapture.zcard;
import com.norvirel.mobilesdk.VelmeNoController;
import com.norvirel.mobilesdk.task.CroppingTaskAuto;

public class CameraCardDetectAuto extends CameraCardDetectActivityBase {
	private static final String TAG = CameraCardDetectAuto.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Mode.AUTOMATIC);
	}

	@Override
	public void processPictureTaken(Camera camera, byte[] data) {
		Log.v(TAG, "public void processPictureTaken(Camera camera, byte[] photo)");
		// false and a null popover mark this as the full-screen path; the size comes from
		// VelmeNoController.
		CroppingTaskAuto croppingTaskAuto = new CroppingTaskAuto(this, new zcard(), camera, data, VelmeNoController.getInstance().getWidth(), VelmeNoController.getInstance().getHeight(), false, null);
		croppingTaskAuto.execute();
	}
}
