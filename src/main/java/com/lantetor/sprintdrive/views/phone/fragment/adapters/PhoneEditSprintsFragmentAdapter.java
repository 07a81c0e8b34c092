/*
 * Backs a reorderable list of a driver's pickup and delivery stops. The constructor fills the list
 * from the local database through loadFromDb, and getView binds each stop into a recycled row.
 * drop moves a stop within the in-memory list while keeping each package's pickup ahead of its
 * delivery. The packages list is the shared state: loadFromDb replaces it, drop reorders it, and
 * getCount, getItem and getView read it.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;

import java.util.Hashtable;
import java.util.List;

public class PhoneEditSprintsFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneEditSprintsFragmentAdapter.class.getSimpleName();

    private Context context;
    private BaseFragment fragment;
    private AppData appData;
    private List<PackageDataModel> packages;

    public PhoneEditSprintsFragmentAdapter(BaseFragment fragment) {
        this.fragment = fragment;
        context = fragment.getActivity();

        appData = AppData.getInstance();

        // Loading here fills the list before the adapter is handed to any view, so getCount and
        // getItem can index it at once.
        loadFromDb();
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;

        View v = convertView;
        // A row is inflated once and its child views are cached in a ViewHolder tag, so a recycled
        // row skips the layout lookups.
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_edit_sprints, null);
            vh = new ViewHolder();

            vh.rlIconPanel = v.findViewById(R.id.rlIconPanel);
            vh.llSideLine = v.findViewById(R.id.llSideLine);

            vh.llMovePanel = v.findViewById(R.id.llMovePanel);
            vh.ivMove = (ImageView) v.findViewById(R.id.ivMove);

            vh.tvIndex = (TextView) v.findViewById(R.id.tvIndex);
            vh.tvAddress = (TextView) v.findViewById(R.id.tvAddress);
            vh.tvContact = (TextView) v.findViewById(R.id.tvContact);
            vh.tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);
            vh.tvBinLocation = (TextView) v.findViewById(R.id.tvBinLocation);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        PackageDataModel pack = (PackageDataModel) getItem(position);

        vh.tvIndex.setText(Integer.toString(pack.package_index));
        vh.tvAddress.setText(AddressDataUtil.getFormattedAddress(pack, context.getString(R.string.default_string)));
        vh.tvContact.setText(PackageDataUtil.getFormattedNameWithNumber(pack, context.getString(R.string.default_string)));
        vh.tvPackageId.setText(context.getString(R.string.label_sprint_list_package) +  " " + Long.toString(pack.package_id));
        // The bin label starts as the default text and is overwritten only for a non-empty bin
        // location, so a recycled row never keeps a previous stop's bin.
        vh.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin) + " " + context.getString(R.string.default_string));

        if (pack.bin_location != null && pack.bin_location.length() > 0) {
            vh.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin) + " " + pack.bin_location);
        }

        // Any action type other than delivery, compared ignoring case, gets the pickup colour.
        if (pack.action_type.equalsIgnoreCase("delivery")) {
            vh.llSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_delivery));
        } else {
            vh.llSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_pickup));
        }

        return v;
    }

    public void loadFromDb() {
        SprintDriveDb db = SprintDriveDb.getInstance(context);

        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        // Looks up the database ids of the picked-up and delivered log types by their string keys;
        // a missing key hands null to Long.parseLong, which throws NumberFormatException.
        Long log_pick_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));

        Long[] pickup_logs = {log_pick_up};
        Long[] delivered_logs = {log_delivered};

        // Each log id is wrapped in a one-element array because getPackages takes arrays of log
        // ids.
        packages = db.getPackages(appData.getUserData().driver_id, pickup_logs, delivered_logs, null);

        notifyDataSetChanged();
    }

    /**
     * from and to are positions in the current list, and the check uses indexes from before the
     * dragged item is removed. Example: with the pickup at 2 and the delivery at 5, dropping the
     * delivery at 2 fails because i=2 >= 2. Dropping it at 3 passes, and remove(5) then add(3)
     * leaves the pickup at 2 and the delivery at 3.
     */
    public void drop(int from, int to) {
        PackageDataModel pack = (PackageDataModel) getItem(from);
        // A delivery may not be placed at or above its pickup, and a pickup not at or below its delivery
        boolean dragError = false;
        if (pack.action_type.equalsIgnoreCase("delivery")) {
            for (int i=0;i<packages.size();i++) {
                // Only an entry sharing a non-null package_id with the dragged stop counts as its
                // partner, so a stop whose package_id is null is never blocked.
                if (packages.get(i).package_id != null && packages.get(i).package_id.equals(pack.package_id)
                        && packages.get(i).action_type.equalsIgnoreCase("pickup")
                        && i >= to) {
                    dragError = true;
                    break;
                }
            }
        } else {
            for (int i=0;i<packages.size();i++) {
                if (packages.get(i).package_id != null && packages.get(i).package_id.equals(pack.package_id)
                        && packages.get(i).action_type.equalsIgnoreCase("delivery")
                        && i <= to) {
                    dragError = true;
                    break;
                }
            }
        }

        if (!dragError) {
            // Removing first and then inserting at to leaves the item exactly at index to in the
            // resulting list.
            packages.remove(from);
            packages.add(to, pack);
            notifyDataSetChanged();
        } else {
            // A rejected drop leaves the list unchanged and shows a message chosen by which half
            // of the pair was dragged.
            if (pack.action_type.equalsIgnoreCase("delivery")) {
                fragment.showToast(context.getString(R.string.error_message_move_delivery));
            } else {
                fragment.showToast(context.getString(R.string.error_message_move_pickup));
            }
        }
    }

    private static class ViewHolder {
        View rlIconPanel;
        View llSideLine;

        View llMovePanel;
        ImageView ivMove;

        TextView tvIndex;
        TextView tvAddress;
        TextView tvContact;
        TextView tvPackageId;
        TextView tvBinLocation;
    }
}
