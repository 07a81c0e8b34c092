/*
 * Antech routes reply, holding the route entries in a field named load_lists.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.AntechRouteData;

import java.util.List;

public class GetAntechRoutesResponse extends SprintDriveAPIBaseResponse {
    public List<AntechRouteData> load_lists;
}
