/*
 * Wraps one geocoding result, exposing only its geometry, the outer level of a three-class chain
 * ending in coordinates.
 */
package com.lantetor.sprintdrive.models;

public class GMapReverseGeoResultData
{
	public GMapReverseGeoResultGeometryData geometry;
}
