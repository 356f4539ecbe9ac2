/*
 * Holds the counts of microblocks, figures, labels and wires in a selection, fixed at construction
 * and read back through getters. equals, hashCode and toString use reflection over the four
 * fields, so two instances with the same counts are equal and hash alike.
 */
package com.callazo.addonsupport.logicbuilder.impl.selection;

import com.callazo.addonsupport.logicbuilder.selection.SelectionInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class SelectionInfoImpl implements SelectionInfo
{
	private int numberOfMicroblocks;
	private int numberOfFigures;
	private int numberOfLabels;
	private int numberOfWires;


	/**
	 * Counts are stored as given, with no range check.
	 */
	public SelectionInfoImpl(int numberOfMicroblocks, int numberOfFigures, int numberOfLabels, int numberOfWires)
	{
		this.numberOfMicroblocks = numberOfMicroblocks;
		this.numberOfFigures = numberOfFigures;
		this.numberOfLabels = numberOfLabels;
		this.numberOfWires = numberOfWires;
	}


	@Override
	public int getNumberOfMicroblocks()
	{
		return numberOfMicroblocks;
	}


	@Override
	public int getNumberOfFigures()
	{
		return numberOfFigures;
	}


	@Override
	public int getNumberOfLabels()
	{
		return numberOfLabels;
	}


	@Override
	public int getNumberOfWires()
	{
		return numberOfWires;
	}


	@Override
	public boolean isEmpty()
	{
		// True only when all four counts are zero; for counts (0, 0, 1, 0) this returns false
		// because one label is selected.
		return numberOfMicroblocks == 0 && numberOfFigures == 0 && numberOfLabels == 0 && numberOfWires == 0;
	}


	@Override
	public boolean equals(Object that)
	{
		return EqualsBuilder.reflectionEquals(this, that);
	}


	@Override
	public int hashCode()
	{
		return HashCodeBuilder.reflectionHashCode(this);
	}


	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
