package com.callazo.green.web.reports.enhancedreporting.util;

/**
 * Holds the simple string version (for display and parsing use) of this column width specification
 */
public class ColumnWidthMetric
{
	String colWidth;
	String colUnit;
	float neededWidth;

	public ColumnWidthMetric(String colWidth, String colUnit)
	{
		this(colWidth, colUnit, 0.0f);
	}

	public ColumnWidthMetric(String colWidth, String colUnit, float neededWidth)
	{
		this.colWidth = colWidth;
		this.colUnit = colUnit;
		this.neededWidth = neededWidth;
	}


	public String getSimpleWidthSpecifier()
	{
		// Joins width and unit into one specifier, e.g. "2" and "in" give "2in", the form
		// parseColumnWidths reads.
		return colWidth + colUnit;
	}

	/**
	 * Minimum width in inches needed to show the header text; 0 when it was not computed.
	 */
	public float getNeededWidth()
	{
		return neededWidth;
	}

	public String getColWidth()
	{
		return colWidth;
	}

	public String getColUnit()
	{
		return colUnit;
	}
}
