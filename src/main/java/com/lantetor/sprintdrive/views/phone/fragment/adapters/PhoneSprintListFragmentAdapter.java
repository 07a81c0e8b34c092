/*
 * Adapts the packages of the shared SprintListViewData to list rows. The constructor shows the
 * list as it stands and asks for a reload. The reload result comes through sprintListViewDataCb,
 * which swaps the list, pulls the selection back into range and notifies the callback. The
 * callback is held weakly. Each row view owns one menu view that is inflated with it and attached
 * under the row only when the row's position equals selected. Menu clicks carry no position, so
 * the receiver has to read the row from getSelected.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneSprintListFragmentAdapterCallback;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lists the packages of SprintListViewData, one row per package. Row 0 is drawn as the active
 * stop, and only the selected row gets the action menu (finish on row 0, details, directions,
 * delete) under it.
 */
public class PhoneSprintListFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneSprintListFragmentAdapter.class.getSimpleName();

    private Context context;
    private SprintListViewData sprintListViewData;
    private List<PackageDataModel> packages;
    /**
     * Index of the row that shows the menu. It starts at 0, so the first row shows the menu until
     * something else is chosen.
     */
    private int selected;
    /**
     * Held weakly so the adapter does not keep its receiver alive; once that is collected, clicks
     * and reload notices do nothing.
     */
    private final WeakReference<IPhoneSprintListFragmentAdapterCallback> callbackRef;

    public PhoneSprintListFragmentAdapter(Context context, IPhoneSprintListFragmentAdapterCallback callback) {
        this.context = context;
        this.callbackRef = new WeakReference<>(callback);
        // Shows the current list at once and asks for a fresh one.
        updatePackages();
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int i) {
        return packages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the package id, so ids follow packages rather than positions.
        return packages.get(i).package_id;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // Lookups, fonts and listeners are set up once per new row view; recycled views reuse them
        // through the tag.
        if (view == null) {
            view = View.inflate(context, R.layout.list_item_sprint_list, null);
            vh = new ViewHolder();
            vh.llSideLine = (LinearLayout) view.findViewById(R.id.llSideLine);
            vh.llMenuPanel = (LinearLayout) view.findViewById(R.id.llMenuPanel);
            vh.rlIconPanel = (RelativeLayout) view.findViewById(R.id.rlIconPanel);
            vh.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            vh.tvSubtitle = (TextView) view.findViewById(R.id.tvSubtitle);
            vh.tvPackId = (TextView) view.findViewById(R.id.tvPackId);
            vh.tvBinLocation = (TextView) view.findViewById(R.id.tvBinLocation);

            // Each row view has its own menu instance, which is attached to llMenuPanel only while
            // that row is selected.
            vh.menu = View.inflate(context, R.layout.list_item_menu_sprint_list, null);
            vh.menuIconPanel = vh.menu.findViewById(R.id.rlIconPanel);
            vh.menuSideLine = vh.menu.findViewById(R.id.llSideLine);
            vh.menuFinish = vh.menu.findViewById(R.id.finish);

            FontUtils.setTypeFaceForViews(new TextView[]{vh.tvTitle, vh.tvSubtitle, vh.tvPackId,
                            vh.tvBinLocation,
                            (TextView) vh.menu.findViewById(R.id.tvFinishLabel),
                            (TextView) vh.menu.findViewById(R.id.tvDetailsLabel),
                            (TextView) vh.menu.findViewById(R.id.tvDirectionsLabel),
                            (TextView) vh.menu.findViewById(R.id.tvDeleteLabel)},
                    new TextView[]{}, new TextView[]{});

            // The listeners read the callback at click time, so they stay valid when the row is
            // recycled for another position.
            vh.menuFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No row is passed with the click; the receiver can get it from getSelected.
                    IPhoneSprintListFragmentAdapterCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onPressedFinish();
                    }
                }
            });
            vh.menu.findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IPhoneSprintListFragmentAdapterCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onPressedDetails();
                    }
                }
            });
            vh.menu.findViewById(R.id.direction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IPhoneSprintListFragmentAdapterCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onPressedDirections();
                    }
                }
            });
            vh.menu.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IPhoneSprintListFragmentAdapterCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onPressedDelete();
                    }
                }
            });

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        // A recycled row may still hold its menu from an earlier selected position.
        vh.llMenuPanel.removeAllViews();

        PackageDataModel pack = packages.get(position);
        String defaultString = context.getString(R.string.default_string);
        vh.tvTitle.setText(AddressDataUtil.getFormattedAddress(pack, defaultString));
        vh.tvSubtitle.setText(PackageDataUtil.getFormattedNameWithNumber(pack, defaultString));
        vh.tvPackId.setText(context.getString(R.string.label_sprint_list_package) + " " + pack.package_id);
        // A null or empty bin shows the default string after the bin label.
        String bin = pack.bin_location != null && pack.bin_location.length() > 0 ? pack.bin_location : defaultString;
        vh.tvBinLocation.setText(context.getString(R.string.label_sprint_list_bin) + " " + bin);

        // Row 0 always gets the active colour, whichever row is selected.
        int activeColor = ContextCompat.getColor(context, position == 0
                ? R.color.bg_list_item_active : R.color.bg_list_item_inactive);
        // Only an action type of "delivery", in any letter case, gets the delivery colour; any
        // other value, null included, gets the pickup colour.
        int sideColor = ContextCompat.getColor(context, "delivery".equalsIgnoreCase(pack.action_type)
                ? R.color.bg_list_item_side_delivery : R.color.bg_list_item_side_pickup);
        vh.rlIconPanel.setBackgroundColor(activeColor);
        vh.llSideLine.setBackgroundColor(sideColor);

        if (position == selected) {
            // The menu copies the row's colours so it reads as part of the same stop.
            vh.menuIconPanel.setBackgroundColor(activeColor);
            vh.menuSideLine.setBackgroundColor(sideColor);
            // Finish is offered only on the first row.
            vh.menuFinish.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            vh.llMenuPanel.addView(vh.menu);
        }
        return view;
    }

    /**
     * Swaps in the reloaded list, then tells the callback, which redraws.
     */
    private ISprintListViewDataCallback sprintListViewDataCb = new ISprintListViewDataCallback() {
        @Override
        public void onUpdateData() {
            // The new list replaces the old reference whole.
            packages = sprintListViewData.getPackages();
            // A selection past the end of a shorter list goes back to the first row.
            if (selected >= packages.size()) {
                // For example, selected 5 with a new list of 3 becomes 0; an empty list also gives
                // 0.
                selected = 0;
            }
            IPhoneSprintListFragmentAdapterCallback callback = callbackRef.get();
            if (callback != null) {
                // The receiver is told after the swap, so it redraws from the new list.
                callback.onUpdatePackages();
            }
        }
    };

    public List<PackageDataModel> getPackages() {
        // Returns the adapter's own list reference, the one that getView reads.
        return packages;
    }

    /**
     * Keeps showing the current list and asks for a reload from the database; the result comes
     * through sprintListViewDataCb.
     */
    public void updatePackages() {
        // The shared instance is fetched again on each call.
        this.sprintListViewData = SprintListViewData.getInstance(context);
        this.packages = this.sprintListViewData.getPackages();
        // The reloaded list reaches the adapter only through sprintListViewDataCb.
        this.sprintListViewData.update(sprintListViewDataCb);
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        // No range check is made here: a value past the end shows no menu until a reload brings it
        // back to 0.
        this.selected = selected;
    }

    private static class ViewHolder {
        LinearLayout llSideLine;
        LinearLayout llMenuPanel;
        RelativeLayout rlIconPanel;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvPackId;
        TextView tvBinLocation;

        /**
         * The menu's inner views are kept so getView can recolour them and toggle Finish without
         * looking them up again.
         */
        View menu;
        View menuIconPanel;
        View menuSideLine;
        View menuFinish;
    }
}
