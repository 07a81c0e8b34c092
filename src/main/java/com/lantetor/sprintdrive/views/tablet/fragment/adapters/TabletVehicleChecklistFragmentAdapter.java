/*
 * Shows vehicle checklist items, each with a check box image, and keeps a checked flag for each
 * item, all false at the start. toggleItem flips one flag and redraws the list; allDone reports
 * whether every flag is set.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.VehicleTypeChecklistItemModel;

import java.util.ArrayList;
import java.util.List;

public class TabletVehicleChecklistFragmentAdapter extends BaseAdapter {

	private Context context;

	private List<VehicleTypeChecklistItemModel> items;
	/**
	 * Built in the constructor with one entry per item, so index i here matches items.get(i).
	 */
	private List<Boolean> states;


	private static class ViewHolder {
		ImageView ivCheck;
		TextView tvTitle;
	}


	public TabletVehicleChecklistFragmentAdapter(Context context,
												 List<VehicleTypeChecklistItemModel> items) {
		this.context = context;

		this.items = items;

		states = new ArrayList<>();

		for (int i = 0; i<items.size(); i++)
			states.add(false);

	}


	@Override
	public int getCount() {
		return items.size();
	}


	@Override
	public Object getItem(int position) {
		return items.get(position);
	}


	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh;

		AppData appData = AppData.getInstance();

		if (v == null) {
			v = View.inflate(context, R.layout.list_item_checklist, null);
			vh = new ViewHolder();
			vh.ivCheck = (ImageView)v.findViewById(R.id.ivCheck);
			vh.tvTitle = (TextView)v.findViewById(R.id.tvTitle);
			
			// The font is set only when a row is inflated; a recycled row already has it.
			vh.tvTitle.setTypeface(appData.getFontData().regular);

			v.setTag(vh);

		} else
			vh = (ViewHolder)v.getTag();

		
		VehicleTypeChecklistItemModel item = items.get(position);
		vh.tvTitle.setText(item.description);
		
		// Both branches set an image because a recycled row may still show the other state.
		if (states.get(position))
			vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
		
		else
			vh.ivCheck.setImageResource(R.drawable.square_60_000000);
		

		return v;
	}


	/**
	 * Returns false at the first unchecked item; an empty checklist returns true.
	 */
	public boolean allDone() {
		for (boolean done : states) {
			if (!done)
				return done;
		}

		return true;
	}


	public void toggleItem(int position) {
		// Flips one flag and redraws, so tapping the same item twice returns it to unchecked.
		states.set(position, !states.get(position));
		super.notifyDataSetChanged();
	}

}
