/*
 * Drives a tablet screen that captures a driver licence front image and an optional back barcode
 * through IdScannerController, sends them for processing, and changes the main button from Process
 * to Done. Taps on the front and back hints start scans. The controller calls back
 * onCardCroppingFinish and onPDF417Finish, which fill front and pDF417Str, and processImage later
 * sends both. The result returns through processImageServiceCompleted; if the screen is paused it
 * is parked in the pending fields and replayed from onResume after the listeners are registered
 * again. renderRightButton reads front and processed to set the button label and, once processed,
 * flags the group's packs as ID scanned.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvirel.mobilesdk.Card;
import com.norvirel.mobilesdk.CardCroppingListener;
import com.norvirel.mobilesdk.LicenseActivationDetails;
import com.norvirel.mobilesdk.LicenseDetails;
import com.norvirel.mobilesdk.ProcessImageRequestOptions;
import com.norvirel.mobilesdk.WebServiceListener;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.IdScannerController;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

public class TabletDriverLicenseFragment extends BaseFragment implements WebServiceListener,
        CardCroppingListener {

	/**
	 * The mode field takes one of these two values; processImage sets it from whether barcode text
	 * was captured.
	 */
	private static final int MODE_SINGLE = 1;
	private static final int MODE_DUPLEX = 2;
	public static final String TAG = TabletDriverLicenseFragment.class.getSimpleName();
	private AppData appData;
	/**
	 * Cropped front image, null until the first crop finishes; the process button refuses to act
	 * while it is null.
	 */
	private Bitmap front;
	/**
	 * Back barcode text, kept non-null: onCreate, a new front crop and a null barcode result all
	 * reset it to an empty string, which processImage reads as no back side.
	 */
	private String pDF417Str;
	private ImageView ivPreviewFront;
	private TextView tvHintFront, tvHintBack;
	private FinishSprintModel group;
	private Button btnProcess;
	private IdScannerController scannerController;
	/**
	 * Whether the current front has been processed successfully; a new crop clears it again.
	 */
	private boolean processed;
	private int mode;
	/**
	 * Set together with the three pending fields below when a process result arrives while paused,
	 * and cleared when onResume replays that result.
	 */
	private boolean hasPendingResult;
	private Card pendingCard;
	private int pendingErrorCode;
	private String pendingErrorMessage;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.appData = AppData.getInstance();
		this.front = null;
		this.pDF417Str = "";
		this.scannerController = IdScannerController.getInstance(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tablet_driver_license, null);
		ivPreviewFront = (ImageView) v.findViewById(R.id.ivPreviewFront);

		tvHintFront = (TextView) v.findViewById(R.id.tvHintFront);
		tvHintFront.setTypeface(appData.getFontData().regular);
		tvHintFront.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scannerController.scanFront();
			}
		});
		tvHintBack = (TextView) v.findViewById(R.id.tvHintBack);
		tvHintBack.setTypeface(appData.getFontData().regular);
		tvHintBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scannerController.scanBack();
			}
		});

		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setTypeface(appData.getFontData().bold);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		btnProcess = (Button) v.findViewById(R.id.btnProcess);
		btnProcess.setTypeface(appData.getFontData().bold);
		btnProcess.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button has three states: with no front it only shows a toast, after a
				// successful process it leaves the screen, otherwise it starts processing.
				if (front != null) {
					if (processed) {
						//go back
						getActivity().onBackPressed();
					} else {
						processImage();
					}
				} else {
					showToast(getString(R.string.error_message_scan_front_first));
				}
			}
		});

		renderRightButton();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionBarDrawerToggleIndicatorEnabled(false);
		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_driver_license)));
		// Listeners are registered again on every resume, before any parked result is replayed, so
		// the replay runs against a controller that is set up.
		initIDScan();
		if (this.hasPendingResult) {
			this.hasPendingResult = false;
			processImageServiceCompleted(this.pendingCard, this.pendingErrorCode, this.pendingErrorMessage);
		}
	}

	@Override
	public void onStop() {
		// Restores the drawer indicator that onResume turns off.
		setActionBarDrawerToggleIndicatorEnabled(true);
		super.onStop();
	}

	public void setGroup(FinishSprintModel group) {
		this.group = group;
	}

	private void initIDScan() {
		this.scannerController.initialize(this, this);
	}

	private void renderRightButton() {
		if (front != null) {
			if (processed) {
				// Each pack is cast to the delivery item type, so every pack in the group must be
				// one; this marking repeats on every render after a successful process.
				if (this.group != null) {
					for (FinishSprintGroupItemModel item : this.group.packs) {
						((FinishSprintDeliveryGroupItemModel) item).id_scanned = true;
					}
				}
				btnProcess.setText(R.string.button_all_caps_done);
			} else {
				btnProcess.setText(R.string.button_driver_license_process);
			}
			tvHintFront.setVisibility(View.GONE);
		} else {
			tvHintFront.setVisibility(View.VISIBLE);
			btnProcess.setText("");
		}
	}

	private void processImage() {
		showProgress(getString(R.string.label_loader_idscan_processing));
		ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
		// Single mode is the default, and non-empty barcode text from a back scan switches to
		// duplex with a different card type. The options object comes from getInstance, so every
		// field used is set again on each call.
		this.mode = MODE_SINGLE;
		options.CSSNCardType = 0;

		if (this.pDF417Str.length() > 0) {
			this.mode = MODE_DUPLEX;
			options.CSSNCardType = 3;
		}

		options.autoDetectState = true;
		options.stateID = -1;
		options.reformatImage = true;
		options.reformatImageColor = 0;
		options.DPI = 150;
		options.cropImage = false;
		options.faceDetec = true;
		options.signDetec = true;
		options.iRegion = 0;

		// The back image argument is null; only the front bitmap and the barcode text are sent.
		this.scannerController.callProcessImageServices(this.front, null, this.pDF417Str, getActivity(), options);
	}

	/**
	 * ---------------------------------------------------------------------------------------------
	 * WebServiceListener
	 * ---------------------------------------------------------------------------------------------
	 */

	@Override
	public void processImageServiceCompleted(Card card, int errorCode, String errorMessage) {
		Log.d(TAG, "processImageServiceCompleted");
		// A result that arrives while paused is kept and handled again when the screen resumes.
		if (this.isPaused) {
			this.pendingCard = card;
			this.pendingErrorCode = errorCode;
			this.pendingErrorMessage = errorMessage;
			this.hasPendingResult = true;
			return;
		}
		hideProgress();
		// Zero means success. Any other code shows an alert with the service message, or with a
		// default string when the message is null.
		if (errorCode != 0) {
			String formattedMessage = getString(R.string.default_string);
			if (errorMessage != null) {
				formattedMessage = errorMessage;
			}
			DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), formattedMessage,
					getString(R.string.button_ok), null);
		} else {
			this.processed = true;
			renderRightButton();
		}
	}

	@Override
	public void activateLicenseKeyCompleted(LicenseActivationDetails licenseActivationDetails, int errorCode, String errorMessage) {

	}

	@Override
	public void validateLicenseKeyCompleted(LicenseDetails licenseDetails, int errorCode, String errorMessage) {
		if (this.isPaused) {
			return;
		}
		hideProgress();
	}

	/**
	 * ---------------------------------------------------------------------------------------------
	 * CardCroppingListener
	 * ---------------------------------------------------------------------------------------------
	 */

	@Override
	public void onCardCroppingStart(Activity activity) {
	}

	@Override
	public void onCardCroppingFinish(Bitmap result) {
		Log.d(TAG, "onCardCroppingFinish");
		ivPreviewFront.setImageBitmap(result);
		// A new front invalidates earlier work: processed is cleared and the barcode text is
		// emptied, so a back scan must come after the front it belongs to.
		this.front = result;
		this.processed = false;
		this.pDF417Str = "";
		renderRightButton();
	}

	@Override
	public void onPDF417Finish(String msg) {
		// Null is stored as an empty string so the length check in processImage never meets null.
		if (msg != null) {
			this.pDF417Str = msg;
		} else {
			this.pDF417Str = "";
		}
		tvHintBack.setText(msg);
	}

}
