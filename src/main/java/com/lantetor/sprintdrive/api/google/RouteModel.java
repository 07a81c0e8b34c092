/*
 * One route: its bounding box, its legs and an overview polyline.
 */
package com.lantetor.sprintdrive.api.google;

import java.util.List;

public class RouteModel {
    public BoundsModel bounds;
    public List<LegModel> legs;
    public PolylineModel overview_polyline;
}
