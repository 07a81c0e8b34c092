/*
 * Lists a stop's pickup packs for scanning, showing each pack's id, its sprint tag and a scanned
 * icon. On every bind it asks the weakly held controller which pack is active, and it gives that
 * row a highlighted background that pulses. The list must contain only
 * `FinishSprintPickupGroupItemModel` items, because `getView` and `countScanned` cast to that
 * type. `countScanned` totals the packs whose `is_scanned` is set.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneFinishSprintScanPickupFragmentAdapterController;

import java.lang.ref.WeakReference;
import java.util.List;

public class PhoneFinishSprintScanPickupFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneFinishSprintScanPickupFragmentAdapter.class.getSimpleName();

    private Context context;
    private AppData appData;
    /**
     * Held weakly so the adapter does not keep the controller alive; once it has been collected,
     * no row is highlighted.
     */
    private final WeakReference<IPhoneFinishSprintScanPickupFragmentAdapterController> controllerRef;

    private List<FinishSprintGroupItemModel> packs;

    public PhoneFinishSprintScanPickupFragmentAdapter(Context context, List<FinishSprintGroupItemModel> packs, IPhoneFinishSprintScanPickupFragmentAdapterController controller) {
        this.context = context;
        this.appData = AppData.getInstance();
        this.packs = packs;
        this.controllerRef = new WeakReference<>(controller);
    }

    @Override
    public int getCount() {
        return packs.size();
    }

    @Override
    public Object getItem(int position) {
        return packs.get(position);
    }

    /**
     * The row id is the pack model's own `id`.
     */
    @Override
    public long getItemId(int position) {
        FinishSprintGroupItemModel item = (FinishSprintGroupItemModel) getItem(position);
        return item.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        // The lookup and font setup run only when a row is first inflated, and a recycled row
        // reuses the holder from its tag.
        if(v == null) {
            v = View.inflate(this.context, R.layout.list_item_finish_sprint_pickup_scan, null);
            vh = new ViewHolder();
            vh.rlPackagePanel = (RelativeLayout)v.findViewById(R.id.rlPackagePanel);
            vh.ivPackStatus = (ImageView)v.findViewById(R.id.ivPackStatus);
            vh.tvPackId = (TextView)v.findViewById(R.id.tvPackId);
            vh.tvPackId.setTypeface(this.appData.getFontData().regular);
            v.setTag(vh);
        } else {
            vh = (ViewHolder)v.getTag();
        }

        FinishSprintPickupGroupItemModel pickupItem = (FinishSprintPickupGroupItemModel)getItem(position);

        String formattedTag = this.context.getString(R.string.default_string);
        // A null or empty sprint tag falls back to the default string, so the label always has
        // text after the dash.
        if(pickupItem.sprint_tag != null && pickupItem.sprint_tag.length() >0) {
            formattedTag = pickupItem.sprint_tag;
        }

        // The pack id is turned into a string so it can be compared with the string that the
        // controller's `getActivePackage` returns.
        String currentPackId = Long.toString(pickupItem.id);
        String activePackId = null;
        if(controllerRef != null) {
            final IPhoneFinishSprintScanPickupFragmentAdapterController controller = controllerRef.get();
            if(controller != null) {
                activePackId = controller.getActivePackage();
            }

        }

        // high lite the current package.
        vh.rlPackagePanel.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ss_transparent));
        // The background and any running animation are cleared on every bind first, because a
        // recycled row may have been the highlighted one.
        vh.rlPackagePanel.clearAnimation();
        // The comparison ignores case, and a null active id, or a controller that has been
        // collected, leaves no row highlighted.
        if(activePackId != null && activePackId.equalsIgnoreCase(currentPackId)) {
            vh.rlPackagePanel.setBackgroundResource(R.drawable.bg_round_rect_1aae46);


            // The alpha runs from 1 to 0.2 over 1000 ms, then reverses and repeats without end, so
            // the active row pulses until the next bind clears it.
            AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0.2f);
            alphaAnim.setDuration(1000);
            alphaAnim.setStartOffset(0);
            alphaAnim.setRepeatMode(AlphaAnimation.REVERSE);
            alphaAnim.setRepeatCount(AlphaAnimation.INFINITE);
            vh.rlPackagePanel.startAnimation(alphaAnim);
        }


        // For a pack with id 42, this shows "42 - " followed by the tag or the default string.
        vh.tvPackId.setText(currentPackId +" - " +formattedTag);


        // Unlike the grouped finish-sprint list, which judges pickup packs by `sprint_tag`, this
        // icon follows `is_scanned`.
        if(pickupItem.is_scanned) {
            vh.ivPackStatus.setImageResource(R.drawable.icon_pack_scanned);
        } else {
            vh.ivPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
        }

        return v;
    }

    /**
     * Walks the whole list on each call, counting the packs whose `is_scanned` is set, and returns
     * 0 for an empty list.
     */
    public int countScanned(){
        int scanned = 0;
        for(int x= 0; x<getCount(); x++) {
            FinishSprintPickupGroupItemModel pickupItem = (FinishSprintPickupGroupItemModel)getItem(x);
            if(pickupItem.is_scanned) {
                ++scanned;
            }
        }
        return scanned;
    }

    /**
     * Caches the row's sub-views so recycled rows skip `findViewById`.
     */
    private static class ViewHolder {
        RelativeLayout rlPackagePanel;
        ImageView ivPackStatus;
        TextView tvPackId;
    }
}
