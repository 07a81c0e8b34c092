/*
 * Binds a list of package records to rows in a tablet list, colouring each row by its position and
 * by whether its action type is delivery, and expanding an action menu under the selected row.
 * Taps on that menu go to the callback. updatePackages empties the list at once, then an AsyncTask
 * reads the driver's packages from the database off the UI thread and, back on the UI thread,
 * swaps them in, resets the selection to the first row and calls onUpdateFinished. The updating
 * flag is true from onPreExecute until the new list has been shown.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletSprintListFragmentAdapterCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TabletSprintListFragmentAdapter extends BaseAdapter {
	private static final String TAG = TabletSprintListFragmentAdapter.class.getSimpleName();

	private Context context;
	private ITabletSprintListFragmentAdapterCallback callback;

	private List<PackageDataModel> packages;
	/**
	 * Index of the row whose menu is expanded; it starts at 0 and is reset to 0 after every
	 * reload.
	 */
	private int selected;
	private boolean updating;

	/**
	 * Caches one inflated row's child views so a recycled row needs no findViewById lookups.
	 */
	private static class ViewHolder {
		LinearLayout llSideLine;
		LinearLayout llMenuPanel;
		RelativeLayout rlIconPanel;
		TextView tvPackageIndex;
		TextView tvTitle;
		TextView tvSubtitle;
		TextView tvPackId;
		TextView tvBinLocation;
	}

	public TabletSprintListFragmentAdapter(Context context, List<PackageDataModel> packages, ITabletSprintListFragmentAdapterCallback callback) {
		this.context = context;
		this.callback = callback;
		this.packages = packages;
	}


	@Override
	public int getCount() {
		// A null list is reported as zero rows, so the list shows nothing.
		if (packages != null)
			return packages.size();
		else
			return 0;
	}


	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The package id is used as the row id.
		return packages.get(position).package_id;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh;

		// Only a newly inflated row gets its views looked up and fonts applied; a recycled
		// convertView brings its holder back through its tag.
		if (v == null) {
			v = View.inflate(context, R.layout.list_item_tablet_sprint_list, null);

			vh = new ViewHolder();
			vh.llSideLine = (LinearLayout)v.findViewById(R.id.llSideLine);
			vh.llMenuPanel = (LinearLayout)v.findViewById(R.id.llMenuPanel);
			vh.rlIconPanel = (RelativeLayout)v.findViewById(R.id.rlIconPanel);

			vh.tvPackageIndex = (TextView)v.findViewById(R.id.tvPackageIndex);
			vh.tvTitle = (TextView)v.findViewById(R.id.tvTitle);
			vh.tvSubtitle = (TextView)v.findViewById(R.id.tvSubtitle);
			vh.tvPackId = (TextView)v.findViewById(R.id.tvPackId);
			vh.tvBinLocation = (TextView)v.findViewById(R.id.tvBinLocation);

			FontUtils.setTypeFaceForViews(
					new TextView[]{
							vh.tvTitle, vh.tvSubtitle,
							vh.tvPackId, vh.tvBinLocation
					},

					new TextView[]{
							vh.tvPackageIndex
					},

					new TextView[]{}
			);

			v.setTag(vh);

		} else
			vh = (ViewHolder)v.getTag();

		PackageDataModel pack = packages.get(position);

		vh.tvTitle.setText(AddressDataUtil.getFormattedAddress(pack,
				context.getString(R.string.default_string)));

		vh.tvSubtitle.setText(PackageDataUtil.getFormattedNameWithNumber(pack,
				context.getString(R.string.default_string)));

		vh.tvPackageIndex.setText(Integer.toString(pack.package_index));

		vh.tvPackId.setText(context.getString(R.string.label_sprint_list_package)
				+ " " + Long.toString(pack.package_id));

		// The label is reset to the default text on every bind because rows are recycled; without
		// this a row could keep an earlier package's bin. It is then replaced only when
		// bin_location is non-empty.
		vh.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin)
				+ " " + context.getString(R.string.default_string));

		if (pack.bin_location != null && pack.bin_location.length() > 0)
			vh.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin)
					+ " " + pack.bin_location);

		// Both branches set a colour so a recycled row never keeps the wrong one; only position 0
		// gets the active colour.
		if (position == 0)
			vh.rlIconPanel.setBackgroundColor(ContextCompat.getColor(context,
					R.color.bg_list_item_active));
		else
			vh.rlIconPanel.setBackgroundColor(ContextCompat.getColor(context,
					R.color.bg_list_item_inactive));

		// Any action type other than "delivery", ignoring case, gets the pickup colour.
		if (pack.action_type.equalsIgnoreCase("delivery"))
			vh.llSideLine.setBackgroundColor(ContextCompat.getColor(context,
					R.color.bg_list_item_side_delivery));
		else
			vh.llSideLine.setBackgroundColor(ContextCompat.getColor(context,
					R.color.bg_list_item_side_pickup));

		// The menu panel is cleared on every bind so a recycled row does not keep a menu from an
		// earlier selected row.
		vh.llMenuPanel.removeAllViews();

		// A new menu view is inflated each time the selected row is bound.
		if (position == selected) {
			View menu = View.inflate(context, R.layout.list_item_menu_tablet_sprint_list, null);

			TextView tvFinishLabel = (TextView)menu.findViewById(R.id.tvFinishLabel);
			TextView tvDetailsLabel = (TextView)menu.findViewById(R.id.tvDetailsLabel);
			TextView tvDirectionsLabel = (TextView)menu.findViewById(R.id.tvDirectionsLabel);

			FontUtils.setTypeFaceForViews(new TextView[]{
					tvFinishLabel, tvDetailsLabel,
					tvDirectionsLabel
			}, new TextView[]{}, new TextView[]{});

			// Finish is offered only on the first row; for example, with selected set to 2 the
			// menu shows with its finish button gone.
			if (position == 0) {
				menu.findViewById(R.id.rlIconPanel).setBackgroundColor(ContextCompat.getColor(
						context, R.color.bg_list_item_active));

				LinearLayout finish = (LinearLayout) menu.findViewById(R.id.finish);
				finish.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null)
							callback.onPressedFinish();
					}
				});

			} else {
				menu.findViewById(R.id.rlIconPanel).setBackgroundColor(ContextCompat.getColor(
						context, R.color.bg_list_item_inactive));

				menu.findViewById(R.id.finish).setVisibility(View.GONE);
			}

			if (pack.action_type.equalsIgnoreCase("delivery"))
				menu.findViewById(R.id.llSideLine).setBackgroundColor(ContextCompat.getColor(
						context, R.color.bg_list_item_side_delivery));

			else
				menu.findViewById(R.id.llSideLine).setBackgroundColor(ContextCompat.getColor(
						context, R.color.bg_list_item_side_pickup));

			// These callbacks pass no position; the chosen row is the one returned by getSelected.
			menu.findViewById(R.id.direction).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.onPressedDirections();
				}
			});

			menu.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.onPressedDelete();
				}
			});

			vh.llMenuPanel.addView(menu);

		}

		return v;
	}


	public boolean isUpdating() {
		return updating;
	}


	public List<PackageDataModel> getPackages() {
		return packages;
	}

	
	/**
	 * The empty list is shown straight away while the task loads; selected keeps its old value
	 * until onPostExecute sets it to 0.
	 */
	public void updatePackages() {
		packages = new ArrayList<>();
		notifyDataSetChanged();
		UpdatePackagesTask task = new UpdatePackagesTask();
		task.execute();
	}


	public int getSelected() {
		return selected;
	}


	/**
	 * Redraws so the menu moves to the newly selected row.
	 */
	public void setSelected(int selected) {
		this.selected = selected;
		super.notifyDataSetChanged();
	}


	/**
	 * Loads the packages for the current driver, then swaps them into the adapter on the UI
	 * thread.
	 */
	private class UpdatePackagesTask extends AsyncTask<Void, Void, Void> {
		private List<PackageDataModel> loaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "onPreExecute");
			// onPreExecute runs on the UI thread before doInBackground, so isUpdating is already
			// true when the load starts.
			updating = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "doInBackground");

			SprintDriveDb db = SprintDriveDb.getInstance(context);
			AppData appData = AppData.getInstance();
			Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();

			// Long.parseLong throws NumberFormatException if the table has no entry for a type and
			// get returns null.
			Long log_pick_up = Long.parseLong(trackingLogTypes.get(
					TrackingLogType.PICKED_UP.getValue()));
			Long log_delivered = Long.parseLong(trackingLogTypes.get(
					TrackingLogType.DELIVERED.getValue()));

			// The result goes into a field because doInBackground returns Void and onPostExecute
			// reads it from there.
			loaded = db.getPackages(appData.getUserData().driver_id,
					new Long[]{ log_pick_up },
					new Long[]{ log_delivered },
					null);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Runs on the UI thread, so the list is replaced and redrawn there and not from the
			// background thread.
			packages = loaded;
			selected = 0;
			Log.d(TAG, "onPostExecute count=" + getCount());
			notifyDataSetChanged();

			// The flag is cleared only after the new list has been handed to the view, and before
			// the callback is told.
			updating = false;

			if (callback != null)
				callback.onUpdateFinished();
		}
	}

}
