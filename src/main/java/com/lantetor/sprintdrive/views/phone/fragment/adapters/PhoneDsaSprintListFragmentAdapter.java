/*
 * Shows the stops of the shared DsaSprintListViewData as list rows and places an action menu with
 * finish, directions and delete buttons under the selected row only. The constructor calls
 * updatePackages, which resets the selection to 0, reads the stops and packages from the singleton
 * and asks it to update with sprintListViewDataCb. When that callback fires it replaces both lists
 * and reports onUpdatePackages to the fragment callback. Menu taps go to the same weakly held
 * callback. getView picks each row's text and colors from the stop's client name, its first
 * package's action and will-call type, and the server time compared with that package's eta.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.DsaStopData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneSprintListFragmentAdapterCallback;

import java.lang.ref.WeakReference;
import java.util.List;

public class PhoneDsaSprintListFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneDsaSprintListFragmentAdapter.class.getSimpleName();

    private DsaSprintListViewData sprintListViewData;
    private Context context;
    private List<PackageDataModel> packages;
    private List<DsaStopData> stops;
    /**
     * Position of the row that shows the action menu. getView compares it with each row position;
     * updatePackages resets it to 0.
     */
    private int selected;
    /**
     * Held weakly so the adapter does not keep the callback object alive. get() can return null,
     * so every use checks the result before calling it.
     */
    private final WeakReference<IPhoneSprintListFragmentAdapterCallback> callbackRef;

    public PhoneDsaSprintListFragmentAdapter(Context context, IPhoneSprintListFragmentAdapterCallback callback) {
        this.context = context;
        this.callbackRef = new WeakReference<>(callback);
        // Fills stops right away, because getCount and getItem read that list without a null
        // check.
        updatePackages();
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public Object getItem(int i) {
        return stops.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // A new row is built once, along with a separate menu view, and both are kept in the
        // holder. Later calls reuse the holder taken from the view's tag.
        if (view == null) {
            view = View.inflate(context, R.layout.list_item_dsa_sprint_list, null);
            vh = new ViewHolder();
            vh.listItemRoot = (LinearLayout) view.findViewById(R.id.listItemRoot);
            vh.llSideLine = (LinearLayout) view.findViewById(R.id.llSideLine);
            vh.llMenuPanel = (LinearLayout) view.findViewById(R.id.llMenuPanel);
            vh.rlIconPanel = (RelativeLayout) view.findViewById(R.id.rlIconPanel);
            vh.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            vh.tvSubtitle = (TextView) view.findViewById(R.id.tvSubtitle);
            vh.tvPackId = (TextView) view.findViewById(R.id.tvPackId);
            vh.tvBinLocation = (TextView) view.findViewById(R.id.tvBinLocation);

            // The menu is inflated without a parent. It is attached to llMenuPanel only when the
            // row is the selected one.
            vh.menu = View.inflate(context, R.layout.list_item_menu_dsa_sprint_list, null);
            vh.menuDiv = vh.menu.findViewById(R.id.divider);
            vh.menuIconPanel = vh.menu.findViewById(R.id.rlIconPanel);
            vh.menuSideLine = vh.menu.findViewById(R.id.llSideLine);
            vh.menuFinish = vh.menu.findViewById(R.id.finish);
            vh.menuDirections = vh.menu.findViewById(R.id.direction);

            TextView tvFinishLabel = (TextView) vh.menu.findViewById(R.id.tvFinishLabel);
            TextView tvDirectionsLabel = (TextView) vh.menu.findViewById(R.id.tvDirectionsLabel);

            FontUtils.setTypeFaceForViews(new TextView[]{vh.tvTitle, vh.tvSubtitle, vh.tvPackId,
                            vh.tvBinLocation, tvFinishLabel, tvDirectionsLabel},
                    new TextView[]{}, new TextView[]{});

            LinearLayout finish = (LinearLayout) vh.menu.findViewById(R.id.finish);
            // The listeners are set once per inflated row and do not capture a position. The
            // callback therefore gets no row index and only learns which button was pressed.
            finish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PhoneDsaSprintListFragmentAdapter.this.callbackRef != null) {
                        IPhoneSprintListFragmentAdapterCallback callback = PhoneDsaSprintListFragmentAdapter.this.callbackRef.get();
                        if (callback != null) {
                            callback.onPressedFinish();
                        }
                    }
                }
            });

            View directions = vh.menu.findViewById(R.id.direction);
            directions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PhoneDsaSprintListFragmentAdapter.this.callbackRef != null) {
                        IPhoneSprintListFragmentAdapterCallback callback = PhoneDsaSprintListFragmentAdapter.this.callbackRef.get();
                        if (callback != null) {
                            callback.onPressedDirections();
                        }
                    }
                }
            });

            View delete = vh.menu.findViewById(R.id.btnDelete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PhoneDsaSprintListFragmentAdapter.this.callbackRef != null) {
                        IPhoneSprintListFragmentAdapterCallback callback = PhoneDsaSprintListFragmentAdapter.this.callbackRef.get();
                        if (callback != null) {
                            callback.onPressedDelete();
                        }
                    }
                }
            });

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
            // Recycled rows detach the menu from their panel. This stops a row that is no longer
            // selected from showing it, and it lets the menu be added again later, because addView
            // rejects a child that already has a parent.
            vh.llMenuPanel.removeAllViews();
        }

        DsaStopData stop = (DsaStopData) getItem(position);
        String formatted_address = stop.formatted_address;
        String returns_str = context.getString(R.string.label_finish_sprint_returns);
        String lab_delivery_str = context.getString(R.string.label_finish_sprint_pickups);
        // Default text is address over name. The client-specific branch below can swap or replace
        // it.
        vh.tvTitle.setText(stop.formatted_address);
        vh.tvSubtitle.setText(stop.formatted_name);
        FontUtils.setTypeFaceForViews(new TextView[]{vh.tvTitle, vh.tvSubtitle},
                new TextView[]{}, new TextView[]{});


        // The pack id and the colors are reset on every call, so a recycled row does not keep
        // values set for an earlier stop.
        vh.tvPackId.setText("");
        vh.tvPackId.setVisibility(View.GONE);

        vh.llSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_delivery));
        vh.listItemRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_white));
        vh.menu.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_white));
        vh.menuDiv.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_light_gray_2));

        String client_name = stop.client_name;
        // Only stops whose client name matches this fixed value (ignoring case) get special text
        // and colors. For any other client the row keeps the defaults set above.
        if (client_name != null && client_name.length() > 0 && client_name.equalsIgnoreCase("ANTECH")) {
            // Swaps the title and subtitle to name over address, unless the address equals the
            // returns label string.
            if (!returns_str.equalsIgnoreCase(formatted_address)) {
                vh.tvTitle.setText(stop.formatted_name);
                vh.tvSubtitle.setText(stop.formatted_address);
                FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{vh.tvTitle}, new TextView[]{});
            }

            // Only the first package of the stop decides the row style. Stops with no packages
            // keep the defaults.
            if (stop.packages != null && stop.packages.size() > 0) {
                PackageDataModel packageData = stop.packages.get(0);
                if (packageData.action_type != null) {
                    // A "delivery" action gets the lab-delivery background, the company name as
                    // title and the stop name as the pack id. For example, formatted_name "Lab 3"
                    // shows as "@Lab 3".
                    if (packageData.action_type.equalsIgnoreCase("delivery")) { // delivery
                        vh.listItemRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_lab_delivery));
                        vh.menu.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_lab_delivery));
                        vh.menuDiv.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_white));

                        vh.tvTitle.setText(packageData.company_name);
                        vh.tvPackId.setText(String.format("@%s", stop.formatted_name));
                    } else { // pickup
                        // Any non-null action other than "delivery" is treated as a pickup.
                        Log.d(TAG, "will_call_type=" + packageData.will_call_type);
                        if (packageData.will_call_type != null) {
                            if (packageData.will_call_type.equalsIgnoreCase("CALLBACK")) {
                                vh.listItemRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_pickup_call_back));
                                vh.menu.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_pickup_call_back));
                                vh.menuDiv.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_light_gray_2));
                            } else if (packageData.will_call_type.equalsIgnoreCase("CALLIN")) {
                                vh.listItemRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_pickup_call_in));
                                vh.menu.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_pickup_call_in));
                                vh.menuDiv.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_light_gray_2));
                            } else {
                                // When the will-call type is neither CALLBACK nor CALLIN, server
                                // time is compared with the package eta, both in milliseconds. For
                                // example, time 1000000 and eta 1200000 count as early. The
                                // division by 1000 only affects the log.
                                long timeGmt = SprintDriveServerTime.getInstance(context).getCurrentTime(context);
                                Log.d(TAG, "timeGmt=" + timeGmt / 1000 + ", packEta=" + (packageData.eta / 1000));
                                if (timeGmt < packageData.eta) { // early
                                    Log.d(TAG, "driver is early");
                                    vh.listItemRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_pickup_early));
                                    vh.menu.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_pickup_early));
                                    vh.menuDiv.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_light_gray_2));
                                } else {
                                    Log.d(TAG, "driver is within expected time");
                                }
                            }
                        }


                        // Pickup text is set whatever the will-call type is, including when it is
                        // null.
                        vh.tvTitle.setText(packageData.clinic_account_number);
                        vh.tvSubtitle.setText(stop.formatted_name);
                        vh.tvPackId.setText(stop.formatted_address);
                        FontUtils.setTypeFaceForViews(new TextView[]{vh.tvTitle},
                                new TextView[]{vh.tvSubtitle}, new TextView[]{});
                    }
                    // The pack id becomes visible for any non-null action type, delivery or
                    // pickup.
                    vh.tvPackId.setVisibility(View.VISIBLE);
                }

            }
        }

        vh.tvBinLocation.setText("");

        // Only the selected row gets the active icon color and the attached menu.
        if (position == this.selected) {
            vh.rlIconPanel.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_active));
            vh.menuIconPanel.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_active));
            vh.menuSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_delivery));

            // Finish is offered only when the selection is the first row.
            if (position == 0) {
                vh.menuFinish.setVisibility(View.VISIBLE);
            } else {
                vh.menuFinish.setVisibility(View.GONE);
            }

            // Directions are hidden when the address equals the returns or pickups label string,
            // ignoring case. They are shown for a null or empty address and for any other value.
            if (formatted_address != null) {
                if (formatted_address.length() > 0) {
                    if (formatted_address.equalsIgnoreCase(returns_str)) {
                        vh.menuDirections.setVisibility(View.GONE);
                    } else if (formatted_address.equalsIgnoreCase(lab_delivery_str)) {
                        vh.menuDirections.setVisibility(View.GONE);
                    } else {
                        vh.menuDirections.setVisibility(View.VISIBLE);
                    }
                } else {
                    vh.menuDirections.setVisibility(View.VISIBLE);
                }
            } else {
                vh.menuDirections.setVisibility(View.VISIBLE);
            }

            vh.llMenuPanel.addView(vh.menu);
        } else {
            // Rows that are not selected get the inactive color and no menu, since it was detached
            // at reuse or never added.
            vh.rlIconPanel.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_inactive));
            vh.menuIconPanel.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_inactive));
        }

        return view;
    }

    /**
     * Field initializers run before the constructor body, so this callback already exists when the
     * constructor calls updatePackages.
     */
    private ISprintListViewDataCallback sprintListViewDataCb = new ISprintListViewDataCallback() {
        @Override
        public void onUpdateData() {
            // Replaces both lists but leaves the selection unchanged. A selection beyond the new
            // stop count simply matches no row.
            PhoneDsaSprintListFragmentAdapter.this.packages = sprintListViewData.getPackages();
            PhoneDsaSprintListFragmentAdapter.this.stops = sprintListViewData.getStops();

            if (PhoneDsaSprintListFragmentAdapter.this.callbackRef != null) {
                IPhoneSprintListFragmentAdapterCallback callback = PhoneDsaSprintListFragmentAdapter.this.callbackRef.get();
                if (callback != null) {
                    callback.onUpdatePackages();
                }
            }
        }
    };

    public List<PackageDataModel> getPackages() {
        return packages;
    }

    /**
     * Resets the selection to the first row, takes the current lists from the singleton and then
     * asks it to update. Newer data arrives through sprintListViewDataCb.
     */
    public void updatePackages() {
        this.selected = 0;
        this.sprintListViewData = DsaSprintListViewData.getInstance(context);
        this.packages = this.sprintListViewData.getPackages();
        this.stops = this.sprintListViewData.getStops();
        this.sprintListViewData.update(sprintListViewDataCb);
    }

    public int getSelected() {
        return selected;
    }

    /**
     * No range check is done. A value outside 0 to getCount()-1, such as -1, leaves every row
     * without the menu.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    public DsaSprintListViewData getSprintListViewData() {
        return sprintListViewData;
    }

    /**
     * Caches the views of one row and of its menu so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        LinearLayout listItemRoot;
        LinearLayout llSideLine;
        RelativeLayout rlIconPanel;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvPackId;
        TextView tvBinLocation;

        LinearLayout llMenuPanel;

        View menu;
        View menuDiv;
        View menuSideLine;
        View menuDirections;
        View menuFinish;
        View menuIconPanel;
    }
}
