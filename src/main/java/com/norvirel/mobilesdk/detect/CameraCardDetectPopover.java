/*
 * Shows automatic card capture inside a dialog. onCreateView builds a white, padded layout holding
 * a CameraPreviewAutoTablet, a viewfinder over it and the shared hold-steady view, and onStart
 * sizes the dialog window from screen density and orientation. Pictures arrive through
 * processPictureTaken and go to CroppingTaskAuto together with this fragment. Pressing back or
 * stopping the fragment sets the cropping state to CANCELED.
 */
package com.norvirel.mobilesdk.detect;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.zcardcapture.ViewfinderView;
import com.android.zcardcapture.zcard;
import com.norvirel.mobilesdk.AppContext;
import com.norvirel.mobilesdk.VelmeNoController;
import com.norvirel.mobilesdk.TaskState;
import com.norvirel.mobilesdk.task.CroppingTaskAuto;

public class CameraCardDetectPopover extends DialogFragment implements CameraCardDetectBase, PictureTakenListener {
	private static final String TAG = CameraCardDetectPopover.class.getName();
	/**
	 * Static counter incremented by each constructor and never decremented; it only numbers
	 * instances in log lines.
	 */
	private static int instanceCount = 0;
	private int instanceNumber = -1;
	private CameraPreviewAutoTablet cameraPreview;
	private View holdSteadyView;

	public CameraCardDetectPopover() {
		super();
		instanceCount++;
		instanceNumber = instanceCount;
		Log.v(TAG, "public CameraCardDetectPopover() instanceNumber=" + instanceNumber);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "public void onCreate(Bundle savedInstanceState) instanceNumber=" + instanceNumber);
	}

	@Override
	public void onStart() {
		super.onStart();

		int mWidth;
		int mHeight;
		int padding = 10;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// DENSITY_DEFAULT is 160 dpi. A 160 dpi screen gets the 360x640 base size, and a 320 dpi
		// screen gets 720x1280.
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_DEFAULT)
		{
			mWidth = 360;
			mHeight = 640;
		}
		else {
			mWidth = 720;
			mHeight = 1280;
		}
		int dialogWidth;
		int dialogHeight;
		if (isPortrait()) {
			// In portrait at low density the window is 10*2+360 = 380 wide and 10*2+640 = 660
			// high. In landscape the sides swap, giving 660x380, or 1300x740 at higher density.
			// The padding matches the 10 px border set in onCreateView.
			dialogWidth = padding * 2 + mWidth;
			dialogHeight = padding * 2 + mHeight;
		} else {
			dialogWidth = padding * 2 + mHeight;
			dialogHeight = padding * 2 + mWidth;
		}

		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

		Window window = getDialog().getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		// With dimAmount 0 the dim flag darkens nothing, so the content behind the dialog stays
		// fully visible.
		wlp.dimAmount = 0.0f;

		wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A touch outside the window cancels the dialog.
		getDialog().setCanceledOnTouchOutside(true); 
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() { 
			@Override 
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					AppContext.getInstance().setCroppingState(TaskState.CANCELED);
				} 
				// Returning false leaves default back handling in place, so the dialog is still
				// dismissed after the state is set.
				return false; 
		    } 
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.v(TAG, "public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) instanceNumber=" + instanceNumber);

		int cardType = this.getArguments().getInt("CARDTYPE");
		// Bundle.getInt yields 0 when a key is absent, so width and height are 0 unless the
		// arguments carry them.
		int width = this.getArguments().getInt("width");
		int height = this.getArguments().getInt("height");

		RelativeLayout relativeLayout = new RelativeLayout(getActivity().getApplicationContext());
		RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(rlLp);
		relativeLayout.setPadding(10, 10, 10, 10); //border around popup
		// Set background color of the popup.
		relativeLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
		
		ViewfinderView viewfinderView = new ViewfinderView(getActivity(), null);
		android.widget.RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
		viewfinderView.setLayoutParams(vfvp);
		cameraPreview = new CameraPreviewAutoTablet(getActivity(), 0, CameraPreviewBase.LayoutMode.FitToParent, viewfinderView, this, cardType, width, height, this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		cameraPreview.setLayoutParams(lp);
		// The preview is added first and the viewfinder second, so the viewfinder draws over the
		// preview.
		relativeLayout.addView(cameraPreview, lp);
		relativeLayout.addView(viewfinderView, lp);
		
		// Uses the same builder as the activity, so a descriptor without a layout id throws here
		// too; the view starts INVISIBLE.
		holdSteadyView = CameraCardDetectActivityBase.addHoldSteadyTextView(this.getActivity(), relativeLayout);
		
		return relativeLayout;
	}	

	@Override
	public void setHoldSteadyTextVisibility(int visibility) {
		// holdSteadyView is assigned in onCreateView, so this must not be called before the view
		// exists.
		holdSteadyView.setVisibility(visibility);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}	

	@Override
	public void onStop() {
		super.onStop();
		// Runs whenever the fragment stops, whatever the reason, including dismissal and the app
		// going to the background.
		AppContext.getInstance().setCroppingState(TaskState.CANCELED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "public void onDestroy() instanceNumber=" + instanceNumber);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.v(TAG, "public void onDestroyView() instanceNumber=" + instanceNumber);
	}

	protected boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public void processPictureTaken(Camera mCamera, byte[] data) {
		// true and this, unlike the full-screen activity's false and null, tell the task it runs
		// inside this popover.
		CroppingTaskAuto croppingTaskAuto = new CroppingTaskAuto(getActivity(), new zcard(), mCamera, data, VelmeNoController.getInstance().getWidth(), VelmeNoController.getInstance().getHeight(), true, this);
		croppingTaskAuto.execute();
	}
}
