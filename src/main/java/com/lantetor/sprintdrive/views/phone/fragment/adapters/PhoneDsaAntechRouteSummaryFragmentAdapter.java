/*
 * Groups a stop's packages by laboratory name and shows one row per group, with the name as the
 * title and a comma-joined package summary as the subtitle. initItems runs from the constructor.
 * It fills a TreeMap, so groups come out sorted by name, and then copies the sorted keys into a
 * list so that a row position maps to a name. getItem returns that name, and both getView and
 * getFromPosition look the group up again in the map. The ClinicData returned by getFromPosition
 * is the object the item edit adapter lists.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaStopData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class PhoneDsaAntechRouteSummaryFragmentAdapter extends BaseAdapter {
    /**
     * One laboratory group: its name, the packages assigned to it in input order, and a display
     * label built from those packages.
     */
    public class ClinicData {
        public String name;
        public String packsLabel;
        public List<PackageDataModel> packs;
    }

    private static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;
    }

    private Context context;
    private TreeMap<String, ClinicData> clinics;
    /**
     * Sorted copy of the map keys, where index i holds the name shown in row i.
     */
    private List<String> keys;
    private List<ClinicData> clinicList;

    public PhoneDsaAntechRouteSummaryFragmentAdapter(Context context, DsaStopData stopData) {
        this.context = context;
        this.initItems(stopData);
    }

    @Override
    public int getCount() {
        return this.clinics.size();
    }

    @Override
    public Object getItem(int index) {
        return this.keys.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View row, ViewGroup viewGroup) {
        ViewHolder holder;
        if (row == null) {
            row = View.inflate(this.context, R.layout.list_item_antech_route_summary, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
            holder.tvSubtitle = (TextView) row.findViewById(R.id.tvSubtitle);
            row.setTag(holder);
            FontUtils.setTypeFaceForViews(new TextView[]{holder.tvSubtitle}, new TextView[]{holder.tvTitle}, new TextView[]{});
        } else {
            holder = (ViewHolder) row.getTag();
        }
        String pos = (String) getItem(index);
        ClinicData data = this.clinics.get(pos);
        String subtitle = data.packsLabel;
        holder.tvTitle.setText(pos);
        holder.tvSubtitle.setText(subtitle);

        return row;
    }

    private void initItems(DsaStopData stopData) {
        this.clinics = new TreeMap<>();
        this.clinicList = new ArrayList<>();
        List<PackageDataModel> packs = stopData.packages;
        if (packs != null) {
            for (PackageDataModel pack : packs) {
                String name = pack.antech_laboratory_name;
                // The first package with a given name creates its group, and later packages with
                // the same name are added to that group.
                ClinicData data = this.clinics.get(name);
                if (data == null) {
                    data = new ClinicData();
                    data.name = name;
                    data.packsLabel = "";
                    data.packs = new ArrayList<>();
                    this.clinics.put(name, data);
                }

                data.packs.add(pack);
                // Appends to the running label, adding a comma separator only after the first
                // entry; "2 Box" followed by "1 Bag" gives "2 Box, 1 Bag".
                StringBuilder sb = new StringBuilder(data.packsLabel);
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(String.format("%s %s", pack.quantity, pack.package_description));
                data.packsLabel = sb.toString();
            }
        }
        // once stored items into TreeMap based on clinic name, track the keys (for position look up)
        this.keys = new ArrayList<>();
        Set<String> keyset = this.clinics.keySet();
        for (String key : keyset) {
            keys.add(key);
        }
    }

    public ClinicData getFromPosition(int position) {
        ClinicData data = null;
        // Returns null for an empty adapter or for a position outside 0 to size minus one, instead
        // of throwing.
        if (this.clinics.size() > 0 && (position > -1 && position < this.clinics.size())) {
            String key = (String) getItem(position);
            data = this.clinics.get(key);
        }
        return data;
    }
}
