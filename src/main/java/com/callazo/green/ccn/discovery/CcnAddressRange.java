/*
 * Holds an inclusive bus and element range that a discovery scan searches, and expands it into CCN
 * addresses in bus-major order.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.comm.ccn.CcnAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Object representing possible address range searched by discovery.
 */
public class CcnAddressRange
{
	private final int startBus, endBus;
	private final int startElement, endElement;

	public CcnAddressRange(int startBus, int endBus, int startElement, int endElement)
	{
		this.startBus = startBus;
		this.endBus = endBus;
		this.startElement = startElement;
		this.endElement = endElement;
	}

	public List<CcnAddress> getAddresses() {
	    List<CcnAddress> addresses = new ArrayList<>();
	    // Both bounds are inclusive, and an end below its start yields an empty list; for example,
	    // buses 0..1 and elements 0..2 give six pairs before the skip.
	    for (int i = startBus; i < endBus + 1; i++) {
	        for (int j = startElement; j < endElement + 1; j++) {
	            // address 0,0 is skipped
	            if ((i != 0) || (j != 0)) {
	                addresses.add(new CcnAddress(i, j));
                }
            }
        }
        return addresses;
    }

	/**
	 * Counts the full rectangle without excluding 0,0, so buses 0..1 and elements 0..2 give 6 here
	 * but 5 addresses.
	 */
	public int getAddressCount() {
	    return (getEndBus() - getStartBus() + 1) * (getEndElement() - getStartElement() + 1);
    }

	public int getStartBus()
	{
		return startBus;
	}

	public int getEndBus()
	{
		return endBus;
	}

	public int getStartElement()
	{
		return startElement;
	}

	public int getEndElement()
	{
		return endElement;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof CcnAddressRange)) return false;

		CcnAddressRange rhs = (CcnAddressRange) o;
		return startBus == rhs.startBus && endBus == rhs.endBus && startElement == rhs.startElement && endElement == rhs.endElement;
	}

	@Override
	public int hashCode()
	{
		// Integer hash codes equal their values, so this sums the four bounds; equal ranges always
		// hash equally.
		return Integer.valueOf(startBus).hashCode() + Integer.valueOf(endBus).hashCode() +
				Integer.valueOf(startElement).hashCode() + Integer.valueOf(endElement).hashCode();
	}
}
