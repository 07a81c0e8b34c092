/*
 * Backs a drag-to-reorder list of the driver's sprint stops, built on the DragItemAdapter from the
 * draglistview library. loadItemsFromDb reads the driver's packages from SprintDriveDb using the
 * picked-up and delivered tracking log type ids. It wraps each package in a pair whose first value
 * is its load order, and the library uses that value as the stable id. Rows are bound from
 * mItemList, which the library reorders as the user drags. getPackages reads the final order and
 * writes it back into each package's package_index. Remove taps go through the controller with the
 * holder's current position.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneEditSprintsDraggableAdapterController;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PhoneEditSprintsDraggableAdapter
        extends DragItemAdapter<Pair<Integer, PackageDataModel>, PhoneEditSprintsDraggableAdapter.ViewHolder> {

    /**
     * Passed to the library's holder together with the grab-handle id, so dragging is set up from
     * the ivMove handle and not from a long press on the row.
     */
    private static final boolean DRAG_ON_LONG_PRESS = false;
    private static final String TAG = PhoneEditSprintsDraggableAdapter.class.getSimpleName();

    private static final int GRAB_HANDLE_ID = R.id.ivMove;
    private static final int LAYOUT_ID = R.layout.list_item_edit_sprints;

    private IPhoneEditSprintsDraggableAdapterController controller;
    private BaseFragment fragment;
    private String prevMessage = "";
    /**
     * Read by each ViewHolder when it is built, so changing it later does not affect rows that
     * already exist.
     */
    private boolean allowRemove;
    private AppData appData;

    private void writeLog(String TAG, String msg) {
        if (msg.equalsIgnoreCase(this.prevMessage)) { return; }
        Log.d(TAG, msg);
        this.prevMessage = msg;
    }

    public PhoneEditSprintsDraggableAdapter(
            BaseFragment fragment,
            boolean allowRemove,
            IPhoneEditSprintsDraggableAdapterController controller) {

        this.controller = controller;
        this.fragment = fragment;
        this.allowRemove = allowRemove;
        setHasStableIds(true);

        this.appData = AppData.getInstance();
        loadItemsFromDb();
    }

    public void loadItemsFromDb() {
        Context context = this.fragment.getActivity();
        SprintDriveDb sprintDriveDb = SprintDriveDb.getInstance(context);

        Hashtable<String, String> table = sprintDriveDb.getTrackingLogTypes();
        // The tracking log type table must hold numeric entries for PICKED_UP and DELIVERED,
        // because Long.parseLong throws for a missing or non-numeric value.
        Long log_pick_up = Long.parseLong(table.get(TrackingLogType.PICKED_UP.getValue()));
        Long log_delivered = Long.parseLong(table.get(TrackingLogType.DELIVERED.getValue()));
        Long[] pickup_logs = new Long[]{log_pick_up};
        Long[] delivered_logs = new Long[]{log_delivered};

        List<PackageDataModel> packages = sprintDriveDb.getPackages(
                this.appData.getUserData().driver_id, pickup_logs, delivered_logs, null);

        List<Pair<Integer, PackageDataModel>> list = new ArrayList<>();

        for (PackageDataModel pack : packages) {
            // The first value is the position at load time, which makes it unique and stable. For
            // three packages the ids are 0, 1 and 2, and each id stays with its package after
            // dragging.
            Pair<Integer, PackageDataModel> pair = new Pair<>(list.size(), pack);
            list.add(pair);
        }

        Log.d(TAG, "loadItemsFromDb=" + list.size());

        // Replaces the whole list, so ids are reassigned from 0 on every reload.
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = this.fragment.getActivity();

        // Inflated without a parent, so the layout's root layout parameters are not applied from
        // the RecyclerView.
        View v = LayoutInflater.from(context)
                .inflate(LAYOUT_ID, null, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The super call lets the library bind its drag state before the row text is set.
        super.onBindViewHolder(holder, position);

        Context context = this.fragment.getActivity();

        // Reads the current, possibly reordered list, so the row shows the package now at this
        // position. tvIndex still shows the package's stored package_index, not its on-screen
        // place.
        PackageDataModel pack = mItemList.get(position).second;

        holder.tvIndex.setText(Integer.toString(pack.package_index));

        holder.tvAddress.setText(AddressDataUtil.getFormattedAddress(pack,
                context.getString(R.string.default_string)));

        holder.tvContact.setText(PackageDataUtil.getFormattedNameWithNumber(
                pack, context.getString(R.string.default_string)));

        holder.tvPackageId.setText(context.getString(R.string.label_sprint_list_package) + " " +
                Long.toString(pack.package_id));

        // The remove click reports the holder's current adapter position, not this bind-time tag.
        holder.ivRemove.setTag(position);

        // The default string is set first so that a recycled row does not keep a previous
        // package's bin when this package has none.
        holder.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin) + " " +
                context.getString(R.string.default_string));

        if (pack.bin_location != null && pack.bin_location.length() > 0) {
            holder.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin) + " " +
                    pack.bin_location);
        }


        // Colors
        if (pack.action_type.equalsIgnoreCase("delivery")) {
            holder.llSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_delivery));
        } else {
            holder.llSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_pickup));
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        // Returning the pair's load index keeps a row's id stable while the row moves, which
        // setHasStableIds(true) requires.
        return mItemList.get(position).first;
    }

    /**
     * Finds the first row in the current order where the package id and the "pickup" action both
     * match, or returns -1. A package can appear twice, once for pickup and once for delivery.
     */
    public int getIndexForPickup(Long package_id) {
        int index = -1;

        for (int i = 0; i < mItemList.size(); i++) {
            PackageDataModel pack = mItemList.get(i).second;
            if (pack.package_id.compareTo(package_id) == 0 && pack.action_type.equalsIgnoreCase("pickup")) {
                return i;
            }
        }

        return index;
    }

    /**
     * Same search as getIndexForPickup but for the "delivery" row. Returns the first match in the
     * current order, or -1.
     */
    public int getIndexForDelivery(Long package_id) {
        int index = -1;

        for (int i = 0; i < mItemList.size(); i++) {
            PackageDataModel pack = mItemList.get(i).second;
            if (pack.package_id.compareTo(package_id) == 0 && pack.action_type.equalsIgnoreCase("delivery")) {
                return i;
            }
        }

        return index;
    }

    public PackageDataModel getPackAtPosition(int position) {
        return mItemList.get(position).second;
    }

    /**
     * Changes the package objects themselves: each one's package_index becomes its 1-based place
     * in the current order. For example, after the third row is dragged to the top it gets index
     * 1.
     */
    public List<PackageDataModel> getPackages() {
        List<PackageDataModel> packages = new ArrayList<>();

        for (int i = 0; i < mItemList.size(); i++) {
            PackageDataModel pack = mItemList.get(i).second;
            pack.package_index = i + 1;
            packages.add(pack);
        }

        return packages;
    }

    /**
     * Holds the row views and is built once per created row. The remove listener is set here so
     * recycling does not add it again.
     */
    public class ViewHolder extends DragItemAdapter.ViewHolder {

        public View rlIconPanel;
        public View llSideLine;
        public View llMovePanel;

        public ImageView ivRemove;
        public ImageView ivMove;

        public TextView tvIndex;
        public TextView tvAddress;
        public TextView tvPackageId;
        public TextView tvContact;
        public TextView tvBinLocation;

        public ViewHolder(final View v) {
            super(v, GRAB_HANDLE_ID, DRAG_ON_LONG_PRESS);

            this.rlIconPanel = v.findViewById(R.id.rlIconPanel);
            this.llSideLine = v.findViewById(R.id.llSideLine);
            this.llMovePanel = v.findViewById(R.id.llMovePanel);

            this.ivRemove = (ImageView) v.findViewById(R.id.ivRemove);
            this.ivMove = (ImageView) v.findViewById(R.id.ivMove);

            this.tvIndex = (TextView) v.findViewById(R.id.tvIndex);

            this.tvAddress = (TextView) v.findViewById(R.id.tvAddress);
            this.tvContact = (TextView) v.findViewById(R.id.tvContact);
            this.tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);
            this.tvBinLocation = (TextView) v.findViewById(R.id.tvBinLocation);

            FontUtils.setTypeFaceForViews(new TextView[]{
                    tvIndex,
                    tvAddress,
                    tvContact,
                    tvPackageId,
                    tvBinLocation,
            }, new TextView[]{}, new TextView[]{});

            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against a holder that currently has no adapter position.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        controller.onPressRemove(position);
                    }
                }
            });

            if (allowRemove) {
                ivRemove.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so rows line up the same
                // whether or not removal is allowed.
                ivRemove.setVisibility(View.INVISIBLE);
            }
        }
    }
}
