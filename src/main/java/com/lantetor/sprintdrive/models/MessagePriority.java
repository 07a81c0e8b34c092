/*
 * Integer constants for three message priority levels, rising from 1 to 3 with urgency.
 */
package com.lantetor.sprintdrive.models;

public final class MessagePriority
{
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int URGENT = 3;
}
