/*
 * Shows one list row per pickup item in the supplied map, with a "count type" label and photo and
 * signature icons that appear only when stored attachments exist for that item. The constructor
 * and refreshItems both replace the item map and then call initStates, which reads attachments
 * through DsaAntechPickupData.getAttachments and builds attachment_states, the per-item flags that
 * getView later reads. getItem looks items up by the decimal string of the row position, so rows
 * are fetched with the keys "0", "1" and so on up to the map size minus one.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PhoneDsaAntechPickupSummaryItemsAdapter extends BaseAdapter {
    private static final String TAG = PhoneDsaAntechPickupSummaryItemsAdapter.class.getSimpleName();

    /**
     * Cached row views, stored in the row tag so that recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        TextView tvItemType;
        ImageView ivPhoto;
        ImageView ivSignature;
    }

    /**
     * Per-item flags recording whether at least one photo attachment and at least one attachment
     * of any other type were found.
     */
    private static class ItemAttachments {
        boolean photo;
        boolean signature;
    }

    private Context context;
    private String[] types;
    private Resources res;
    /**
     * getCount uses the size of this map while getItem reads the keys "0" to size minus one, so
     * the two stay consistent only when the map uses those keys.
     */
    private HashMap<String, DsaAntechPickupItemData> items;
    /**
     * Built by initStates under the same keys as the item map; items without an attachment list
     * get no entry here.
     */
    private HashMap<String, ItemAttachments> attachment_states;

    public PhoneDsaAntechPickupSummaryItemsAdapter(Context context,
                                                   HashMap<String, DsaAntechPickupItemData> items) {
        this.context = context;
        res = this.context.getResources();
        types = new String[]{
            res.getString(R.string.label_antech_item_type_samples),
            res.getString(R.string.label_antech_item_type_jars),
            res.getString(R.string.label_antech_item_type_x_ray)
        };
        this.items = items;
        this.initStates();
    }

    /**
     * Replaces the item map and rebuilds the attachment flags; this method does not call
     * notifyDataSetChanged itself.
     */
    public void refreshItems(HashMap<String, DsaAntechPickupItemData> items) {
        this.items = items;
        this.initStates();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int index) {
        return this.items.get(Integer.toString(index));
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View row, ViewGroup viewGroup) {
        PhoneDsaAntechPickupSummaryItemsAdapter.ViewHolder holder;
        if (row == null) {
            row = View.inflate(context, R.layout.list_item_dsa_antech_pickup_summary, null);

            holder = new PhoneDsaAntechPickupSummaryItemsAdapter.ViewHolder();
            holder.tvItemType = (TextView) row.findViewById(R.id.tvItemType);
            holder.ivPhoto = (ImageView) row.findViewById(R.id.ivPhoto);
            holder.ivSignature = (ImageView) row.findViewById(R.id.ivSignature);
            row.setTag(holder);

            TextView tvAddItem = (TextView) row.findViewById(R.id.tvAddItem);
            // Fonts are applied only when a row is first inflated, and recycled rows keep them.
            FontUtils.setTypeFaceForViews(new TextView[]{tvAddItem, holder.tvItemType}, new TextView[]{}, new TextView[]{});
        } else {
            holder = (PhoneDsaAntechPickupSummaryItemsAdapter.ViewHolder) row.getTag();
        }
        DsaAntechPickupItemData data = (DsaAntechPickupItemData) getItem(index);
        // data.type becomes part of a format string whose %s receives the count, so count 3 and
        // type "Jars" gives "3 Jars".
        String label = "%s " + data.type;
        Log.d(TAG, "item type=" + data.type);
        holder.tvItemType.setText(String.format(label, data.count));

        // A missing entry means no attachments were stored, so the else branch hides both icons;
        // every branch sets visibility explicitly so that a recycled row never keeps icons from a
        // previous item.
        ItemAttachments states = this.attachment_states.get(data.index);
        if (states != null) {
            if (states.photo == true) {
                holder.ivPhoto.setVisibility(View.VISIBLE);
            } else {
                holder.ivPhoto.setVisibility(View.GONE);
            }

            if (states.signature == true) {
                holder.ivSignature.setVisibility(View.VISIBLE);
            } else {
                holder.ivSignature.setVisibility(View.GONE);
            }
        } else {
            holder.ivPhoto.setVisibility(View.GONE);
            holder.ivSignature.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Rebuilds the flags from scratch for the current items. For each item key that has a matching
     * attachment list, an attachment whose type equals the photo type (ignoring case) sets photo,
     * and any other type sets signature.
     */
    private void initStates() {
        this.attachment_states = new HashMap<>();
        HashMap<String, List<DsaAntechPickupItemAttachment>> attachments = DsaAntechPickupData.getAttachments(this.context);
        Set<String> keys = this.items.keySet();
        for (String key : keys) {
            DsaAntechPickupItemData item = items.get(key);
            if (item != null) {
                List<DsaAntechPickupItemAttachment> item_attachments = attachments.get(key);
                if (item_attachments != null) {
                    PhoneDsaAntechPickupSummaryItemsAdapter.ItemAttachments states = new PhoneDsaAntechPickupSummaryItemsAdapter.ItemAttachments();
                    for (DsaAntechPickupItemAttachment att : item_attachments) {
                        if (att.type.equalsIgnoreCase(AttachmentTypes.PHOTO.getValue())) {
                            states.photo = true;
                        } else {
                            states.signature = true;
                        }
                        // Stops early once both flags are set, because further attachments cannot
                        // change either one; for example, [photo, signature, photo] stops after
                        // the second entry.
                        if (states.photo == true && states.signature == true) {
                            break;
                        }
                    }
                    this.attachment_states.put(key, states);
                }
            }
        }
    }
}
