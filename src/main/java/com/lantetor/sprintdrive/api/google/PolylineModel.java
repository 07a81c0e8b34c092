/*
 * Holds an encoded polyline string in points.
 */
package com.lantetor.sprintdrive.api.google;

public class PolylineModel {
    public String points;
}
