/*
 * Hosts the automatic capture dialog. onCreate copies the message and card type extras into the
 * arguments of a new CameraCardDetectPopover, and shows it only on first creation, because after
 * recreation the FragmentManager restores the shown fragment itself. The intent must carry extras,
 * since getExtras() is used unchecked. onDestroy releases the camera through AppContext.
 */
package com.norvirel.mobilesdk.detect;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.norvirel.mobilesdk.AppContext;

public class CameraCardDetectActivityPopover extends Activity {
	private static final String TAG = CameraCardDetectActivityPopover.class.getName();
	private String message;
	private int cardType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "protected void onCreate(Bundle savedInstanceState)");

		message = getIntent().getExtras().getString("message");
		cardType = getIntent().getExtras().getInt("CARDTYPE");

		CameraCardDetectPopover cameraCardDetectPopover = new CameraCardDetectPopover();
		Bundle bundle = new Bundle();
		bundle.putInt("CARDTYPE", cardType);
		bundle.putString("message", message);
		cameraCardDetectPopover.setArguments(bundle);
		if (savedInstanceState == null) {
			cameraCardDetectPopover.show(this.getFragmentManager(), "dialog");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "protected void onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "protected void onDestroy()");
		// Releasing here ties the camera's lifetime to this host activity, not to the dialog.
		AppContext.getInstance().releaseCamera();
	}
}
