/*
 * Holds one nullable layout id for the hold-steady view, with no logic.
 */
package com.norvirel.mobilesdk.detect;

public class HoldSteadyDescriptor
{
	private Integer idLayout;

	public HoldSteadyDescriptor(){}

	public Integer getIdLayout(){return this.idLayout;}

	public void setIdLayout(Integer idLayout){this.idLayout = idLayout;}
}
