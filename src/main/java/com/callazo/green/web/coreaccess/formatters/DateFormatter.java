/*
 * Converts dates between a locale-ordered display string and the core form "dow day month year"
 * that CJDateContent parses. The locale sets the position of day, month and year and the text that
 * follows each. Day-of-week names come from a ListFormatter whose first entry is the wildcard.
 * Parsing and formatting both go through the shared dateContent field. Each call overwrites that
 * field, or sets it to null, and later calls read whatever is left there.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class DateFormatter implements ValueFormatter
{

	/**
	 * Only getElements hides the wildcard entry. The inherited lookups read the full map directly,
	 * so "*" still converts in both directions.
	 */
	public static class DOWListFormatter extends ListFormatter
	{
		private boolean useWildcardDOW = true;

		public DOWListFormatter(LinkedHashMap keyValuePairs){
			super(keyValuePairs);
		}

		public void setIsWildcardDOWUsed(boolean value){
			this.useWildcardDOW = value;
		}

		public LinkedHashMap getElements()
		{
			// The wildcard is dropped by position, so the first inserted entry must be the
			// wildcard. setFormatFromLocale inserts it first.
			if(useWildcardDOW)
				return super.getElements();

			int size = super.getElements().size();

			// skip the first (wildcard) entry
			LinkedHashMap<String,Object> l = new LinkedHashMap<String,Object>(size);
			Iterator iter = super.getElements().keySet().iterator();
			boolean isFirst = true;
			while(iter.hasNext()){
				if(isFirst){
					isFirst = false;
					iter.next();
				}
				else{
					String key = (String)iter.next();
					l.put(key, super.getElements().get(key));
				}
			}
			return l;
		}

	}

	/**
	 * Built per locale in setFormatFromLocale. Its wildcard visibility follows setWildcards.
	 */
	private DOWListFormatter dowFormatter = null;

	private static String WILDCARD = "*";

	private static String CORE_SEPARATOR = " ";

	private String separator = "/";

	/**
	 * Holds the most recently parsed date. Null stands for a null or unparsable value.
	 */
	private CJDateContent dateContent = null;

	String displayIfNull = null;

	private boolean hasDayOfWeek = false;
	/**
	 * Master switch, checked together with each per-field flag. setWildcards does not change it.
	 */
	private boolean allowWildcards = true;
	private boolean allowWildcardDay = true;
	private boolean allowWildcardMonth = true;
	private boolean allowWildcardYear = true;
	private boolean allowWildcardDOW = true;

	/**
	 * Each field holds a slot 0 to 2 in the display order. addDateComponent writes whichever field
	 * holds the requested slot.
	 */
	private int datePosition;
	private int monthPosition;
	private int yearPosition;

	private String afterDateString;
	private String afterMonthString;
	private String afterYearString;

	DateFormatter(){
		this(LanguageManager.getSystemLocale());
	}

	public DateFormatter(Locale locale){
		dateContent = new CJDateContent();
		setFormatFromLocale(locale, 0, 0);
	}

	public DateFormatter(Locale locale, int dateFormat, int timeFormat){
		dateContent = new CJDateContent();
		setFormatFromLocale(locale, dateFormat, timeFormat);
	}

	private void setFormatFromLocale(Locale locale, int dateFormat, int timeFormat){
		LinkedHashMap<String,String> dowList = new LinkedHashMap<String,String>(8);
		LocaleSpecificInfo lsi = new LocaleSpecificInfo(locale, dateFormat, timeFormat);
		PropertyResource pr = new PropertyResource(locale, "StaticText");
		// Key daysOfWeek[0] maps to "*" and is inserted first, which DOWListFormatter relies on
		// when it hides the wildcard.
		dowList.put(CJDateContent.daysOfWeek[0], WILDCARD);
		dowList.put(CJDateContent.daysOfWeek[1], pr.lookup("Mon"));
		dowList.put(CJDateContent.daysOfWeek[2], pr.lookup("Tue"));
		dowList.put(CJDateContent.daysOfWeek[3], pr.lookup("Wed"));
		dowList.put(CJDateContent.daysOfWeek[4], pr.lookup("Thu"));
		dowList.put(CJDateContent.daysOfWeek[5], pr.lookup("Fri"));
		dowList.put(CJDateContent.daysOfWeek[6], pr.lookup("Sat"));
		dowList.put(CJDateContent.daysOfWeek[7], pr.lookup("Sun"));
		dowFormatter = new DOWListFormatter(dowList);

		datePosition = lsi.getDatePos();
		monthPosition = lsi.getMonthPos();
		yearPosition = lsi.getYearPos();

		afterDateString = lsi.getAfterDay();
		afterMonthString = lsi.getAfterMonth();
		afterYearString = lsi.getAfterYear();
	}

	public String fromDisplayString(String display) throws CJDataValueException
	{
		if(display == null)
			return display;
		try
		{
			// The input is rewritten into core order before parsing, so CJDateContent never sees
			// the display order.
			display = dateToDateContentFormat(display);
			dateContent.parse(display);
		}
		catch(CJDataValueException dvex)
		{
			// A malformed date returns null, instead of throwing, only if the null text appears
			// somewhere in the input.
			if(getDisplayIfValueNull() == null || display.indexOf(getDisplayIfValueNull()) < 0)
				throw dvex;
			return null;
		}

		// Text can parse yet still be an impossible date, which throws here.
		if(dateContent.isValid())
			return display;

		throw new CJDataValueException("Invalid date \"" + display + "\"");
	}

	public String getDateFromString(String value)
	{
		if(value == null && getDisplayIfValueNull() == null)
			return null;
		try
		{
			// An earlier null or failed value leaves dateContent null, so a new one is created
			// before parsing.
			if(dateContent == null)
				dateContent = new CJDateContent();
			// Setting dateContent to null makes every component print the null text.
			if(value == null)
				dateContent = null;
			else
				dateContent.parse(value);
		}
		catch(CJDataValueException e)
		{
			dateContent = null;
		}
		// The result follows the locale order, e.g. month slot 0, day slot 1, year slot 2 with "/"
		// after day and month gives "3/15/2024" for March 15, 2024.
		return getDateFromString();
	}

	private String getDateFromString()
	{
		StringBuffer result = new StringBuffer();
		addDateComponent(0, result);
		addDateComponent(1, result);
		addDateComponent(2, result);
		return result.toString();
	}

	public String getDOWFromString(String value)
	{
		if(value == null && getDisplayIfValueNull() == null)
			return null;

		try
		{
			if(dateContent == null)
				dateContent = new CJDateContent();
			if(value == null)
				dateContent = null;
			else
				dateContent.parse(value);
		}
		catch(CJDataValueException e)
		{
			dateContent = null;
		}
		return getDOWFromString();
	}

	private String getDOWFromString()
	{
		if(dateContent == null)
		{
			if(getDisplayIfValueNull() == null)
				return null;
			return " " + getDisplayIfValueNull();
		}
		StringBuffer result = new StringBuffer();
		result.append(" ");
		// This appends the core day-of-week key, not the localized name. getDOWAsString is the
		// method that maps through dowFormatter.
		result.append(CJDateContent.daysOfWeek[dateContent.dayOfWeek]);
		return result.toString();
	}

	public String toDisplayString(String value)
	{
		if(value == null && getDisplayIfValueNull() == null)
			return null;

		try
		{
			if(dateContent == null)
				dateContent = new CJDateContent();
			if(value == null)
				dateContent = null;
			else
				dateContent.parse(value);
		}
		catch(CJDataValueException e)
		{
			dateContent = null;
		}
		// The day of week is appended after a space only when hasDayOfWeek is set.
		return getDateFromString() + (getHasDayOfWeek() ? getDOWFromString() : "");
	}

	public String toDisplayString(CJDateContent date)
	{
		// The field is swapped for the caller's date and restored in finally, so an exception
		// during formatting still leaves the previous state in place.
		CJDateContent saved = this.dateContent;
		this.dateContent = date;
		try
		{
			return getDateFromString() + (getHasDayOfWeek() ? getDOWFromString() : "");
		}
		finally
		{
			this.dateContent = saved;
		}
	}


	private String dateToDateContentFormat(String date)
		throws CJDataValueException
	{
		// StringTokenizer treats each character of separator as a delimiter and skips empty
		// tokens, so "3//2024" yields two tokens and is rejected.
		StringTokenizer st = new StringTokenizer(date, separator);
		if(this.getHasDayOfWeek()){
			if(st.countTokens() != 4)
				throw new CJDataValueException("Invalid_date_content");
		}
		else if(st.countTokens() != 3)
			throw new CJDataValueException("Invalid_date_content");

		// Tokens are read as month, day, year and then day of week, whatever order the locale uses
		// for display.
		String month = st.nextToken();
		String day = st.nextToken();
		String year = st.nextToken();
		String dow = null;
		if(st.hasMoreTokens())
			dow = st.nextToken();
		try
		{
			if(!month.equals(WILDCARD)){

				int monthAsInt = Integer.parseInt(month);
				// Only the month is range-checked here. Its number becomes the name at months[n].
				// For day and year this method checks only that they parse as integers and leaves
				// the range to CJDateContent.
				if(monthAsInt < 1 || monthAsInt > 12)
				{
					throw new CJDataValueException("Invalid_month");
				}
				else
					month = CJDateContent.months[monthAsInt];
			}
			else if(!allowWildcards || !allowWildcardMonth){
				throw new CJDataValueException("Wildcard_is_not_allowed_for_month");
			}
		}
		catch(NumberFormatException ex){
			throw new CJDataValueException("Invalid_month");
		}

		try
		{
			if(!day.equals(WILDCARD)){
				Integer.parseInt(day);
			}
			else if(!allowWildcards || !allowWildcardDay){
				throw new CJDataValueException("Wildcard_is_not_allowed_for_day");
			}
		}
		catch(NumberFormatException ex){
			throw new CJDataValueException("Invalid_day");
		}

		try
		{
			if(!year.equals(WILDCARD)){
				Integer.parseInt(year);
			}
			else if(!allowWildcards || !allowWildcardYear){
				throw new CJDataValueException("Wildcard_is_not_allowed_for_year");
			}
		}
		catch(NumberFormatException ex){
			throw new CJDataValueException("Invalid_year");
		}

		// A day-of-week token other than "*" is passed on unchecked. A missing one becomes the
		// wildcard.
		if(dow != null){
			if(dow.equals(WILDCARD)){
				if(!allowWildcards || !allowWildcardDOW){
					throw new CJDataValueException("Wildcard_is_not_allowed_for_day_of_week");
				}
			}
		}
		else
			dow = WILDCARD;


		// For example "3/15/2024" without a day of week becomes "* 15 " + months[3] + " 2024".
		return dow + CORE_SEPARATOR + day + CORE_SEPARATOR + month + CORE_SEPARATOR + year;
	}

	public String getDOWAsString(String value)
	{
		if(value == null)
			return getDisplayIfValueNull();
		int dow = 0;
		try{
			// Text that cannot be parsed leaves dow at 0, which selects the wildcard entry.
			dow = Integer.parseInt(value);
		}
		catch(NumberFormatException ex){
			//couldn't parse the DOW value, default back to wildcard
		}
		return dowFormatter.toDisplayString(CJDateContent.daysOfWeek[dow]);
	}

	public void setDisplayIfValueNull(String display){
		this.displayIfNull = display;
	}

	public void setHasDayOfWeek(boolean hasDayOfWeek){
		this.hasDayOfWeek = hasDayOfWeek;
	}

	public void setAllowWildcards(boolean allowWildcards){
		this.allowWildcards = allowWildcards;
	}

	/**
	 * Codes 1, 2, 4 and 8 select day, month, year and day of week. 7 is 1+2+4 and 11 is 1+2+8. Any
	 * other code, including 3, null and unparsable text, allows all four.
	 */
	public void setWildcards(String wildcards){
		if(wildcards == null)
			wildcards = "0";

		int wildcardInt = 0;
		try{
			wildcardInt = Integer.parseInt(wildcards);
		}
		catch(NumberFormatException ex){
			//handle defaults by not doing anything, detection is done in the switch
		}
		switch(wildcardInt){
			case 1: // day
				allowWildcardDay = true;
				allowWildcardMonth = false;
				allowWildcardYear = false;
				allowWildcardDOW = false;
				break;
			case 2: // month
				allowWildcardDay = false;
				allowWildcardMonth = true;
				allowWildcardYear = false;
				allowWildcardDOW = false;
				break;
			case 4: // year
				allowWildcardDay = false;
				allowWildcardMonth = false;
				allowWildcardYear = true;
				allowWildcardDOW = false;
				break;
			case 7: // day, month and year
				allowWildcardDay = true;
				allowWildcardMonth = true;
				allowWildcardYear = true;
				allowWildcardDOW = false;
				break;
			case 8:
				allowWildcardDay = false;
				allowWildcardMonth = false;
				allowWildcardYear = false;
				allowWildcardDOW = true;
				break;
			case 11:
				allowWildcardDay = true;
				allowWildcardMonth = true;
				allowWildcardYear = false;
				allowWildcardDOW = true;
				break;
			default:
				allowWildcardDay = true;
				allowWildcardMonth = true;
				allowWildcardYear = true;
				allowWildcardDOW = true;
				break;
		}
		// The list of weekday choices is kept in step, so the wildcard is offered only when a
		// day-of-week wildcard is allowed.
		dowFormatter.setIsWildcardDOWUsed(allowWildcardDOW);
	}

	private void addDateComponent(int index, StringBuffer buff)
	{
		if(datePosition == index)
		{
			if(dateContent == null)
				buff.append(getDisplayIfValueNull());
			else if(dateContent.day == 0)
				buff.append(WILDCARD);
			else
				buff.append(dateContent.day);
			buff.append(afterDateString);
		}
		else if(monthPosition == index)
		{
			if(dateContent == null)
				buff.append(getDisplayIfValueNull());
			else if(dateContent.month == 0)
				buff.append(WILDCARD);
			else
				buff.append(dateContent.month);
			buff.append(afterMonthString);
		}
		else if(yearPosition == index)
		{
			if(dateContent == null)
				buff.append(getDisplayIfValueNull());
			else if(dateContent.year == 0)
				buff.append(WILDCARD);
			else
				buff.append(dateContent.year);
			buff.append(afterYearString);
		}
	}

	public ListFormatter getDOWFormatter(){
		return dowFormatter;
	}

	public String getDisplayIfValueNull(){
		return displayIfNull;
	}

	public String getSeparator(){
		return separator;
	}

	public boolean getHasDayOfWeek(){
		return hasDayOfWeek;
	}

	public boolean getAllowWildcards(){
		return allowWildcards;
	}

	public boolean getAllowDayWildcard(){
		return allowWildcardDay;
	}

	public boolean getAllowMonthWildcard(){
		return allowWildcardMonth;
	}

	public boolean getAllowYearWildcard(){
		return allowWildcardYear;
	}

	public boolean getAllowDOWWildcard(){
		return allowWildcardDOW;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}
}
