/*
 * Describes one package attachment by id, type, absolute file path and a flags string.
 */
package com.lantetor.sprintdrive.models;

public class PackageAttachmentModel
{	
	public Long attachment_id;
	public String attachment_type;
	public String absolute_path;
	public String flags;
}
