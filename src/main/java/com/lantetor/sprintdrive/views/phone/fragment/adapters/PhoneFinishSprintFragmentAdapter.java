/*
 * Feeds an expandable list in which each group is one stop of a finished sprint and each child row
 * is either one of its packages or, in the last slot, an action panel. Group headers and package
 * rows are coloured by the group's action_type: "delivery" gets one colour and any other value
 * gets another. The group at the `active` index is drawn in the highlight style, with a gold
 * indicator, an up chevron and its own dividers. Action-panel buttons carry no position and report
 * presses to a weakly held controller. Views are recycled through view holders, so every bind
 * resets each visibility and colour it touches.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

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
import com.lantetor.sprintdrive.views.phone.fragment.PhoneFinishSprintFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneFinishSprintFragmentAdapterController;

import java.lang.ref.WeakReference;
import java.util.List;

public class PhoneFinishSprintFragmentAdapter extends BaseExpandableListAdapter {
    private static final String TAG = PhoneFinishSprintFragment.class.getSimpleName();

    private Context context;
    private AppData appData;
    /**
     * Held weakly so the adapter does not keep the controller alive; once it has been collected,
     * `get()` returns null and button presses are silently ignored.
     */
    private final WeakReference<IPhoneFinishSprintFragmentAdapterController> controllerRef;

    /**
     * Index of the highlighted group, compared against group positions when headers and rows are
     * bound; it starts at 0, so the first group is highlighted until `setActive` is called.
     */
    private int active;
    /**
     * Read directly on every bind, so changes to this list show only after the list is redrawn.
     */
    private List<FinishSprintModel> groups;

    public PhoneFinishSprintFragmentAdapter(Context context, List<FinishSprintModel> groups, IPhoneFinishSprintFragmentAdapterController controller) {
        this.context = context;
        this.appData = AppData.getInstance();
        this.groups = groups;
        this.controllerRef = new WeakReference<>(controller);

        this.context = context;
        this.active = 0;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * One extra child per group holds the action panel at index `packs.size()`, after the package
     * rows; a group with 3 packs reports 4 children, and a group with no packs reports 1, which is
     * only the panel.
     */
    @Override
    public int getChildrenCount(int groupPosition) {


        // + 1 because of the blank for the 'action' panel
        return (groups.get(groupPosition).packs.size() + 1);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).packs.get(childPosition);
    }

    /**
     * Group ids come from the model's own `id`, which lines up with `hasStableIds` returning true.
     */
    @Override
    public long getGroupId(int groupPosition) {
        FinishSprintModel item = (FinishSprintModel)this.getGroup(groupPosition);
        return item.id;
    }

    /**
     * The action-panel slot has no pack behind it, so it gets the fixed id -1; for 3 packs, child
     * 3 returns -1 and children 0 to 2 return their pack ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if(childPosition == ((FinishSprintModel)this.getGroup(groupPosition)).packs.size()) {
            return -1;
        } else {
            FinishSprintModel item = (FinishSprintModel) this.getGroup(groupPosition);
            return (item.packs.get(childPosition)).id;
        }
    }

    /**
     * Tells the list that the ids from `getGroupId` and `getChildId` stay tied to the same items,
     * so those ids must stay unique and unchanged while the data is shown.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        GroupViewHolder gvh;
        // Finding the views and setting fonts is done only when a header is first inflated; a
        // recycled header reuses its holder from the view tag.
        if(v == null) {
            v = View.inflate(this.context, R.layout.list_item_finish_sprints_header, null);

            gvh = new GroupViewHolder();
            gvh.rlHeaderBg = (RelativeLayout)v.findViewById(R.id.rlHeaderBg);
            gvh.llHeaderDivider = (LinearLayout)v.findViewById(R.id.llHeaderDivider);
            gvh.llIndicator = (LinearLayout)v.findViewById(R.id.llIndicator);
            gvh.tvName = (TextView)v.findViewById(R.id.tvName);
            gvh.tvName.setTypeface(this.appData.getFontData().regular);
            gvh.tvContact = (TextView)v.findViewById(R.id.tvContact);
            gvh.tvContact.setTypeface(this.appData.getFontData().regular);
            gvh.ivChevron = (ImageView) v.findViewById(R.id.ivChevron);
            v.setTag(gvh);
        } else {
            gvh = (GroupViewHolder)v.getTag();
        }

        // The colour is set on every bind because a recycled header may last have shown a group of
        // the other type.
        if(groups.get(groupPosition).action_type.equalsIgnoreCase("delivery")) {
            gvh.rlHeaderBg.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimaryDark));
            gvh.llIndicator.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimaryDark));
        } else {
            gvh.rlHeaderBg.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorComplement1));
            gvh.llIndicator.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorComplement1));
        }

        // Resets the chevron and divider to their collapsed defaults before the active and
        // last-group checks, so a recycled header never keeps a previous group's state.
        gvh.ivChevron.setImageResource(R.drawable.chev_down);
        gvh.llHeaderDivider.setVisibility(View.VISIBLE);

        // for active state
        if(groupPosition == this.active) {
            // Runs after the type colour, so the gold indicator replaces the type colour on the
            // active group only.
            gvh.ivChevron.setImageResource(R.drawable.chev_up);
            gvh.llIndicator.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ss_gold));

            gvh.llHeaderDivider.setVisibility(View.GONE);

        } else if(groupPosition == (groups.size()-1)) {
            // The last group's header hides its divider when it is not active.
            gvh.llHeaderDivider.setVisibility(View.GONE);
        }

        FinishSprintModel group = (FinishSprintModel) this.getGroup(groupPosition);
        // With 3 packs this shows full_name, then " (3 ", the packages label and ")"; the count
        // comes from `packs`, so the action panel is not counted.
        gvh.tvName.setText(group.full_name + " (" + group.packs.size() + " " + this.context.getString(R.string.label_finish_sprint_packages) + ")");
        gvh.tvContact.setText(this.context.getString(R.string.label_finish_sprint_contact_num) + " " + this.context.getString(R.string.default_string));
        if(group.contact_number != null && group.contact_number.length()>0) {
            // The contact line first gets the default string and is replaced only when a non-empty
            // number exists.
            gvh.tvContact.setText(this.context.getString(R.string.label_finish_sprint_contact_num) + " " + group.contact_number);
        }

        return v;
    }

    /**
     * Picks the row layout from `isLastChild`, which is true for the extra slot at index
     * `packs.size()` that `getChildrenCount` adds.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View v = convertView;
        ItemViewHolder ivh;
        if(v == null) {
            v = View.inflate(context, R.layout.list_item_finish_sprints_child, null);

            ivh = new ItemViewHolder();
            ivh.rlChildBg = (RelativeLayout)v.findViewById(R.id.rlChildBg);
            ivh.llChildDivider = (LinearLayout)v.findViewById(R.id.llChildDivider);
            ivh.rlMenuPanel = (RelativeLayout)v.findViewById(R.id.rlMenuPanel);
            ivh.llMenuPanelSide = (LinearLayout)v.findViewById(R.id.llMenuPanelSide);
            ivh.llCall= (LinearLayout)v.findViewById(R.id.llCall);
            // Listeners are attached once at inflation and pass no group or child position, so the
            // controller must already know which stop a press refers to.
            ivh.llCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(controllerRef != null) {
                        final IPhoneFinishSprintFragmentAdapterController controller = controllerRef.get();
                        if(controller != null) {
                            controller.onPressCall();
                        }
                    }
                }
            });
            ivh.llScan= (LinearLayout)v.findViewById(R.id.llScan);
            ivh.llScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(controllerRef != null) {
                        final IPhoneFinishSprintFragmentAdapterController controller = controllerRef.get();
                        if(controller != null) {
                            controller.onPressScan();
                        }
                    }
                }
            });
            ivh.llPrint = (LinearLayout)v.findViewById(R.id.llPrint);
            ivh.llPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(controllerRef != null) {
                        final IPhoneFinishSprintFragmentAdapterController controller = controllerRef.get();
                        if(controller != null) {
                            controller.onPressPrint();
                        }
                    }

                }
            });
            ivh.llAddon = (LinearLayout)v.findViewById(R.id.llAddon);
            ivh.llAddon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(controllerRef != null) {
                        final IPhoneFinishSprintFragmentAdapterController controller = controllerRef.get();
                        if(controller != null) {
                            controller.onPressAddons();
                        }
                    }
                }
            });
            ivh.tvMenuCallLabel = (TextView)v.findViewById(R.id.tvMenuCallLabel);
            ivh.tvMenuCallLabel.setTypeface(this.appData.getFontData().regular);
            ivh.tvMenuScanLabel = (TextView)v.findViewById(R.id.tvMenuScanLabel);
            ivh.tvMenuScanLabel.setTypeface(this.appData.getFontData().regular);
            ivh.tvMenuPrintLabel = (TextView)v.findViewById(R.id.tvMenuPrintLabel);
            ivh.tvMenuPrintLabel.setTypeface(this.appData.getFontData().regular);
            ivh.tvMenuAddonsLabel = (TextView)v.findViewById(R.id.tvMenuAddonsLabel);
            ivh.tvMenuAddonsLabel.setTypeface(this.appData.getFontData().regular);
            ivh.rlPackagePanel = (RelativeLayout)v.findViewById(R.id.rlPackagePanel);
            ivh.llPackagePanelSide = (LinearLayout)v.findViewById(R.id.llPackagePanelSide);
            ivh.ivPackStatus = (ImageView)v.findViewById(R.id.ivPackStatus);
            ivh.ivTag = (ImageView)v.findViewById(R.id.ivTag);
            ivh.tvPackId = (TextView)v.findViewById(R.id.tvPackId);
            ivh.tvPackId.setTypeface(this.appData.getFontData().regular);
            ivh.tvPackDetails = (TextView)v.findViewById(R.id.tvPackDetails);
            ivh.tvPackDetails.setTypeface(this.appData.getFontData().regular);

            v.setTag(ivh);
        } else {
            ivh = (ItemViewHolder)v.getTag();
        }

        // `action_type` must be non-null, since `equalsIgnoreCase` is called on it for every row.
        String action_type = groups.get(groupPosition).action_type;

        if(isLastChild) {
            // the last panel has no package data.
            ivh.rlMenuPanel.setVisibility(View.VISIBLE);
            // The panel and package views share one row layout, and each bind shows one and hides
            // the other.
            ivh.rlPackagePanel.setVisibility(View.GONE);

            // get the group to read its contact number.
            FinishSprintModel group = (FinishSprintModel) this.getGroup(groupPosition);
            // The call button is shown only when the group has a non-empty contact number and is
            // reset to hidden first, because the row may be recycled.
            ivh.llCall.setVisibility(View.GONE);
            if(group.contact_number != null && group.contact_number.length() > 0) {
                ivh.llCall.setVisibility(View.VISIBLE);
            }

        } else {
            ivh.rlMenuPanel.setVisibility(View.GONE);
            ivh.rlPackagePanel.setVisibility(View.VISIBLE);

            // Only positions below `packs.size()` reach this branch, because the last slot goes to
            // the action panel.
            FinishSprintGroupItemModel childItem = groups.get(groupPosition).packs.get(childPosition);
            ivh.tvPackId.setText(childItem.id + " - ");
            if(action_type.equalsIgnoreCase("delivery")) {
                ivh.ivTag.setVisibility(View.GONE);

                // set details
                String formattedTag = context.getString(R.string.default_string);
                // Delivery rows show the pack's RFID tag code, or the default string when it is
                // null or empty.
                if(childItem.pack.rfid_tag_code != null && childItem.pack.rfid_tag_code.length() > 0) {
                    formattedTag = childItem.pack.rfid_tag_code;
                }
                ivh.tvPackDetails.setText(formattedTag);



                // Delivery groups must hold `FinishSprintDeliveryGroupItemModel` children, or this
                // cast throws; the scanned icon follows `is_scanned`.
                FinishSprintDeliveryGroupItemModel deliveryItem = (FinishSprintDeliveryGroupItemModel) childItem;
                if(deliveryItem.is_scanned) {
                    ivh.ivPackStatus.setImageResource(R.drawable.icon_pack_scanned);
                } else {
                    ivh.ivPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
                }

            } else {
                ivh.ivTag.setVisibility(View.VISIBLE);
                // set details
                String formattedAddress = AddressDataUtil.getFormattedAddress(childItem.pack, context.getString(R.string.default_string));
                // Pickup rows show the pack's address, and the formatter is given the default
                // string to use as its fallback.
                ivh.tvPackDetails.setText(formattedAddress);

                // Pickup groups must hold `FinishSprintPickupGroupItemModel` children, and here a
                // pack counts as scanned when its `sprint_tag` is non-null, not by `is_scanned`.
                FinishSprintPickupGroupItemModel pickupGroupItem = (FinishSprintPickupGroupItemModel)childItem;
                if(pickupGroupItem.sprint_tag != null) {
                    ivh.ivPackStatus.setImageResource(R.drawable.icon_pack_scanned);
                } else {
                    ivh.ivPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
                }

            }



        }

        // Delivery rows show the add-on button and hide print, and pickup rows do the reverse;
        // both panel side strips get the type colour, and the active check below may override that
        // colour.
        if(action_type.equalsIgnoreCase("delivery")) {
            ivh.rlChildBg.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimaryDark));
            ivh.llMenuPanelSide.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimaryDark));
            ivh.llPackagePanelSide.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimaryDark));
            ivh.llPrint.setVisibility(View.GONE);
            ivh.llAddon.setVisibility(View.VISIBLE);
        } else {
            ivh.rlChildBg.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorComplement1));
            ivh.llMenuPanelSide.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorComplement1));
            ivh.llPackagePanelSide.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorComplement1));
            ivh.llPrint.setVisibility(View.VISIBLE);
            ivh.llAddon.setVisibility(View.GONE);
        }

        // The divider is hidden by default, and only the active group's rows show it, unless that
        // group is the last one.
        ivh.llChildDivider.setVisibility(View.GONE);
        // for active state
        if(groupPosition == this.active) {
            ivh.llMenuPanelSide.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ss_gold));
            ivh.llPackagePanelSide.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ss_gold));

            if(groupPosition != (groups.size()-1)) {
                ivh.llChildDivider.setVisibility(View.VISIBLE);
            }
        }


        return v;
    }

    /**
     * Child rows are never selectable, so interaction happens only through the action-panel
     * buttons.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Only stores the index, and rows pick it up the next time they are bound, so the caller must
     * redraw the list, for example with `notifyDataSetChanged`.
     */
    public void setActive(int active) {
        this.active = active;
    }

    public int getActive() {
        return this.active;
    }

    /**
     * Caches the child row's sub-views for reuse; it covers both the action panel and the package
     * panel, since one layout serves both row kinds.
     */
    private static class ItemViewHolder {
        LinearLayout llChildDivider;
        LinearLayout llMenuPanelSide;
        RelativeLayout rlChildBg;
        RelativeLayout rlMenuPanel;
        LinearLayout llCall;
        LinearLayout llScan;
        LinearLayout llPrint;
        LinearLayout llAddon;
        TextView tvMenuCallLabel;
        TextView tvMenuScanLabel;
        TextView tvMenuPrintLabel;
        TextView tvMenuAddonsLabel;

        RelativeLayout rlPackagePanel;
        LinearLayout llPackagePanelSide;
        ImageView ivPackStatus;
        ImageView ivTag;
        TextView tvPackId;
        TextView tvPackDetails;
    }

    /**
     * Caches the header's sub-views so a recycled header skips `findViewById`.
     */
    private static class GroupViewHolder {

        RelativeLayout rlHeaderBg;
        LinearLayout llHeaderDivider;
        LinearLayout llIndicator;
        TextView tvName;
        TextView tvContact;
        ImageView ivChevron;
    }
}
