/*
 * Innermost level of the result chain: boxed latitude and longitude, which stay null when unset.
 */
package com.lantetor.sprintdrive.models;

public class GMapReverseGeoResultGeometryLocationData
{
	public Double lat;
	public Double lng;	
}
