/*
 * Backs a selectable list of packages taken from the AssociatePackagesListData singleton, with a
 * parallel list of per-row selection flags. A tap toggles a flag, and getSelectedPackages returns
 * the packages whose flags are set. updateData asks the list data to refresh; its callback then
 * rebuilds every flag as false and notifies the fragment through a weakly held callback. The flags
 * must stay the same length as the package list, because getView and getSelectedPackages index
 * both lists with the same position.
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
import com.lantetor.sprintdrive.models.AssociatePackageDataModel;
import com.lantetor.sprintdrive.models.AssociatePackagesListData;
import com.lantetor.sprintdrive.models.IAssociatePackagesListDataCallback;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneAssociatePackagesFragmentAdapterCallback;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneAssociatePackagesFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneAssociatePackagesFragmentAdapter.class.getSimpleName();

    private Context context;
    /**
     * Held weakly so the adapter does not keep the fragment's callback alive; once it is cleared,
     * the notification is simply skipped.
     */
    private WeakReference<IPhoneAssociatePackagesFragmentAdapterCallback> callbackRef;

    private AssociatePackagesListData listData;

    /**
     * Entry i says whether package i is selected; it is replaced, not resized, whenever the
     * package list refreshes.
     */
    private List<Boolean> states;

    /**
     * Passed to listData.update. After a refresh the package count may differ, so a fresh
     * all-false list of matching length replaces the old one before the fragment is told, and
     * earlier selections are discarded. For example, 5 packages give [false, false, false, false,
     * false].
     */
    private IAssociatePackagesListDataCallback associatePackagesListDataCb = new IAssociatePackagesListDataCallback() {
        @Override
        public void onUpdateData() {
            // update selection states. Initially all unselected
            states = new CopyOnWriteArrayList<>();
            for (int i = 0; i < listData.getPackages().size(); i++) {
                states.add(false);
            }

            if (callbackRef != null) {
                IPhoneAssociatePackagesFragmentAdapterCallback callback = callbackRef.get();
                if (callback != null) {
                    // No notifyDataSetChanged call is made here, so any redraw after the refresh
                    // is left to the callback receiver.
                    callback.onUpdateFinished();
                }
            }
        }
    };

    public PhoneAssociatePackagesFragmentAdapter(Context context, IPhoneAssociatePackagesFragmentAdapterCallback callback) {
        this.context = context;
        this.callbackRef = new WeakReference<>(callback);

        listData = AssociatePackagesListData.getInstance(context);

        // initially all unselected
        states = new CopyOnWriteArrayList<>();
        for (int i = 0; i < listData.getPackages().size(); i++) {
            states.add(false);
        }
    }

    @Override
    public int getCount() {
        return listData.getPackages().size();
    }

    @Override
    public Object getItem(int position) {
        return listData.getPackages().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell packages apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder vh;

        // Views are inflated and looked up only for new rows; recycled rows reuse the ViewHolder
        // stored in their tag.
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_phone_associate_packages, null);

            vh = new ViewHolder();
            vh.rlIconPanel = v.findViewById(R.id.rlIconPanel);
            vh.llSideLine = v.findViewById(R.id.llSideLine);
            vh.llCheckPanel = v.findViewById(R.id.llCheckPanel);
            vh.ivCheck = (ImageView) v.findViewById(R.id.ivCheck);
            vh.tvIndex = (TextView) v.findViewById(R.id.tvIndex);
            vh.tvAddress = (TextView) v.findViewById(R.id.tvAddress);
            vh.tvContact = (TextView) v.findViewById(R.id.tvContact);
            vh.tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);

            v.setTag(vh);

            FontUtils.setTypeFaceForViews(new TextView[]{
                    vh.tvIndex,
                    vh.tvAddress,
                    vh.tvContact,
                    vh.tvPackageId,
            }, new TextView[]{
            }, new TextView[]{
            });
        } else {
            vh = (ViewHolder) v.getTag();
        }

        AssociatePackageDataModel pack = (AssociatePackageDataModel) getItem(position);

        // The index shown is one-based: position 0 displays "1".
        vh.tvIndex.setText(Long.toString(position + 1));
        vh.tvAddress.setText(AddressDataUtil.getFormattedAddress(pack, context.getString(R.string.default_string)));
        vh.tvContact.setText("");
        // The package label is followed by a space and the numeric id, e.g. label + " 42" for
        // package_id 42.
        vh.tvPackageId.setText(context.getString(R.string.label_sprint_list_package)
                + " " + Long.toString(pack.package_id));

        // Every row gets the same delivery side-line color.
        vh.llSideLine.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_list_item_side_delivery));

        // Reads the flag at the same position as the package, which relies on states having one
        // entry per package.
        if (states.get(position)) {
            vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            vh.ivCheck.setImageResource(R.drawable.square_60_000000);
        }

        return v;
    }

    public void updateData() {
        listData.update(associatePackagesListDataCb);
    }

    public void toggleItem(int position) {
        // Flips one flag, e.g. false to true, then notifyDataSetChanged redraws the rows so the
        // box image updates.
        states.set(position, !states.get(position));

        notifyDataSetChanged();
    }

    public List<AssociatePackageDataModel> getSelectedPackages() {
        // Walks the packages in order and keeps those whose flag is true; e.g. flags [true, false,
        // true] return packages 0 and 2. If nothing is selected, the result is empty.
        List<AssociatePackageDataModel> selectedPacks = new CopyOnWriteArrayList<>();

        for (int i = 0; i < listData.getPackages().size(); i++) {
            if (states.get(i)) {
                selectedPacks.add(listData.getPackages().get(i));
            }
        }

        return selectedPacks;
    }

    private static class ViewHolder {
        View rlIconPanel;
        View llSideLine;
        View llCheckPanel;
        ImageView ivCheck;
        TextView tvIndex;
        TextView tvAddress;
        TextView tvContact;
        TextView tvPackageId;
    }
}
