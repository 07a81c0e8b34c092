/*
 * Antech item types reply, holding a list of AntechPackageType entries.
 */
package com.lantetor.sprintdrive.api;

import java.util.List;

public class GetAntechPackageTypesResponse extends SprintDriveAPIBaseResponse {
    public List<AntechPackageType> item_types;
}
