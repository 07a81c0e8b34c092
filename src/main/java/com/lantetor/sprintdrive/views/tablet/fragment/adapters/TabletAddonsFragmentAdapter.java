/*
 * Builds the set of capture actions (signature, photo, identification) offered when finishing a
 * sprint group, and supplies them to an adapter view as icon-and-label cells. initData walks the
 * group's scanned packages and looks each package addon up in the addon table for the user's
 * operating location. Three flags come out of that walk, and they decide which ItemData entries go
 * into the list. notifyDataSetChanged rebuilds the list before notifying observers, so a caller
 * that changes the group's scan state must call it to see new entries. getView reuses inflated
 * cells through a ViewHolder kept in the view tag.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabletAddonsFragmentAdapter extends BaseAdapter {
    private Context context;
    private FinishSprintModel group;
    private List<ItemData> items;
    /**
     * When true, signature and photo appear only if some scanned package's addon requires them.
     * When false, both always appear. Identification is added only when required, whichever way
     * this is set.
     */
    private boolean onlyRequired;

    public TabletAddonsFragmentAdapter(Context context, FinishSprintModel group, boolean onlyRequired) {
        this.context = context;
        this.group = group;
        this.onlyRequired = onlyRequired;
        // The list must exist before getCount runs, because getCount dereferences items directly.
        initData();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must tell rows apart by position or by ItemData.type.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh = null;

        // Inflation, the holder lookup and the font setup happen only for a fresh view. A recycled
        // view already carries its holder and typeface.
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_tablet_gridview_addons, null);

            vh = new ViewHolder();
            vh.ivIcon = (ImageView)v.findViewById(R.id.ivIcon);
            vh.tvLabel = (TextView)v.findViewById(R.id.tvLabel);

            v.setTag(vh);

            FontUtils.setTypeFaceForViews(new TextView[] {vh.tvLabel}, new TextView[]{}, new TextView[]{});
        } else {
            vh = (ViewHolder)v.getTag();
        }

        ItemData itemData = (ItemData) getItem(position);
        vh.tvLabel.setText(itemData.title);
        vh.ivIcon.setImageResource(itemData.icon);

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is rebuilt first so that observers reading getCount after the notification see
        // the new entries.
        initData();
        super.notifyDataSetChanged();
    }

    private void initData() {
        // With a null group the list stays empty and getCount returns 0.
        items = new ArrayList<>();

        if (group != null)
        {
            AppData appData = AppData.getInstance();
            SprintDriveDb db = SprintDriveDb.getInstance(context);

            // Addon definitions are keyed by addon id, so each package addon is looked up by its
            // addon_id.
            HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);

            boolean requireSignature = false;
            boolean requirePhoto = false;
            boolean requireId = false;

            // An empty map can never set a flag, so the walk is skipped.
            if (addonMap.size() > 0) {
                for (int i = 0; i < group.packs.size(); i++) {
                    FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) group.packs.get(i);

                    // Only scanned packages contribute requirements.
                    if (deliveryPack.is_scanned) {
                        List<PackageAddonModel> addons = deliveryPack.pack.addons;

                        if (addons.size() > 0) {
                            for (PackageAddonModel addon : addons) {
                                // Addons whose id is not in the location's table are ignored.
                                AddonModel addonModel = addonMap.get(addon.addon_id);
                                if (addonModel != null) {

                                    // Any positive value counts as required.
                                    if (addonModel.signature_required > 0) {
                                        requireSignature = true;
                                    }
                                    if (addonModel.photo_required > 0) {
                                        requirePhoto = true;
                                    }
                                    if (addonModel.id_required > 0) {
                                        requireId = true;
                                    }

                                    // This break leaves only the loop over the current package's
                                    // addons; the outer loop still visits the remaining packages.
                                    if (requireSignature && requirePhoto && requireId) { break; }
                                }
                            }
                        }
                    }
                }
            }

            // Example: onlyRequired is true and only photo is required, so the list is [PHOTO].
            // onlyRequired is false and id is required, so the list is [SIGNATURE, PHOTO,
            // IDENTIFICATION].
            if (this.onlyRequired) {
                if (requireSignature) {
                    items.add(new ItemData(AddonType.SIGNATURE, R.drawable.signature_centered, R.string.label_addons_menu_signature));
                }
                if (requirePhoto) {
                    items.add(new ItemData(AddonType.PHOTO, R.drawable.photo, R.string.label_addons_menu_photo));
                }
            } else {
                items.add(new ItemData(AddonType.SIGNATURE, R.drawable.signature_centered, R.string.label_addons_menu_signature));
                items.add(new ItemData(AddonType.PHOTO, R.drawable.photo, R.string.label_addons_menu_photo));
            }

            if (requireId) {
                items.add(new ItemData(AddonType.IDENTIFICATION, R.drawable.identification, R.string.label_addons_menu_id));
            }
        }
    }

    private static class ViewHolder {
        ImageView ivIcon;
        TextView tvLabel;
    }

    public enum AddonType {
        SIGNATURE, PHOTO, IDENTIFICATION;
    }

    /**
     * Holds the action type for the caller, plus a drawable resource id (icon) and a string
     * resource id (title) that getView binds. It is an inner class, so each instance keeps a
     * reference to its adapter.
     */
    public class ItemData {
        public AddonType type;
        public int icon;
        public int title;

        public ItemData(AddonType type, int icon, int title) {
            this.type = type;
            this.icon = icon;
            this.title = title;
        }
    }
}
