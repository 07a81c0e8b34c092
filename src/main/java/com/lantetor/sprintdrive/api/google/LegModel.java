/*
 * One route leg: the inherited distance, duration and endpoints, plus its addresses and its
 * ordered steps.
 */
package com.lantetor.sprintdrive.api.google;

import java.util.List;

public class LegModel extends BaseDirectionDataModel {
    public String end_address;
    public String start_address;
    public List<StepModel> steps;
}
