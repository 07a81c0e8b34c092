/*
 * Feeds an expandable list of finish-sprint groups, where each group is a FinishSprintModel
 * holding a list of packs and gets one extra trailing child that shows a menu row instead of a
 * pack. Header and child rows are coloured by the group's action_type: "delivery" groups use the
 * primary dark colour and any other value uses the complement colour. The group whose index equals
 * the active field is drawn in gold with an up chevron. Print and add-on taps on the menu row are
 * passed to the controller. Rows are recycled through holder objects kept in each view's tag, so
 * every bind resets the state it changes.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller.ITabletFinishSprintFragmentAdapterController;

import java.util.List;

public class TabletFinishSprintFragmentAdapter extends BaseExpandableListAdapter
{
    //==================================================
    // Variables
    //==================================================
    private static final String TAG = TabletFinishSprintFragmentAdapter.class.getSimpleName();

    private Context context;
    private AppData appData;
    private List<FinishSprintModel> groups;
    private ITabletFinishSprintFragmentAdapterController controller;
    /**
     * Index of the highlighted group. It starts at 0, so the first group is highlighted until
     * setActive is called. No range check is done, so a value outside the group range highlights
     * no group.
     */
    private int active;

    //==================================================
    // Constructor
    //==================================================
    public TabletFinishSprintFragmentAdapter(Context context,
                                             List<FinishSprintModel> groups,
                                             ITabletFinishSprintFragmentAdapterController controller)
    {
        this.context = context;
        this.appData = AppData.getInstance();
        this.groups = groups;
        this.controller = controller;
        this.active = 0;
    }

    @Override
    public int getGroupCount()
    {
        return this.groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // The extra child is the menu row. For example, a group with 3 packs reports 4 children:
        // positions 0 to 2 are packs and position 3 is the menu row.
        int count = this.groups.get(groupPosition).packs.size()+1;
        return count;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return this.groups.get(groupPosition).packs.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return ((FinishSprintModel) getGroup(groupPosition)).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // A position equal to packs.size() is the menu row, which has no pack behind it, so it
        // gets the fixed id -1.
        if(childPosition == ((FinishSprintModel) getGroup(groupPosition)).packs.size()){
            return -1;
        } else
        {
            return ((FinishSprintModel) getGroup(groupPosition)).packs.get(childPosition).id;
        }
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids come from the models: groups use their own id, pack rows use the pack id, and every
        // menu row shares -1.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View v = convertView;
        GroupViewHolder gvh;

        // Views are looked up and fonts are applied only when a row is first inflated. A recycled
        // row keeps its holder and typefaces from that first pass.
        if(v == null)
        {
            v = View.inflate(context, R.layout.list_item_tablet_finish_sprints_header, null);
            gvh = new GroupViewHolder();
            gvh.rlHeaderBg = (RelativeLayout) v.findViewById(R.id.rlHeaderBg);
            gvh.llHeaderDivider = (LinearLayout) v.findViewById(R.id.llHeaderDivider);
            gvh.llIndicator = (LinearLayout) v.findViewById(R.id.llIndicator);
            gvh.tvName = (TextView) v.findViewById(R.id.tvName);
            gvh.tvName.setTypeface(appData.getFontData().regular);
            gvh.tvContact = (TextView) v.findViewById(R.id.tvContact);
            gvh.tvContact.setTypeface(appData.getFontData().regular);
            gvh.ivChevron = (ImageView) v.findViewById(R.id.ivChevron);
            v.setTag(gvh);
        }else
        {
            gvh = (GroupViewHolder) v.getTag();
        }

        // The action_type match ignores case, so "Delivery" and "DELIVERY" also take the delivery
        // colour.
        if(groups.get(groupPosition).action_type.equalsIgnoreCase("delivery")){
            gvh.rlHeaderBg.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            gvh.llIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }else{
            gvh.rlHeaderBg.setBackgroundColor(ContextCompat.getColor(context, R.color.colorComplement1));
            gvh.llIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.colorComplement1));
        }

        // These defaults are restored on every bind because a recycled header may still carry the
        // up chevron and hidden divider from an active group.
        gvh.ivChevron.setImageResource(R.drawable.chev_down);
        gvh.llHeaderDivider.setVisibility(View.VISIBLE);

        // The active group's gold indicator overrides the action colour set above, and its divider
        // is hidden. Among the other groups, only the last one hides its divider. For example,
        // with 3 groups and active 0, groups 0 and 2 hide their divider and group 1 shows it.
        if(groupPosition == active){
            gvh.ivChevron.setImageResource(R.drawable.chev_up);
            gvh.llIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_gold));
            gvh.llHeaderDivider.setVisibility(View.GONE);
        }else{
            if(groupPosition == (groups.size()-1)){
                gvh.llHeaderDivider.setVisibility(View.GONE);
            }
        }


        FinishSprintModel group = (FinishSprintModel) getGroup(groupPosition);
        // Builds a title such as "full_name (3 <packages label>)", where the count is the number
        // of packs and excludes the menu row.
        gvh.tvName.setText(group.full_name+" ("+group.packs.size()+" "+context.getString(R.string.label_finish_sprint_packages)+")");
        // The default text is written first and is replaced only when contact_number is non-empty.
        // This way a recycled header never keeps the previous group's number.
        gvh.tvContact.setText(context.getString(R.string.label_finish_sprint_contact_num)+" "+context.getString(R.string.default_string));

        if(group.contact_number != null && group.contact_number.length() > 0){
            gvh.tvContact.setText(context.getString(R.string.label_finish_sprint_contact_num)+" "+group.contact_number);
        }
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ItemViewHolder ivh;

        if(v == null)
        {
            v = View.inflate(context, R.layout.list_item_tablet_finish_sprints_child, null);
            ivh = new ItemViewHolder();
            ivh.rlChildBg = (RelativeLayout) v.findViewById(R.id.rlChildBg);
            ivh.llChildDivider = (LinearLayout) v.findViewById(R.id.llChildDivider);
            ivh.rlMenuPanel = (RelativeLayout) v.findViewById(R.id.rlMenuPanel);
            ivh.llMenuPanelSide = (LinearLayout) v.findViewById(R.id.llMenuPanelSide);
            ivh.llPrint = (LinearLayout) v.findViewById(R.id.llPrint);
            // Both listeners are attached once at inflation and do not capture a position, so
            // every menu row triggers the same controller call. The null check lets the adapter
            // run without a controller.
            ivh.llPrint.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(controller != null) {
                        controller.onPressPrint();
                    }
                }
            });
            ivh.llAddon = (LinearLayout) v.findViewById(R.id.llAddon);
            ivh.llAddon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(controller != null) {
                        controller.onPressAddons();
                    }
                }
            });
            ivh.tvMenuPrintLabel = (TextView) v.findViewById(R.id.tvMenuPrintLabel);
            ivh.tvMenuPrintLabel.setTypeface(appData.getFontData().regular);
            ivh.tvMenuAddonsLabel = (TextView) v.findViewById(R.id.tvMenuAddonsLabel);
            ivh.tvMenuAddonsLabel.setTypeface(appData.getFontData().regular);
            ivh.rlPackagePanel = (RelativeLayout) v.findViewById(R.id.rlPackagePanel);
            ivh.llPackagePanelSide = (LinearLayout) v.findViewById(R.id.llPackagePanelSide);
            ivh.ivPackStatus = (ImageView) v.findViewById(R.id.ivPackStatus);
            ivh.ivTag = (ImageView) v.findViewById(R.id.ivTag);
            ivh.tvPackId = (TextView) v.findViewById(R.id.tvPackId);
            ivh.tvPackId.setTypeface(appData.getFontData().regular);
            ivh.tvPackDetails = (TextView) v.findViewById(R.id.tvPackDetails);
            ivh.tvPackDetails.setTypeface(appData.getFontData().regular);
            v.setTag(ivh);
        }else
        {
            ivh = (ItemViewHolder) v.getTag();
        }

        String action_type = groups.get(groupPosition).action_type;

        // The last child is always the menu row, at position packs.size(). It hides the pack panel
        // and skips the pack binding below.
        if(isLastChild){
            ivh.rlMenuPanel.setVisibility(View.VISIBLE);
            ivh.rlPackagePanel.setVisibility(View.GONE);
        } else
        {
            ivh.rlMenuPanel.setVisibility(View.GONE);
            ivh.rlPackagePanel.setVisibility(View.VISIBLE);

            // The pack's runtime type must match the group type: delivery groups need
            // FinishSprintDeliveryGroupItemModel and all others need
            // FinishSprintPickupGroupItemModel. Otherwise the casts below throw
            // ClassCastException.
            FinishSprintGroupItemModel childItem = groups.get(groupPosition).packs.get(childPosition);
            ivh.tvPackId.setText(childItem.id+" - ");


            if(action_type.equalsIgnoreCase("delivery"))
            {
                // Delivery rows hide the tag icon and show the pack's rfid_tag_code, or the
                // default string when it is null or empty. The status icon follows is_scanned.
                ivh.ivTag.setVisibility(View.GONE);

                String formattedTag = context.getString(R.string.default_string);
                if(childItem.pack.rfid_tag_code != null && childItem.pack.rfid_tag_code.length() > 0){
                    formattedTag = childItem.pack.rfid_tag_code;
                }

                ivh.tvPackDetails.setText(formattedTag);

                FinishSprintDeliveryGroupItemModel deliveryItem = (FinishSprintDeliveryGroupItemModel) childItem;
                if(deliveryItem.is_scanned){
                    ivh.ivPackStatus.setImageResource(R.drawable.icon_pack_scanned);
                }else{
                    ivh.ivPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
                }

            }else
            {
                ivh.ivTag.setVisibility(View.VISIBLE);

                // Pickup rows show the pack's formatted address, with the default string handed to
                // AddressDataUtil as its fallback. They count as scanned whenever sprint_tag is
                // non-null, even if it is empty.
                String formattedAddress = AddressDataUtil.getFormattedAddress(childItem.pack, context.getString(R.string.default_string));
                ivh.tvPackDetails.setText(formattedAddress);

                FinishSprintPickupGroupItemModel pickupItem = (FinishSprintPickupGroupItemModel) childItem;
                if(pickupItem.sprint_tag != null){
                    ivh.ivPackStatus.setImageResource(R.drawable.icon_pack_scanned);
                }else{
                    ivh.ivPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
                }
            }
        }

        // This runs for every child, including the menu row. Delivery groups offer only the add-on
        // button and other groups offer only the print button.
        if(action_type.equalsIgnoreCase("delivery"))
        {
            ivh.rlChildBg.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            ivh.llMenuPanelSide.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            ivh.llPackagePanelSide.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            ivh.llPrint.setVisibility(View.GONE);
            ivh.llAddon.setVisibility(View.VISIBLE);
        }else{
            ivh.rlChildBg.setBackgroundColor(ContextCompat.getColor(context, R.color.colorComplement1));
            ivh.llMenuPanelSide.setBackgroundColor(ContextCompat.getColor(context, R.color.colorComplement1));
            ivh.llPackagePanelSide.setBackgroundColor(ContextCompat.getColor(context, R.color.colorComplement1));
            ivh.llPrint.setVisibility(View.VISIBLE);
            ivh.llAddon.setVisibility(View.GONE);
        }

        // The divider is hidden by default. Only the children of the active group show it, and not
        // when the active group is the last one, so the divider marks the active group's bottom
        // edge.
        ivh.llChildDivider.setVisibility(View.GONE);
        if(groupPosition == active){
            ivh.llMenuPanelSide.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_gold));
            ivh.llPackagePanelSide.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_gold));

            if(groupPosition != (groups.size()-1))
            {
                ivh.llChildDivider.setVisibility(View.VISIBLE);
            }
        }

        return v;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Children cannot be selected. The only interaction is through the print and add-on
        // buttons on the menu row.
        return false;
    }

    /**
     * This does not notify the list. The new highlight appears only once the owner makes the rows
     * rebind.
     */
    public void setActive(int active)
    {
        this.active = active;
    }

    public int getActive()
    {
        return this.active;
    }

    private static class ItemViewHolder
    {
        LinearLayout llChildDivider;
        RelativeLayout rlChildBg;

        RelativeLayout rlMenuPanel;
        LinearLayout llMenuPanelSide;
        LinearLayout llPrint;
        TextView tvMenuPrintLabel;
        LinearLayout llAddon;
        TextView tvMenuAddonsLabel;

        RelativeLayout rlPackagePanel;
        LinearLayout llPackagePanelSide;
        ImageView ivPackStatus;
        ImageView ivTag;
        TextView tvPackId;
        TextView tvPackDetails;
    }

    private static class GroupViewHolder
    {
        RelativeLayout rlHeaderBg;
        LinearLayout llHeaderDivider;
        LinearLayout llIndicator;
        TextView tvName;
        TextView tvContact;
        ImageView ivChevron;
    }
}
