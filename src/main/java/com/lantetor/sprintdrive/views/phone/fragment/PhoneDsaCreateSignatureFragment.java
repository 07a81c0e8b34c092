/*
 * Collects a drawn signature and the signee's typed name, saves the drawing as a half-size image
 * in an AsyncTask, reports the path and formatted name to the callback and then leaves the screen.
 * While the signature view is minimized, submit only hides the keyboard and sets saving; the
 * view's layout callback then starts the task once the view is no longer minimized. saveTask stays
 * set while a save is running, so further Save presses are ignored.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.ISignatureViewLayoutChange;
import com.lantetor.sprintdrive.views.custom.SignatureView;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;

public class PhoneDsaCreateSignatureFragment extends BaseFragment
{
	public static final String TAG = PhoneDsaCreateSignatureFragment.class.getSimpleName();

	private SignatureView signatureView;
	private EditText etSignee;
	/**
	 * A save requested while the signature view was minimized, waiting for that view's next layout
	 * update.
	 */
	private boolean saving;
	/**
	 * Non-null from the start of a save until its onPostExecute runs.
	 */
	private SaveSignatureTask saveTask;
	private IPhoneDsaCreateAttachmentCallback callback;
	/**
	 * Set when a save finishes while paused, so the next onResume goes back.
	 */
	private boolean closeOnResume;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_phone_dsa_signature_input, null);
		signatureView = (SignatureView)v.findViewById(R.id.signatureView);
		signatureView.setCallback(new ISignatureViewLayoutChange()
		{
			@Override
			public void onUpdate(boolean changed, int l, int t, int r, int b)
			{
				Log.d(TAG, "signatureView ISignatureViewLayoutChange");
				// a save deferred while the view was minimized runs once it is restored
				if (saving)
				{
					if (!signatureView.isMinimized())
					{
						saveTask = new SaveSignatureTask();
						saveTask.execute();
					}
					// The request is cleared even when the view is still minimized, and the user
					// must then press Save again.
					saving = false;
				}
			}
		});
		etSignee = (EditText)v.findViewById(R.id.etSignee);
		Button btnClear = (Button)v.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signatureView.clear();
			}
		});
		Button btnSave = (Button)v.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submit();
			}
		});
		FontUtils.setTypeFaceForViews(new TextView[]{etSignee},
				new TextView[]{btnClear, btnSave},
				new TextView[]{});
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A save that finished while paused closes the screen here.
		if (closeOnResume)
		{
			closeOnResume = false;
			getActivity().onBackPressed();
			return;
		}
		AppData.getInstance().setFinishingSprint(true);
		setActionBarDrawerToggleIndicatorEnabled(false);
		ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_attach_signature)));
	}

	@Override
	public void onStop()
	{
		setActionBarDrawerToggleIndicatorEnabled(true);
		AppData.getInstance().setFinishingSprint(false);
		super.onStop();
	}

	public void setCallback(IPhoneDsaCreateAttachmentCallback callback)
	{
		this.callback = callback;
	}

	private boolean signatureHasName()
	{
		// Any non-empty text counts as a name, including spaces only.
		return etSignee.getText().length() > 0;
	}

	private void submit()
	{
		if (saveTask != null)
		{
			return;
		}
		if (!signatureView.hasSignature())
		{
			showToast(getString(R.string.error_message_empty_signature));
			return;
		}
		if (!signatureHasName())
		{
			showToast(getString(R.string.error_message_empty_signature_name));
			return;
		}
		// The save waits for the signature view's next layout update instead of starting now.
		boolean minimized = signatureView.isMinimized();
		Log.d(TAG, "submit minimized=" + minimized);
		if (minimized)
		{
			((BaseSprintDriveActivity) getActivity()).hideKeyboard();
			saving = true;
			return;
		}
		saveTask = new SaveSignatureTask();
		saveTask.execute();
	}

	private class SaveSignatureTask extends AsyncTask<Void, Void, String>
	{
		private Bitmap signatureBmp;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The bitmap is taken from the view on the UI thread, so the background step only
			// scales and writes it.
			signatureBmp = signatureView.convertToBitmap();
		}

		@Override
		protected String doInBackground(Void... voids)
		{
			// Each side is halved by integer division, so 1080x600 becomes 540x300.
			signatureBmp = Bitmap.createScaledBitmap(signatureBmp, signatureBmp.getWidth() / 2, signatureBmp.getHeight() / 2, true);
			String path = ImageUtils.saveBmpToFile(signatureView.getContext(), signatureBmp, System.currentTimeMillis() + ".jpg");
			return path;
		}

		@Override
		protected void onPostExecute(String path)
		{
			super.onPostExecute(path);
			// Clearing saveTask first lets Save work again when the fragment stays open.
			saveTask = null;
			// If the signature was cleared while saving, nothing is reported and the fragment
			// stays open. Otherwise it closes at once, or on the next resume when saved in the
			// background; a fragment left meanwhile has nothing to close.
			if (signatureView.hasSignature())
			{
				// The typed name is placed into the format_signature_name string and passed to the
				// callback with the path.
				String signature_name = String.format(signatureView.getContext().getString(R.string.format_signature_name), etSignee.getText().toString());
				if (callback != null)
				{
					callback.onFileCreated(path, signature_name);
				}
				if (!isAdded())
				{
					return;
				}
				if (isPaused)
				{
					closeOnResume = true;
				}
				else
				{
					getActivity().onBackPressed();
				}
			}
		}
	}
}
