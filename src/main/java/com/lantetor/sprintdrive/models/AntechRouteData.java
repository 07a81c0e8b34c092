package com.lantetor.sprintdrive.models;

import android.support.annotation.NonNull;

/**
 * Orders by load_date, then route_code, then sort_order, all compared as strings, so sort_order
 * "10" sorts before "9".
 */
public class AntechRouteData implements Comparable<AntechRouteData> {

    public String vehicle_load_list_id;
    public String route_code;
    public String load_date;
    public String operating_location_id;
    public String sort_order;

    @Override
    public int compareTo(@NonNull AntechRouteData that) {
        // Any null field throws NullPointerException here.
        int diff = this.load_date.compareTo(that.load_date);
        if (diff != 0) return diff;

        diff = this.route_code.compareTo(that.route_code);
        if (diff != 0) return diff;

        return this.sort_order.compareTo(that.sort_order);
    }
}
