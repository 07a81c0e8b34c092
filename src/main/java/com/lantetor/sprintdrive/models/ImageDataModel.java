/*
 * Pairs one image URL with its description text.
 */
package com.lantetor.sprintdrive.models;

public class ImageDataModel
{
	public String url;
	public String description;		
}
