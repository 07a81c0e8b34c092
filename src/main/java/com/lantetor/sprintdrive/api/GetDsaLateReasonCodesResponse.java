/*
 * Late reason codes reply: the reasons as a list of strings.
 */
package com.lantetor.sprintdrive.api;

import java.util.List;

public class GetDsaLateReasonCodesResponse extends SprintDriveAPIBaseResponse {
    public List<String> reasons;
}
