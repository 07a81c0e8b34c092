/*
 * Plain Gson model for one saved pickup file; note defaults to empty.
 */
package com.lantetor.sprintdrive.models;

public class DsaAntechPickupItemAttachment {

    public String item_index;
    public String type;
    public String path;
    public String note = "";
}
