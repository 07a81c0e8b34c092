/*
 * Builds a list of note strings for a sprint details screen, all computed once in the constructor.
 * It first gathers the descriptions of the package's add-ons, looked up in the database add-on map
 * for the user's operating location. It then adds the sprint's own notes, then each package's
 * notes from the sprint details. Notes are trimmed, blank ones are dropped, and a text already
 * present is not added again, so the order follows first appearance. Rows show only the text, with
 * the check icon hidden.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.SprintDetailsModel;
import com.lantetor.sprintdrive.models.SprintDetailsPackageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TabletSprintDetailsFragmentAdapter extends BaseAdapter {
	private Context context;
	private List<String> notes;
	private static class ViewHolder{
		ImageView ivCheck;
		TextView tvTitle;
	}
	public TabletSprintDetailsFragmentAdapter(Context context, PackageDataModel pack, SprintDetailsModel sprintDetails) {
		this.context = context;
		AppData appData = AppData.getInstance();
		SprintDriveDb db = SprintDriveDb.getInstance(context);
		// Add-on descriptions come from this map, keyed by add-on id.
		HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);
		this.notes = new ArrayList<String>();
		if(pack != null && pack.addons!=null) {
			for (PackageAddonModel packAddon : pack.addons) {
				String description = addonMap.get(packAddon.addon_id).description;
				// Several add-ons can share a description, and only the first occurrence is
				// listed.
				if (!this.notes.contains(description)) {
					this.notes.add(description);
				}
			}
		}
		if(sprintDetails!=null){
			if(sprintDetails.notes!=null){
				// Trimming before the duplicate check means notes that differ only in surrounding
				// whitespace count as the same entry.
				String trimmed = sprintDetails.notes.trim();
				if(trimmed.length()>0 && !this.notes.contains(trimmed))
					this.notes.add(trimmed);
			}
			Map<String, SprintDetailsPackageModel> packages = sprintDetails.packages;
			if(packages!=null){
				// Package notes are added in the map's key order.
				Set<String> package_ids = packages.keySet();
				for(String package_id : package_ids){
					SprintDetailsPackageModel details_pack = packages.get(package_id);
					if(details_pack!=null && details_pack.notes!=null){
						String packNotes = details_pack.notes.trim();
						if(packNotes.length()>0 && !this.notes.contains(packNotes))
							this.notes.add(packNotes);
					}
				}
			}
		}
	}
	@Override
	public int getCount() {
		return notes.size();
	}
	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh = null;
		if(v==null){
			AppData appData = AppData.getInstance();
			v = View.inflate(context, R.layout.list_item_checklist, null);
			vh = new ViewHolder();
			vh.ivCheck = (ImageView) v.findViewById(R.id.ivCheck);
			vh.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			vh.tvTitle.setTypeface(appData.getFontData().regular);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		String note = (String) getItem(position);
		vh.tvTitle.setText(note);
		// Notes are display-only, so the check icon is hidden on every bind, including on recycled
		// rows.
		vh.ivCheck.setVisibility(View.INVISIBLE);
		return v;
	}
}
