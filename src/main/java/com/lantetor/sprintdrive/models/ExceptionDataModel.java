/*
 * Holds one exception record: its id, date, name and details.
 */
package com.lantetor.sprintdrive.models;

public class ExceptionDataModel {
    public Long exception_id;
    public String exception_date;
    public String exception_name;
    public String exception_details;
}
