package com.lantetor.sprintdrive.models;

/**
 * One API log entry, as the request interceptor fills it. Every field stays null until assigned.
 */
public class ApiLogData {

    public String type;
    public String action;
    public String message;
    public Integer build_number;
    public String username;
}
