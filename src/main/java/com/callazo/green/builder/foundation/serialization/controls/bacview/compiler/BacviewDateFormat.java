/*
 * Defines the date layouts a date control can use, each held as an ordered sequence of date-part
 * enum values and literal strings. A static map, filled once when the class loads, links each
 * pattern text such as "MON DD, YYYY" to its sequence. The String constructor looks patterns up in
 * that map, and toString rebuilds the pattern text from a sequence, which equals also uses for
 * comparison.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import java.util.HashMap;

/**
 *  Coordinates the types of assigned date formats.
 */

public class BacviewDateFormat
{
	public static final String DD = "DD";
	public static final String DAY = "DAY";
	public static final String MM = "MM";
	public static final String MON = "MON";
	public static final String YY = "YY";
	public static final String YYYY = "YYYY";

	public static final String MM_DD_YYYY = "MM/DD/YYYY";
	public static final String DD_MM_YYYY = "DD/MM/YYYY";
	public static final String MON_DD_YYYY = "MON DD, YYYY";
	public static final String DAY_MON_DD_YYYY = "DAY, MON DD, YYYY";
	public static final String MM_DD = "MM/DD";
	public static final String DD_MM = "DD/MM";
	public static final String MM_YYYY = "MM/YYYY";

	/**
	 * Date parts that the date control compiler turns one-to-one into parse objects; toString maps
	 * each back to its token.
	 */
	public enum DATE_FORMAT
	{
		DATE,
		DAY_OF_WEEK,
		MONTH,
		MONTH_ABBREVIATION,
		YEAR2,
		YEAR4,
	}

	/**
	 * Keys are the pattern constants above, and each value's toString reproduces its key. For
	 * example, {DAY_OF_WEEK, ", ", MONTH_ABBREVIATION, " ", DATE, ", ", YEAR4} gives "DAY, MON DD,
	 * YYYY".
	 */
	private static HashMap<String, BacviewDateFormat> FORMAT_MAP = new HashMap<String, BacviewDateFormat>();

	static
	{
		FORMAT_MAP.put( DD, new BacviewDateFormat( new Object[]{DATE_FORMAT.DATE} ) );
		FORMAT_MAP.put( DAY, new BacviewDateFormat( new Object[]{DATE_FORMAT.DAY_OF_WEEK} ) );
		FORMAT_MAP.put( MM, new BacviewDateFormat( new Object[]{DATE_FORMAT.MONTH} ) );
		FORMAT_MAP.put( MON, new BacviewDateFormat( new Object[]{DATE_FORMAT.MONTH_ABBREVIATION} ) );
		FORMAT_MAP.put( YY, new BacviewDateFormat( new Object[]{DATE_FORMAT.YEAR2} ) );
		FORMAT_MAP.put( YYYY, new BacviewDateFormat( new Object[]{DATE_FORMAT.YEAR4} ) );

		FORMAT_MAP.put( MM_DD_YYYY, new BacviewDateFormat( new Object[]{DATE_FORMAT.MONTH, "/", DATE_FORMAT.DATE, "/", DATE_FORMAT.YEAR4} ) );
		FORMAT_MAP.put( DD_MM_YYYY, new BacviewDateFormat( new Object[]{DATE_FORMAT.DATE, "/", DATE_FORMAT.MONTH, "/", DATE_FORMAT.YEAR4} ) );
		FORMAT_MAP.put( MON_DD_YYYY, new BacviewDateFormat( new Object[]{DATE_FORMAT.MONTH_ABBREVIATION, " ", DATE_FORMAT.DATE, ", ", DATE_FORMAT.YEAR4} ) );
		FORMAT_MAP.put( DAY_MON_DD_YYYY, new BacviewDateFormat( new Object[]{DATE_FORMAT.DAY_OF_WEEK, ", ", DATE_FORMAT.MONTH_ABBREVIATION, " ", DATE_FORMAT.DATE, ", ", DATE_FORMAT.YEAR4} ) );
		FORMAT_MAP.put( MM_DD, new BacviewDateFormat( new Object[]{DATE_FORMAT.MONTH, "/", DATE_FORMAT.DATE} ) );
		FORMAT_MAP.put( DD_MM, new BacviewDateFormat( new Object[]{DATE_FORMAT.DATE, "/", DATE_FORMAT.MONTH} ) );
		FORMAT_MAP.put( MM_YYYY, new BacviewDateFormat( new Object[]{DATE_FORMAT.MONTH, "/", DATE_FORMAT.YEAR4} ) );
	}

	/**
	 * @return a hash map containing the available Date formats.
	 */
	public static HashMap<String, BacviewDateFormat> getFormatMap()
	{
		// Returns the shared map itself, not a copy, so changes made through it affect every later
		// lookup.
		return FORMAT_MAP;
	}

	/**
	 * @return returns the list of available formats.
	 */
	public static BacviewDateFormat[] getAvailableFormats()
	{
		// Order follows HashMap iteration, not the order of the put calls above.
		BacviewDateFormat[] formats = new BacviewDateFormat[FORMAT_MAP.size()];
		formats = FORMAT_MAP.values().toArray( formats );
		return formats;
	}

	/**
	 * @return getter for a bacview date format.
	 */
	public Object[] getDateFormat()
	{
		// Returns the internal array itself, not a copy.
		return format;
	}

	private Object[] format;

	/**
	 * @param format date format elements: DATE_FORMAT values and string literals.
	 */
	public BacviewDateFormat( Object[] format )
	{
		this.format = format;
	}

	/**
	 * @param format string date format to assign to this object.
	 *               IT DOES NOT GUARANTEE THE OUTPUT OF AN ACTUAL BACVIEW DATE FORMAT!!!
	 */
	public BacviewDateFormat( String format )
	{
		// Null or empty text yields the single literal "NONE". Any other text must be a map key,
		// because an unknown key makes get return null and the call on it throws
		// NullPointerException. A key that is found shares the mapped instance's array.
		if (format == null || format.length() < 1)
			this.format = new Object[]{"NONE"};
		else
			this.format = FORMAT_MAP.get( format ).getDateFormat();
	}

	@Override
	public String toString()
	{
		// Each part is appended as its token and each literal as it stands, so {DATE, "/", MONTH}
		// becomes "DD/MM".
		String formatString = "";
		for (Object formatObject : format)
		{
			if (formatObject instanceof DATE_FORMAT)
			{
				switch ((DATE_FORMAT) formatObject)
				{
					case DATE:
						formatString += DD;
						break;
					case DAY_OF_WEEK:
						formatString += DAY;
						break;
					case MONTH:
						formatString += MM;
						break;
					case MONTH_ABBREVIATION:
						formatString += MON;
						break;
					case YEAR2:
						formatString += YY;
						break;
					case YEAR4:
						formatString += YYYY;
						break;
				}
			}
			else if (formatObject instanceof String)
			{
				formatString += (String) formatObject;
			}
		}
		return formatString;
	}

	@Override
	public boolean equals( Object compareObject )
	{
		// Two formats are equal when their rebuilt pattern text matches, so an instance from the
		// map and one from the String constructor with the same key compare equal.
		if (compareObject != null && compareObject instanceof BacviewDateFormat)
		{
			if (compareObject.toString().equals( toString() ))
			{
				return true;
			}
		}
		return false;
	}
}
