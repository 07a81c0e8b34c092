/*
 * Offer details reply: a record total, held as a string rather than a number, and the list of
 * entries.
 */
package com.lantetor.sprintdrive.api;

import java.util.List;

public class GetOfferLoadListDetailsResponse extends SprintDriveAPIBaseResponse {
    public String total_records;
    public List<GetOfferLoadListDetailsItem> details;
}
