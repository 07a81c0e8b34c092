/*
 * Collects free-text delivery notes for a group of finishing-sprint packages and stores them on
 * the group's items. The caller must pass the group through setGroup before the fragment is shown.
 * While it is resumed, AppData is flagged as finishing a sprint and the drawer indicator is off;
 * onStop reverses both. Done checks that the text is not empty, writes the notes into the group,
 * and then goes back. Cancel goes back without saving.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;

public class PhoneAddNotesFragment extends BaseFragment {
	public static final String TAG = PhoneAddNotesFragment.class.getSimpleName();
	/**
	 * Set by the caller; when null, no address is shown and saved notes go nowhere.
	 */
	private FinishSprintModel group;

	public void setGroup(FinishSprintModel group) {
		this.group = group;
	}

	private TextView tvSprintValue;
	private EditText etDescription;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_phone_add_notes, null);
		AppData appData = AppData.getInstance();
		Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
		btnCancel.setTypeface(appData.getFontData().bold);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		Button btnDone = (Button)v.findViewById(R.id.btnDone);
		btnDone.setTypeface(appData.getFontData().bold);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text keeps the screen open with a toast instead of going back.
				if (fieldsOk()) {
					saveNotes();
					getActivity().onBackPressed();
				} else {
					showToast(getString(R.string.dialog_message_delivery_notes_empty));
				}

			}
		});

		TextView tvSprintLabel = (TextView)v.findViewById(R.id.tvSprintLabel);
		tvSprintLabel.setTypeface(appData.getFontData().regular);

		tvSprintValue = (TextView)v.findViewById(R.id.tvSprintValue);
		tvSprintValue.setTypeface(appData.getFontData().regular);


		etDescription = (EditText)v.findViewById(R.id.etDescription);
		etDescription.setTypeface(appData.getFontData().regular);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume and cleared in onStop, so the flag holds only while this screen is in
		// front.
		AppData.getInstance().setFinishingSprint(true);
		setActionBarDrawerToggleIndicatorEnabled(false);
		ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_delivery_notes)));
		renderSprint();
	}

	@Override
	public void onStop() {
		setActionBarDrawerToggleIndicatorEnabled(true);
		AppData.getInstance().setFinishingSprint(false);
		super.onStop();
	}

	private void renderSprint() {
		if (group == null) {
			return;
		}
		// Only the first package's address is shown, so group.packs must hold at least one item.
		PackageDataModel pack = group.packs.get(0).pack;
		// The default string is passed to getFormattedAddress together with the pack, and the
		// returned value replaces it.
		String formattedAddress = getString(R.string.default_string);
		formattedAddress = AddressDataUtil.getFormattedAddress(pack, formattedAddress);
		tvSprintValue.setText(formattedAddress);
	}

	private boolean fieldsOk() {
		// Any character counts, so a single space is enough to pass.
		return etDescription.getText().length() > 0;
	}

	private void saveNotes() {
		String deliveryNotes = etDescription.getText().toString();
		if(group != null) {
			// Every item in the group receives the same notes; each must be a
			// FinishSprintDeliveryGroupItemModel, or the cast throws.
			for (FinishSprintGroupItemModel item : group.packs) {
				((FinishSprintDeliveryGroupItemModel) item).notes = deliveryNotes;
			}
		}
	}
}
