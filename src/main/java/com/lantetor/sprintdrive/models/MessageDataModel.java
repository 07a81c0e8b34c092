/*
 * One message with id, priority, content text and a numeric timestamp.
 */
package com.lantetor.sprintdrive.models;

public class MessageDataModel
{
	public Long message_id;
	public Long priority;
	public String content;
	public Long	timestamp;			
}
