/*
 * String constants for the two package action types, equal to the values of PackageModelAction.
 */
package com.lantetor.sprintdrive.models;

public class PackageDataActionTypes
{
	public static final String PICKUP = "pickup";
	public static final String DELIVERY = "delivery";
}
