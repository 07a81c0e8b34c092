/*
 * Invalid-directions response, with exactly the shape of CreateTrackingLogResponse.
 */
package com.lantetor.sprintdrive.api;

public class InvalidDirectionsResponse extends CreateTrackingLogResponse {
}
