/*
 * A latitude and longitude pair; both are boxed Doubles, so either can be null.
 */
package com.lantetor.sprintdrive.api.google;

public class CoordinateData {
    public Double lat;
    public Double lng;
}
