/*
 * One step of a leg: instructions, maneuver, polyline and travel mode.
 */
package com.lantetor.sprintdrive.api.google;

import com.google.gson.annotations.Expose;

public class StepModel extends BaseDirectionDataModel {
    public String html_instructions;
    public String maneuver;
    public PolylineModel polyline;
    public String travel_mode;


    @Expose(serialize = false, deserialize = false)
    public Long leg_id;

    @Expose(serialize = false, deserialize = false)
    public Long step_index;
}
