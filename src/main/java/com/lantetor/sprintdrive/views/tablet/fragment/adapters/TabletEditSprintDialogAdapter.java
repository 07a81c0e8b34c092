/*
 * Presents the driver's packages as a drag-reorderable list for editing a sprint, built on
 * draglistview's DragItemAdapter. loadItemsFromDb fetches packages through db.getPackages, passing
 * the picked-up and delivered tracking log type ids. It wraps each package in a Pair of (load
 * order, package), and the first value serves as the stable id while rows move. Rows show the
 * stored index, address, contact, package id, bin and a side colour for delivery or pickup. Remove
 * taps go to the controller with the row's current adapter position. getPackages reads the current
 * order back and renumbers package_index from 1.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletEditSprintDialogAdapterController;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TabletEditSprintDialogAdapter extends DragItemAdapter<Pair<Integer, PackageDataModel>, TabletEditSprintDialogAdapter.ViewHolder> {
    private static final String TAG = TabletEditSprintDialogAdapter.class.getSimpleName();

    private Fragment fragment;
    private ITabletEditSprintDialogAdapterController controller;
    /**
     * Drag starts from the ivMove handle right away rather than after a long press.
     */
    private static final int LAYOUT_ID = R.layout.list_item_tablet_edit_sprints;
    private static final int GRAB_HANDLE_ID = R.id.ivMove;
    private static final boolean DRAG_ON_LONG_PRESS = false;

    public TabletEditSprintDialogAdapter(Fragment fragment, ITabletEditSprintDialogAdapterController controller) {
        this.controller = controller;
        this.fragment = fragment;
        // Stable ids come from getUniqueItemId, the load order kept in Pair.first, so the drag
        // library can follow rows as they move.
        setHasStableIds(true);

        loadItemsFromDb();
    }

    public void loadItemsFromDb() {
        Context context = fragment.getActivity();
        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(context);

        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        // If a log type is missing from the table, Long.parseLong receives null and throws
        // NumberFormatException, so loading fails.
        Long log_pick_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));

        List<PackageDataModel> packages = db.getPackages(appData.getUserData().driver_id, new Long[]{log_pick_up}, new Long[] {log_delivered}, null);

        List<Pair<Integer, PackageDataModel>> items = new ArrayList<>();

        for (PackageDataModel pack: packages) {
            // items.size() is read before the add, so the ids run 0, 1, 2 and so on, and are
            // unique within one load.
            items.add(new Pair<>(items.size(), pack));
        }

        // Replaces the adapter's whole list. Calling this again rebuilds the ids from 0 in
        // database order.
        setItemList(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = fragment.getActivity();
        View v = LayoutInflater.from(context).inflate(LAYOUT_ID, (ViewGroup)null, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Keeps DragItemAdapter's own binding for the holder before the row fields are filled.
        super.onBindViewHolder(holder, position);

        Context context = fragment.getActivity();
        PackageDataModel pack = mItemList.get(position).second;

        // Shows the stored package_index rather than the row position. After a drag the numbers
        // stay as loaded until getPackages renumbers them and the rows are bound again.
        holder.tvIndex.setText(Integer.toString(pack.package_index));
        holder.tvAddress.setText(AddressDataUtil.getFormattedAddress(pack, context.getString(R.string.default_string)));
        holder.tvContact.setText(PackageDataUtil.getFormattedNameWithNumber(pack, context.getString(R.string.default_string)));
        holder.tvPackageId.setText(context.getString(R.string.label_sprint_list_package) + " " + Long.toString(pack.package_id));
        // The remove button carries the row position from its last bind; its click handler
        // uses the holder's current adapter position.
        holder.ivRemove.setTag(position);
        // The default bin text is written first so that a recycled row never keeps the previous
        // package's bin.
        holder.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin) + " " + context.getString(R.string.default_string));

        if (pack.bin_location != null && pack.bin_location.length() > 0) {
            holder.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin) + " " + pack.bin_location);
        }

        // The match is case-insensitive. Any value other than "delivery" gets the pickup colour.
        if (pack.action_type.equalsIgnoreCase("delivery")) {
            holder.llSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_delivery));
        } else {
            holder.llSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_pickup));
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        // The id is read from Pair.first, which moves with the item, so a row keeps its id after
        // being dragged.
        return mItemList.get(position).first;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public View rlIconPanel;
        public View llSideLine;
        public View llMovePanel;
        public ImageView ivMove;
        public ImageView ivRemove;
        public TextView tvIndex;
        public TextView tvAddress;
        public TextView tvContact;
        public TextView tvPackageId;
        public TextView tvBinLocation;

        public ViewHolder(final View v) {
            // Passes the grab handle id and the long-press flag so the library knows how dragging
            // starts on this row.
            super(v, GRAB_HANDLE_ID, DRAG_ON_LONG_PRESS);

            rlIconPanel = v.findViewById(R.id.rlIconPanel);
            llSideLine = v.findViewById(R.id.llSideLine);
            llMovePanel = v.findViewById(R.id.llMovePanel);
            ivMove = (ImageView) v.findViewById(R.id.ivMove);
            ivRemove = (ImageView) v.findViewById(R.id.ivRemove);
            tvIndex = (TextView) v.findViewById(R.id.tvIndex);
            tvAddress = (TextView) v.findViewById(R.id.tvAddress);
            tvContact = (TextView) v.findViewById(R.id.tvContact);
            tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);
            tvBinLocation = (TextView) v.findViewById(R.id.tvBinLocation);

            FontUtils.setTypeFaceForViews(
                    new TextView[] {tvIndex, tvAddress, tvContact, tvPackageId, tvBinLocation},
                    new TextView[]{},
                    new TextView[]{}
            );

            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null) {
                        int position = getAdapterPosition();
                        // NO_POSITION means the holder is no longer bound to a row, for example
                        // during removal, so the tap is ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            controller.onPressRemove(position);
                        }
                    }
                }
            });
        }
    }

    /**
     * Linear scan over the current order. It returns the list index of the pickup row for the
     * package, or -1 when there is none. A package can have both a pickup row and a delivery row.
     */
    public int getIndexForPickup(Long package_id) {
        for (int i = 0; i < mItemList.size(); i ++) {
            PackageDataModel pack = mItemList.get(i).second;
            if (pack.package_id.compareTo(package_id) == 0 && pack.action_type.equalsIgnoreCase("pickup")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as getIndexForPickup, but it matches the delivery row instead.
     */
    public int getIndexForDelivery(Long package_id) {
        for (int i = 0; i < mItemList.size(); i ++) {
            PackageDataModel pack = mItemList.get(i).second;
            if (pack.package_id.compareTo(package_id) == 0 && pack.action_type.equalsIgnoreCase("delivery")) {
                return i;
            }
        }
        return -1;
    }

    public PackageDataModel getPackAtPosition(int position) {
        return mItemList.get(position).second;
    }

    /**
     * Has a side effect: it overwrites package_index on the models held by the list. Example:
     * three rows dragged into the order C, A, B get indices 1, 2, 3 in that order, and the rows
     * show the new numbers the next time they are bound.
     */
    public List<PackageDataModel> getPackages() {
        List<PackageDataModel> packages = new ArrayList<>();

        for (int i = 0; i < mItemList.size(); i ++) {
            PackageDataModel pack = mItemList.get(i).second;
            pack.package_index = i + 1;
            packages.add(pack);
        }

        return packages;
    }
}
