/*
 * Pairs a result string with the list of offered load items.
 */
package com.lantetor.sprintdrive.models;

import java.util.List;

public class OfferLoadModel
{
	public String result;
	public List<OfferLoadDetailsItem> details;		
}
