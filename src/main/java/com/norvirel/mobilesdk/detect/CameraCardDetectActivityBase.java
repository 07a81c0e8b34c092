/*
 * Builds a full-screen landscape camera screen for card capture in manual or automatic mode,
 * reading width, height, tablet flag, card type and watermark flag from the intent extras.
 * onCreate makes a black RelativeLayout root and calls the mode's setup method, which adds the
 * overlay views and creates cameraPreview. The preview is then inserted at index 0 so it sits
 * beneath those overlays, and a watermark is added last, on top. Subclasses choose the mode and
 * implement processPictureTaken; the preview is handed this activity as its listener.
 * setHoldSteadyTextVisibility swaps the hold-steady and align-and-tap views, and the static view
 * builders are also used by the popover dialog.
 */
package com.norvirel.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.zcardcapture.ViewBracketsView;
import com.android.zcardcapture.ViewfinderView;
import com.norvirel.mobilesdk.AppContext;
import com.norvirel.mobilesdk.BackgroundStateListener;
import com.norvirel.mobilesdk.VelmeNoController;
import com.norvirel.mobilesdk.TaskState;
import com.norvirel.mobilesdk.util.WatermarkTextView;

public abstract class CameraCardDetectActivityBase extends Activity implements CameraCardDetectBase, PictureTakenListener {
	private static final String TAG = CameraCardDetectActivityBase.class.getName();
	public static enum Mode {
		MANUAL, AUTOMATIC
	};

	/**
	 * Set once in onCreate; onResume compares it with MANUAL.
	 */
	private Mode mode = null;
	private CameraPreviewBase cameraPreview = null;
	private RelativeLayout rootLayout;
	/**
	 * Created only by the manual setup, so it stays null in automatic mode;
	 * setHoldSteadyTextVisibility checks for that.
	 */
	private View alignAndTapView;
	private View holdSteadyView;
	/**
	 * Read only in manual mode; when true, no bracket view is built and the manual preview gets a
	 * null bracket view.
	 */
	private boolean tabletMode = false;
	/**
	 * Stays -1 only when the intent has no extras; with extras but no CARDTYPE key, getInt yields
	 * 0.
	 */
	private int cardType = -1;
	private boolean watermark = false;
	
