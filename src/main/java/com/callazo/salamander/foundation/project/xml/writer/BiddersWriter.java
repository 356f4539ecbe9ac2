/*
 * Writes each bidder of a Bidders collection as a "bidder" child of a caller-supplied element,
 * with supplier, manufacturer and product as attributes. The caller creates and names the parent
 * element, and execute only appends children, so running it twice on one element writes every
 * bidder twice.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Bidder;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class BiddersWriter implements Command, PDDConstants
{
	private Element biddersElement;
	private Bidders biddersInstance;

	public BiddersWriter(Element biddersElement, Bidders biddersInstance)
	{
		super();
		this.biddersElement = biddersElement;
		this.biddersInstance = biddersInstance;
	}

	public String getTitle()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public void execute() throws Exception
	{
		List bidderList = biddersInstance.getBidders();
		for (Iterator iterator = bidderList.iterator(); iterator.hasNext();)
		{
			Bidder bidder = (Bidder)iterator.next();
			Element bidderElement = biddersElement.addElement("bidder");

			bidderElement.addAttribute("supplier", bidder.getSupplier());
			bidderElement.addAttribute("manufacturer", bidder.getManufacturer());
			bidderElement.addAttribute("product", bidder.getProduct());
		}
	}

	/**
	 * Returns null, as getTitle and getName do; this writer supplies no title, name or error text.
	 */
	public String getErrorMessage()
	{
		return null;
	}
}
