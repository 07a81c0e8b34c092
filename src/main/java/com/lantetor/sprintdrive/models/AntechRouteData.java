package com.lantetor.sprintdrive.models;

import android.support.annotation.NonNull;

/**
 * Orders by load_date and route_code, compared as strings, then by sort_order compared as a
 * number, so sort_order "9" sorts before "10".
 */
public class AntechRouteData implements Comparable<AntechRouteData> {

    public String vehicle_load_list_id;
    public String route_code;
    public String load_date;
    public String operating_location_id;
    public String sort_order;

    @Override
    public int compareTo(@NonNull AntechRouteData that) {
        // A null load_date or route_code throws NullPointerException here, and a null or
        // non-numeric sort_order NumberFormatException.
        int diff = this.load_date.compareTo(that.load_date);
        if (diff != 0) return diff;

        diff = this.route_code.compareTo(that.route_code);
        if (diff != 0) return diff;

        return Long.compare(Long.parseLong(this.sort_order), Long.parseLong(that.sort_order));
    }
}