	/**
	 * Subclasses call this from their own onCreate, passing their mode.
	 */
	protected void onCreate(Bundle savedInstanceState, Mode mode) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "protected void onCreate(Bundle savedInstanceState, Mode mode)");
		this.mode = mode;
		// turn off the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// turn on the fullscreen flag
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Both stay 0 when the intent carries no extras, and that 0 is passed on to the preview.
		int width = 0;
		int height = 0;
		if(getIntent().getExtras()!=null) {
			width = getIntent().getExtras().getInt("width");
			height = getIntent().getExtras().getInt("height");
			if (Mode.MANUAL.equals(mode)) tabletMode = getIntent().getExtras().getBoolean("tablet");
			cardType = getIntent().getExtras().getInt("CARDTYPE");
			watermark = getIntent().getExtras().getBoolean("WATERMARK", false);
		}

		rootLayout = new RelativeLayout(this);
		rootLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
		// Each setup method assigns cameraPreview, so it must run before the preview is added
		// below.
		if (Mode.MANUAL.equals(mode)) setUpManualCamera(width, height);
		else setUpAutomaticCamera(width, height);
		setContentView(rootLayout);
		RelativeLayout.LayoutParams cpvlp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Index 0 makes the preview the first child, so it is drawn under the brackets, viewfinder
		// and text views added earlier. For example, in automatic mode the final order is preview,
		// hold-steady view, then viewfinder.
		rootLayout.addView(cameraPreview, 0, cpvlp);
		
		// Added after everything else so the watermark is drawn over the preview and overlays.
		if (watermark) addWatermark();
	}

	/**
	 * The text and all four margins come from the VelmeNoController singleton; the view is pinned
	 * to the top-right corner.
	 */
	private void addWatermark() {
		WatermarkTextView textViewWatermark = new WatermarkTextView(this);
		textViewWatermark.setText(VelmeNoController.getInstance().getWatermarkText());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.setMargins(VelmeNoController.getInstance().getWatermarkMarginLeft(), VelmeNoController.getInstance().getWatermarkMarginTop(), 
							VelmeNoController.getInstance().getWatermarkMarginRight(), VelmeNoController.getInstance().getWatermarkMarginBottom());

		textViewWatermark.setLayoutParams(params);
		
		rootLayout.addView(textViewWatermark);
	}

	private void setUpAutomaticCamera(int width, int height) {
		RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
		ViewfinderView viewfinderView = new ViewfinderView(this, null);
		viewfinderView.setLayoutParams(vfvp);
		// The hold-steady view is added before the viewfinder, so the viewfinder is drawn above
		// it.
		holdSteadyView = addHoldSteadyTextView(this, rootLayout);
		cameraPreview = new CameraPreviewAutoPhone(this, 0, CameraPreviewBase.LayoutMode.FitToParent, viewfinderView, cardType, width, height, this);
		rootLayout.addView(viewfinderView, vfvp);
	}

	private void setUpManualCamera(int width, int height) {
		RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);

		ViewBracketsView viewBracketsView = null;
		// In tablet mode no brackets are drawn, and the null viewBracketsView is what the preview
		// receives.
		if (!tabletMode) {
			viewBracketsView = new ViewBracketsView(this, null);
			viewBracketsView.setLayoutParams(vfvp);
			rootLayout.addView(viewBracketsView, vfvp);
		}
		holdSteadyView = addHoldSteadyTextView(this, rootLayout);
		alignAndTapView = addAlignAndTapView(this, rootLayout);
		// Unlike the automatic preview, this one receives the whole intent instead of a card type.
		cameraPreview = new CameraPreviewManual(this, 0, viewBracketsView, CameraPreviewBase.LayoutMode.FitToParent, this.getIntent(), width, height, this);
	}
	
	/**
	 * If no descriptor is configured, it adds a centered "Hold Steady" TextView; otherwise it
	 * inflates the descriptor's layout. Either way the view starts INVISIBLE and is returned so
	 * the caller can toggle it later.
	 */
	public static View addHoldSteadyTextView(Activity activity, RelativeLayout relativeLayout) {		
		HoldSteadyDescriptor holdSteadyDescriptor = VelmeNoController.getInstance().getHoldSteadyDescriptor();
		View holdSteadyView;
		if( holdSteadyDescriptor == null ) {
			holdSteadyView = new TextView(activity);
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			((TextView)holdSteadyView).setText("Hold Steady");
			((TextView)holdSteadyView).setGravity(Gravity.CENTER);
			holdSteadyView.setLayoutParams(tvlp);
			holdSteadyView.setVisibility(View.INVISIBLE);
			relativeLayout.addView(holdSteadyView, tvlp);
		} else {
			if( holdSteadyDescriptor.getIdLayout() == null  ) {
				// A configured descriptor without a layout id is rejected outright instead of
				// falling back to the default text.
				throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
			} else {
				RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				// Inflated with no parent, so the layout's own root layout params are ignored and
				// the centered wrap-content params passed to addView apply.
				holdSteadyView = activity.getLayoutInflater().inflate(holdSteadyDescriptor.getIdLayout(), null);
				holdSteadyView.setVisibility(View.INVISIBLE);
				relativeLayout.addView(holdSteadyView, tvlp);
			}
		}
		return holdSteadyView;
	}
	
	/**
	 * Same as addHoldSteadyTextView, but the view is left visible, because align-and-tap is what
	 * shows while nothing is steady.
	 */
	public static View addAlignAndTapView(Activity activity, RelativeLayout relativeLayout) {		
		AlignAndTapDescriptor alignAndTapDescriptor = VelmeNoController.getInstance().getAlignAndTapDescriptor();
		View alignAndTapView;
		if( alignAndTapDescriptor == null ) {
			alignAndTapView = new TextView(activity);
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			((TextView)alignAndTapView).setText("Align and Tap");
			((TextView)alignAndTapView).setGravity(Gravity.CENTER);
			alignAndTapView.setLayoutParams(tvlp);
			relativeLayout.addView(alignAndTapView, tvlp);
		} else {
			if( alignAndTapDescriptor.getIdLayout() == null  ) {
				throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
			} else {
				RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				alignAndTapView = activity.getLayoutInflater().inflate(alignAndTapDescriptor.getIdLayout(), null);
				relativeLayout.addView(alignAndTapView, tvlp);
			}
		}
		return alignAndTapView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "protected void onResume()");
		// The background timer runs only between onPause and onResume, so it is stopped as soon as
		// the screen returns.
		BackgroundStateListener.getInstance().stopTimer();
		// In manual mode, unless cropping is under way, the hold-steady text is hidden, which
		// brings back align-and-tap.
		if (!AppContext.getInstance().isCropping()  &&  mode == Mode.MANUAL) setHoldSteadyTextVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BackgroundStateListener.getInstance().startTimer();
		Log.v(TAG, "protected void onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "protected void onStop()");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "protected void onSaveInstanceState(Bundle outState)");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "protected void onDestroy()");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed, so the activity is already finishing when the cropping
		// state becomes CANCELED.
		AppContext.getInstance().setCroppingState(TaskState.CANCELED);
	}

	@Override
	public void setHoldSteadyTextVisibility(int visibility) {
		// Showing hold-steady hides align-and-tap with GONE. Hiding hold-steady shows it again.
		if(alignAndTapView!=null) alignAndTapView.setVisibility(visibility== View.VISIBLE ? View.GONE : View.VISIBLE);
		// Both setup methods assign holdSteadyView, so this relies on onCreate having run first.
		holdSteadyView.setVisibility(visibility);
	}
}
