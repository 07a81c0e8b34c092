/*
 * Plain data holder with a single public string field named returns.
 */
package com.lantetor.sprintdrive.models;

public class DsaApiResponseErrorMessage {

    public String returns;
}
