/*
 * Keeps a list of Bidder entries that can be replaced all at once or grown one entry at a time.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.List;
import java.util.Vector;

public class Bidders implements PDDConstants
{
	private List<Bidder> bidderList = new Vector<Bidder>();
	
	public Bidders()
	{
	}
		
	/**
	 * Copies the given entries into the existing list instead of keeping the caller's list.
	 */
	public void setBidders(List<Bidder> bidders)
	{
		this.bidderList.clear();
		this.bidderList.addAll(bidders);
	}
	
	public List<Bidder> getBidders()
	{
		return bidderList;
	}
	
	/**
	 * Adds nothing and returns false if any argument is null; otherwise it appends the entry and
	 * returns true, with contractor stored as the supplier.
	 */
	public boolean addBidder(String contractor, String manufacturer, String product)
	{
		boolean value = false;
		if (contractor != null && manufacturer != null && product != null)
		{	
			Bidder bidder = new Bidder(contractor, manufacturer, product);
			bidderList.add(bidder);
			value = true;
		}
		return value;
	}
}
