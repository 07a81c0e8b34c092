/*
 * A rectangle given by its northeast and southwest corner coordinates.
 */
package com.lantetor.sprintdrive.api.google;

public class BoundsModel {
    public CoordinateData northeast;
    public CoordinateData southwest;
}
