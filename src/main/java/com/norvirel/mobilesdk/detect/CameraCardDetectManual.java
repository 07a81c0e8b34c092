/*
 * Manual-mode capture activity: it sets up the base screen in MANUAL mode, so the align-and-tap
 * view appears, plus brackets unless the tablet extra is set. Each delivered picture starts its
 * own CroppingTaskManual. The onResume and onPause overrides add nothing beyond super.
 */
package com.norvirel.mobilesdk.detect;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import com.norvirel.mobilesdk.VelmeNoController;
import com.norvirel.mobilesdk.task.CroppingTaskManual;

public class CameraCardDetectManual extends CameraCardDetectActivityBase {
	private static final String TAG = CameraCardDetectManual.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Mode.MANUAL);
		Log.v(TAG, "protected void onCreate(Bundle savedInstanceState)");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void processPictureTaken(Camera mCamera, byte[] data) {
		Log.v(TAG, "public void processPictureTaken(Camera mCamera, byte[] photo)");
		// The size comes from VelmeNoController, not from the width and height extras read
		// in onCreate.
		CroppingTaskManual croppingTaskManual = new CroppingTaskManual(this, mCamera, data, VelmeNoController.getInstance().getWidth(), VelmeNoController.getInstance().getHeight());
		// A new task is created for each picture.
		croppingTaskManual.execute();
	}
}
