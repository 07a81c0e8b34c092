/*
 * Shows the offered load lists read from the local SprintDriveDb, one row per item, with the
 * package count, load-list id and zone id. The row at the selected position gets an extra menu
 * inflated into its menu panel, and that menu's grab button reports its position to the
 * controller. The constructor loads the item list once and then signals the controller through
 * onAdapterRefreshed. setSelected moves the menu to another row and redraws.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller.ITabletOfferLoadListFragmentAdapterController;

import java.util.ArrayList;
import java.util.List;

public class TabletOfferLoadListFragmentAdapter extends BaseAdapter {
	private Context context;
	private List<OfferLoadDetailsItem> items;
	/**
	 * Position whose row shows the grab menu; it defaults to 0, so the first row shows the menu
	 * until setSelected is called.
	 */
	private int selected;
	/**
	 * May be null; every call on it is guarded.
	 */
	private ITabletOfferLoadListFragmentAdapterController controller;
	private static class ViewHolder{
		TextView tvPackagesLabel;
		TextView tvPackagesValue;
		TextView tvLoadListIdValue;
		TextView tvZoneIdValue;
		LinearLayout llMenuPanel;
	}
	public TabletOfferLoadListFragmentAdapter(Context context, ITabletOfferLoadListFragmentAdapterController controller){
		this.context = context;
		this.controller = controller;
		this.initItems();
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
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh = null;
		if(v==null){
			AppData.getInstance();
			v = View.inflate(context, R.layout.list_item_tablet_offer_load_list, null);
			vh = new ViewHolder();
			vh.llMenuPanel = (LinearLayout) v.findViewById(R.id.llMenuPanel);
			vh.tvPackagesLabel = (TextView) v.findViewById(R.id.tvPackagesLabel);
			vh.tvPackagesValue = (TextView) v.findViewById(R.id.tvPackagesValue);
			vh.tvLoadListIdValue = (TextView) v.findViewById(R.id.tvLoadListIdValue);
			vh.tvZoneIdValue = (TextView) v.findViewById(R.id.tvZoneIdValue);

			FontUtils.setTypeFaceForViews(
					new TextView[]{vh.tvPackagesLabel,vh.tvPackagesValue,vh.tvLoadListIdValue,vh.tvZoneIdValue},
					new TextView[]{}, new TextView[]{});

			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		OfferLoadDetailsItem item = (OfferLoadDetailsItem) getItem(position);
		vh.tvPackagesValue.setText(item.total_packages);
		// Each value is prefixed with its label resource and a space, so zone 7 shows as the zone
		// label followed by " 7".
		String loadlistid = context.getString(R.string.label_express_pickup_load_list_id) + " " + item.vehicle_load_list_id;
		vh.tvLoadListIdValue.setText(loadlistid);
		String zoneid = context.getString(R.string.label_express_pickup_zone_id) + " " + item.zone_number;
		vh.tvZoneIdValue.setText(zoneid);

		// A recycled row may still hold a menu from another position, so the panel is emptied
		// before deciding whether this row gets one.
		vh.llMenuPanel.removeAllViews();
		if(position==selected){
			View menu = View.inflate(context, R.layout.list_item_menu_tablet_offer_load_list, null);
			View grab = menu.findViewById(R.id.grab);
			// The row position is stored on the button's tag and read back when it is clicked.
			grab.setTag(position);
			grab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (controller != null)
						controller.onPressGrab((Integer) v.getTag());
				}
			});
			TextView tvGrabLabel = (TextView) v.findViewById(R.id.tvGrabLabel);
			FontUtils.setTypeFaceForViews(new TextView[]{tvGrabLabel}, new TextView[]{}, new TextView[]{});
			vh.llMenuPanel.addView(menu);
		}
		return v;
	}

	/**
	 * Loads the items from the database; the controller callback runs inside the constructor,
	 * before the constructor has returned the adapter.
	 */
	private void initItems(){
		items = new ArrayList<>();
		SprintDriveDb db = SprintDriveDb.getInstance(context);
		items = db.getOfferedLoadlists();
		if(controller!=null)
			controller.onAdapterRefreshed();
	}

	public int getSelected() {
		return selected;
	}
	/**
	 * Redraws so the menu leaves the old row and appears on the new one.
	 */
	public void setSelected(int selected) {
		this.selected = selected;
		this.notifyDataSetChanged();
	}
}
