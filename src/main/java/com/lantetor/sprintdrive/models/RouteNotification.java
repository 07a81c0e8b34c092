package com.lantetor.sprintdrive.models;

//Class to receive data regarding the notifications on the route.

public class RouteNotification {

	public Long operations_notification_id;
	public String subject;
	public String message;
	public String date_time_created;
	/**
	 * Boxed Integer, so it stays null if not supplied.
	 */
	public Integer priority_level;
	

}
