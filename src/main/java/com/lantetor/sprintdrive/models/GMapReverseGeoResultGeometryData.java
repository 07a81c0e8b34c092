/*
 * Middle level of that result chain: a geometry holding only a location.
 */
package com.lantetor.sprintdrive.models;

public class GMapReverseGeoResultGeometryData
{
	public GMapReverseGeoResultGeometryLocationData location;	
}
