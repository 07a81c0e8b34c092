/*
 * Full-screen dialog listing delivery note choices, with the selection state kept in
 * TabletDeliveryNotesDialogAdapter. Tapping a row toggles it in the adapter. Done either
 * broadcasts a request to show custom notes entry, when the last row is selected, or writes the
 * first selected row's text onto every pack of the group passed to setGroup. Close and Cancel
 * dismiss without saving, and notes are stored only if setGroup was called before Done.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseDialogFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletDeliveryNotesDialogAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletFinishSprintFragmentBroadcast;

public class TabletDeliveryNotesDialog extends BaseDialogFragment {

	public static final String TAG = TabletDeliveryNotesDialog.class.getSimpleName();

	private TabletDeliveryNotesDialogAdapter adapter;
	private FinishSprintModel group;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is created here, before onCreateView, so the list, its row clicks and the
		// Done handler all share this one instance.
		adapter = new TabletDeliveryNotesDialogAdapter(getContext());

		// setStyle has to run before the dialog is built; the transparent window background set in
		// onCreateView then lets the layout draw its own frame.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_tablet_delivery_notes, null);

		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View ivClose = v.findViewById(R.id.ivClose);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView tvDeliveryNotesDialogTitle = (TextView) v.findViewById(R.id.tvDeliveryNotesDialogTitle);

		ListView listView = (ListView) v.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.toggleItem(position);
			}
		});
		listView.setAdapter(adapter);

		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Done checks the custom notes row first, so when that row is selected the other
		// selections are not saved; the dialog closes in both branches.
		Button btnDone = (Button) v.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the last list item asks for custom notes to be entered
				if(adapter.isSelected(adapter.getCount() - 1)) {
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
					Intent intent = new Intent(TabletFinishSprintFragmentBroadcast.SHOW_ADD_NOTES.getValue());
					localBroadcastManager.sendBroadcast(intent);
				}
				else {
					saveNotes();
				}

				dismiss();
			}
		});

		FontUtils.setTypeFaceForViews(
			new TextView[] {},
			new TextView[] {
				tvDeliveryNotesDialogTitle,
				btnCancel,
				btnDone
			},
			new TextView[] {});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setGroup(FinishSprintModel group) {
		this.group = group;
	}

	private void saveNotes() {
		int position = -1;
		// Scans from the top and keeps the first selected index; position stays -1 when no row is
		// selected.
		for(int i = 0; i < adapter.getCount(); i++) {
			if(adapter.isSelected(i)) {
				position = i;
				break;
			}
		}

		String deliveryNotes = (String) adapter.getItem(position);
		// With no group set, nothing is stored. Each pack is cast to
		// FinishSprintDeliveryGroupItemModel, so packs of another type throw ClassCastException,
		// and every pack receives the same note text.
		if(group != null) {
			for(FinishSprintGroupItemModel item : group.packs) {
				((FinishSprintDeliveryGroupItemModel) item).notes = deliveryNotes;
			}
		}
	}
}
