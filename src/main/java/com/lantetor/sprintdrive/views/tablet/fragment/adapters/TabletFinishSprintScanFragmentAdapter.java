/*
 * Lists the packages of one finish-sprint group for scanning, reading both the data and the mode
 * from the controller on every call instead of keeping a copy. The controller's isPickupGroup
 * chooses which of the two panels a row shows. Its getActivePackage names the pickup pack whose
 * row pulses. Each row's holder is stored in the view tag, and every bind resets the visibility,
 * background and animation it may have left behind.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller.ITabletFinishSprintScanFragmentAdapterController;

public class TabletFinishSprintScanFragmentAdapter extends BaseAdapter
{
    //==================================================
    // Variables
    //==================================================
    private Context context;
    /**
     * Supplies the package list, the pickup/delivery mode and the active pack id. When it is null,
     * the list is empty.
     */
    private ITabletFinishSprintScanFragmentAdapterController controller;

    //==================================================
    // Constructor
    //==================================================
	public TabletFinishSprintScanFragmentAdapter(Context context, ITabletFinishSprintScanFragmentAdapterController controller)
	{
		this.context = context;
		this.controller = controller;
	}

    @Override
	public int getCount()
    {
		// The size is read live, so the count follows whatever the controller's list holds when
		// the list asks.
		if(controller != null){
			return controller.getPackages().size();
		}

		return 0;
	}

    @Override
	public Object getItem(int position)
    {
		if(controller != null){
			return controller.getPackages().get(position);
		}

		return null;
	}

    @Override
	public long getItemId(int position)
    { return 0; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder vh;
        if(v == null)
        {
            v = View.inflate(context, R.layout.list_item_tablet_finish_sprints_scan, null);
            vh = new ViewHolder();

            vh.rlPickupPanel = v.findViewById(R.id.rlPickupPanel);
            vh.rlPickupPackagePanel = (RelativeLayout) v.findViewById(R.id.rlPickupPackagePanel);
            vh.ivPickupPackStatus = (ImageView) v.findViewById(R.id.ivPickupPackStatus);
            vh.tvPickupPackId = (TextView) v.findViewById(R.id.tvPickupPackId);

            vh.rlDeliveryPanel = v.findViewById(R.id.rlDeliveryPanel);
            vh.ivDeliveryPackStatus = (ImageView) v.findViewById(R.id.ivDeliveryPackStatus);
            vh.tvDeliveryPackId = (TextView) v.findViewById(R.id.tvDeliveryPackId);
            v.setTag(vh);
        }else
        {
            vh = (ViewHolder) v.getTag();
        }

        // Both panels are hidden first so a recycled row starts blank, and it stays blank when
        // there is no controller. INVISIBLE keeps the panels' space in the layout.
        vh.rlPickupPanel.setVisibility(RelativeLayout.INVISIBLE);
        vh.rlDeliveryPanel.setVisibility(RelativeLayout.INVISIBLE);

        if(controller != null)
        {
            if(controller.isPickupGroup())
            {
                vh.rlPickupPanel.setVisibility(RelativeLayout.VISIBLE);
                vh.rlDeliveryPanel.setVisibility(RelativeLayout.INVISIBLE);

                // In pickup mode, every item must be a FinishSprintPickupGroupItemModel, or this
                // cast throws.
                FinishSprintPickupGroupItemModel pickupItem = (FinishSprintPickupGroupItemModel) getItem(position);

                String formattedTag = context.getString(R.string.default_string);
                if(pickupItem.sprint_tag != null && pickupItem.sprint_tag.length() > 0){
                    formattedTag = pickupItem.sprint_tag;
                }

                // The active pack is matched by the decimal text of the id, ignoring case. For
                // example, pack id 42 matches an active value of "42".
                String currentPackId = Long.toString(pickupItem.id);
                String activePackId = null;
                if(controller != null){
                    activePackId = controller.getActivePackage();
                }

                // The background and any running pulse are cleared because this recycled row may
                // have been the active package's row before.
                vh.rlPickupPackagePanel.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_transparent));
                vh.rlPickupPackagePanel.clearAnimation();

                //animate the bg if this is the active package.
                if(activePackId != null && activePackId.equalsIgnoreCase(currentPackId)){

                    vh.rlPickupPackagePanel.setBackgroundResource(R.drawable.bg_round_rect_1aae46);

                    // Fade animation
                    AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.2f);
                    // Alpha goes from 1.0 to 0.2 over 1000 ms and then reverses, repeating without
                    // end, so one bright-dim-bright cycle takes 2 seconds.
                    alphaAnim.setDuration(1000);
                    alphaAnim.setStartOffset(0);
                    alphaAnim.setRepeatMode(Animation.REVERSE);
                    alphaAnim.setRepeatCount(Animation.INFINITE);
                    vh.rlPickupPackagePanel.startAnimation(alphaAnim);
                }

                // Shows text such as "42 - " followed by the sprint_tag, or by the default string
                // when the tag is null or empty.
                vh.tvPickupPackId.setText(currentPackId+" - "+formattedTag);

                // In this list, pickup scan state comes from is_scanned, not from whether a
                // sprint_tag is present.
                if(pickupItem.is_scanned){
                    vh.ivPickupPackStatus.setImageResource(R.drawable.icon_pack_scanned);
                }else{
                    vh.ivPickupPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
                }
            }else
            {
                vh.rlPickupPanel.setVisibility(RelativeLayout.INVISIBLE);
                vh.rlDeliveryPanel.setVisibility(RelativeLayout.VISIBLE);

                FinishSprintDeliveryGroupItemModel deliveryItem = (FinishSprintDeliveryGroupItemModel) getItem(position);
                // Delivery rows show only the pack id, with no tag and no highlight.
                vh.tvDeliveryPackId.setText(Long.toString(deliveryItem.id));

                if(deliveryItem.is_scanned){
                    vh.ivDeliveryPackStatus.setImageResource(R.drawable.icon_pack_scanned);
                }else{
                    vh.ivDeliveryPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
                }
            }
        }

        return v;
    }

    private static class ViewHolder
    {
        View rlPickupPanel;
        RelativeLayout rlPickupPackagePanel;
        ImageView ivPickupPackStatus;
        TextView tvPickupPackId;

        View rlDeliveryPanel;
        ImageView ivDeliveryPackStatus;
        TextView tvDeliveryPackId;
    }
}
