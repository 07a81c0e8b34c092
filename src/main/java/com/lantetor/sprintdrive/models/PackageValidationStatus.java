/*
 * Integer codes compared with validation_status in the package address models.
 */
package com.lantetor.sprintdrive.models;

public class PackageValidationStatus
{
	public static final int APPROXIMATE = 0;
	public static final int ACCURATE = 1;
}
