/*
 * Collects a handwritten signature in a SignatureView and, on save, writes it as a half-size JPEG
 * file whose path is assigned to the packs of the group given through setGroup. While the screen
 * is resumed, AppData is marked as finishing a sprint and the drawer toggle indicator is off;
 * onStop reverses both. If no signature was drawn, an error alert is shown and the screen stays
 * open.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.SignatureView;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

public class PhoneSignatureInputFragment extends BaseFragment {
	public static final String TAG = PhoneSignatureInputFragment.class.getSimpleName();

	private AppData appData;

	private SignatureView signatureView;
	/**
	 * Set by the caller before the user saves. If it stays null, the file is still written but its
	 * path is recorded nowhere.
	 */
	private FinishSprintModel group;

	public void setGroup( FinishSprintModel group ) {
		this.group = group;
	}

	@Override
	public void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		appData = AppData.getInstance();
	}

	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater , @Nullable ViewGroup container , @Nullable Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.fragment_phone_signature_input , null );
		Button btnClear = (Button) v.findViewById( R.id.btnClear );
		btnClear.setTypeface( appData.getFontData().bold );
		btnClear.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Clear keeps the screen open, so the user can draw again before saving.
				signatureView.clear();
			}
		} );

		Button btnSave = (Button) v.findViewById( R.id.btnSave );
		btnSave.setTypeface( appData.getFontData().bold );
		btnSave.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The screen is left only when a signature was saved. When it is empty, only
				// the error alert is shown.
				saveSignatureToFile();
				if ( signatureView.hasSignature() ) {
					getActivity().onBackPressed();
				}
			}
		} );

		signatureView = (SignatureView) v.findViewById( R.id.signatureView );

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Raised on every resume and lowered in onStop, so the flag is true only while this screen
		// is in the foreground.
		appData.setFinishingSprint( true );
		setActionBarDrawerToggleIndicatorEnabled( false );

		ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle( getTitleWithCustomFont( getString( R.string.label_fragment_title_signature ) ) );
	}

	@Override
	public void onStop() {
		setActionBarDrawerToggleIndicatorEnabled( true );
		appData.setFinishingSprint( false );
		super.onStop();
	}

	private void saveSignatureToFile() {
		if ( signatureView.hasSignature() ) {
			Bitmap signatureBmp = signatureView.convertToBitmap();
			// Halves both sides with integer division and filtering: for example, 801x400 becomes
			// 400x200.
			signatureBmp = Bitmap.createScaledBitmap( signatureBmp , signatureBmp.getWidth() / 2 , signatureBmp.getHeight() / 2 , true );

			// The file name is the current time in milliseconds plus ".jpg". The returned path is
			// what is written to every item.
			String path = ImageUtils.saveBmpToFile( getActivity() , signatureBmp , System.currentTimeMillis() + ".jpg" );

			if ( group != null ) {
				// Every item in packs is cast to FinishSprintDeliveryGroupItemModel, so the group
				// must contain only that subtype. Any other item type throws ClassCastException.
				for ( FinishSprintGroupItemModel item : group.packs ) {
					((FinishSprintDeliveryGroupItemModel) item).signature = path;
				}
			}
		} else {
			// Passes null as the last argument and changes no model state, so nothing is saved
			// when the signature is empty.
			DialogUtils.displayAlert( getActivity() , getString( R.string.dialog_title_error ) , getString( R.string.error_message_empty_signature ) , getString( R.string.button_ok ) , null );
		}
	}
}
