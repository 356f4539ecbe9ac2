package com.callazo.green.web.reports.enhancedreporting.util;

import java.util.ArrayList;

/**
 * Provides a structure for the column width calculator
 */
public abstract class AbstractColumnCalculator
{
	/**
	 * Defines proportional width type value
	 */
	protected final static String PROPORTIONAL = "P";

	/**
	 * Defines absolute width type value
	 */
	protected final static String ABSOLUTE = "A";

	/**
	 * Defines percent width type value
	 */
	protected final static String PERCENT = "C";

	/**
	 * Defines fixed inches width type value
	 */
	protected final static String FIXED_IN = "FI";

	/**
	 * Defines fixed cm width type value
	 */
	protected final static String FIXED_CM = "FC";

	/**
	 * Defines proportional width type identifier
	 */
	protected final static String PROPORTIONAL_ID = "*";

	/**
	 * Defines absolute width type identifier
	 */
	protected final static String ABSOLUTE_ID = "px";

	/**
	 * Defines percent width type identifier
	 */
	protected final static String PERCENT_ID = "%";

	/**
	 * Defines fixed inches width type identifier
	 */
	protected final static String FIXED_IN_ID = "in";

	/**
	 * Defines fixed cm width type identifier
	 */
	protected final static String FIXED_CM_ID = "cm";
	/**
	 * Storage for column width metrics
	 */
	protected ArrayList<ColumnWidthMetric> columnWidths = null;


	/**
	 * Return the current number of columns in calculator
	 *
	 * @return number of columns currently held by calculator
	 */
	public final int getNumberOfColumns() { return columnWidths.size(); }

	/**
	 * Add column width metric information to this columnwidth calculator
	 *
	 * @param columnWidthSpecifier expected format: "*" proportional, "px" absolute, "%" percentage of page, "in" fixed value in inches, "cm" fixed value in centimeters
	 */
	public final void add(ColumnWidthMetric columnWidthSpecifier) { columnWidths.add(columnWidthSpecifier); }

	/**
	 * Reset the current list of column width specifiers
	 */
	public final void clear() { columnWidths.clear(); }

	/**
	 * Parses column width metrics from internally held <code>ColumnWidthMetric</code> list into simple string lists
	 *
	 * @param columnWidths      source
	 * @param columnWidthValues destination for integer portion of value
	 * @param columnWidthTypes  destination for metric type portion of value
	 */
	protected void parseColumnWidths(ArrayList<ColumnWidthMetric> columnWidths, final ArrayList columnWidthValues, final ArrayList<String> columnWidthTypes)
	{
		// Each entry adds exactly one value and one type, so index i in both output lists always
		// refers to the same column.
		for (int i = 0; i < columnWidths.size(); i++)
		{
			final String width = columnWidths.get(i).getSimpleWidthSpecifier();
			Object size = null;
			String type = null;
			// The proportional check runs first and is case-sensitive; only the "px" suffix is
			// matched ignoring case.
			if (width.endsWith(PROPORTIONAL_ID))
			{
				// Proportional, absolute and percent sizes must be whole numbers; "1.5*" throws
				// NumberFormatException.
				size = new Integer(width.substring(0, width.length() - PROPORTIONAL_ID.length()));
				type = PROPORTIONAL;
			}
			else if (width.toLowerCase().endsWith(ABSOLUTE_ID))
			{
				size = new Integer(width.substring(0, width.length() - ABSOLUTE_ID.length()));
				type = ABSOLUTE;
			}
			else if (width.endsWith(PERCENT_ID))
			{
				size = new Integer(width.substring(0, width.length() - PERCENT_ID.length()));
				type = PERCENT;
			}
			else if (width.endsWith(FIXED_IN_ID))
			{
				// Inch and centimetre sizes are parsed as Float, so "2.5in" or "3cm" are accepted.
				size = new Float(width.substring(0, width.length() - FIXED_IN_ID.length()));
				type = FIXED_IN;
			}
			else if (width.endsWith(FIXED_CM_ID))
			{
				size = new Float(width.substring(0, width.length() - FIXED_CM_ID.length()));
				type = FIXED_CM;
			}
			// An unmatched suffix still adds a null size and null type, keeping both lists
			// aligned.
			columnWidthValues.add(size);
			columnWidthTypes.add(type);
		}
	}


	/**
	 * Calculates and returns the actual column header widths using the values currently stored in this calculator. Impl will vary based on target use.
	 *
	 * @return float[] containing final column header widths
	 */
	public abstract float[] getHeaderWidths();

	protected int getProportionSum(final ArrayList columnWidthValues, final ArrayList columnWidthTypes) { return getIntSum(columnWidthValues, columnWidthTypes, PROPORTIONAL); }

	protected int getAbsoulteSum(final ArrayList columnWidthValues, final ArrayList columnWidthTypes) { return getIntSum(columnWidthValues, columnWidthTypes, ABSOLUTE); }

	protected int getPercentSum(final ArrayList columnWidthValues, final ArrayList columnWidthTypes) { return getIntSum(columnWidthValues, columnWidthTypes, PERCENT); }

	/**
	 * Combines inch and centimetre columns into one total in inches, e.g. 1in plus 2.54cm gives
	 * 2.0.
	 */
	protected float getFixedSum(final ArrayList columnWidthValues, final ArrayList columnWidthTypes)
	{
		final float fixedInchesSum = getFloatSum(columnWidthValues, columnWidthTypes, FIXED_IN);
		final float fixedCmSum = getFloatSum(columnWidthValues, columnWidthTypes, FIXED_CM);
		return fixedInchesSum + fixedCmSum;
	}

	/**
	 * Loops over the held columnWidths count, so the value and type lists must be at least that
	 * long.
	 */
	private int getIntSum(final ArrayList columnWidthValues, final ArrayList columnWidthTypes, final String type)
	{
		int sum = 0;
		for (int i = 0; i < columnWidths.size(); i++)
		{
			// The casts assume the type matches the boxed class written by parseColumnWidths:
			// Integer for P, A and C.
			if (type.equalsIgnoreCase((String) columnWidthTypes.get(i))) sum += ((Integer) columnWidthValues.get(i)).intValue();
		}
		return sum;
	}

	/**
	 * Returns the sum in inches; centimetre values are divided by 2.54, so 5.08cm adds 2.0.
	 */
	private float getFloatSum(final ArrayList columnWidthValues, final ArrayList columnWidthTypes, final String type)
	{
		float sum = 0;
		for (int i = 0; i < columnWidths.size(); i++)
		{
			if (type.equalsIgnoreCase((String) columnWidthTypes.get(i)))
			{
				// centimeters are converted to inches
				if (type.equalsIgnoreCase(FIXED_CM)) sum += (((Float) columnWidthValues.get(i)) / 2.54f);
				else sum += ((Float) columnWidthValues.get(i));
			}
		}
		return sum;
	}
}
