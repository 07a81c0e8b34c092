/*
 * Distance, duration and endpoint coordinates shared by the route leg and step models.
 */
package com.lantetor.sprintdrive.api.google;

public class BaseDirectionDataModel {
    public BaseDirectionFieldModel distance;
    public BaseDirectionFieldModel duration;
    public CoordinateData start_location;
    public CoordinateData end_location;
}
