/*
 * Returns reply that does not extend the base response: a result string and an error message
 * model.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.DsaApiResponseErrorMessage;

public class ProcessReturnsResponse {

    public String result;

    public DsaApiResponseErrorMessage error_message;

}
