/*
 * Holds the strings and numbers used to read Bacview HTML: tag names, attribute names, access
 * levels, date and time keys, column counts and size labels. Every member is a public static final
 * constant, so the class holds no state.
 */
package com.callazo.green.builder.foundation.imports.bacview;

public class BacviewHtmlConstants
{
	/**
	 * Lower-case HTML tag names, from body and anchor through table parts, meta, form controls, br
	 * and pre.
	 */
	public static final String BODY = "body";
	public static final String ANCHOR = "a";
	public static final String TABLE = "table";
	public static final String TABLE_BODY = "tbody";
	public static final String TABLE_HEAD = "thead";
	public static final String TABLE_FOOT = "tfoot";
	public static final String TABLE_CELL = "td";
	public static final String TABLE_ROW = "tr";
	public static final String META = "meta";
	public static final String INPUT = "input";
	public static final String SELECT = "select";
	public static final String BR = "br";
	public static final String PRE = "pre";
	/**
	 * Attribute names read from elements. SCREEN_NAME holds the plain attribute "name".
	 */
	public static final String SCREEN_NAME = "name";
	public static final String SIZE = "size";
	public static final String ACCESS = "access";
	public static final String HOTKEY = "hotkey";
	public static final String PASSWORD = "password";
	public static final String HREF = "href";
	public static final String TYPE = "type";
	public static final String OPTION = "option";
	public static final String VALUE = "value";
	public static final String FUNCTIONKEY = "fnkey";
	public static final String MAXLENGTH = "maxlength";
	public static final String CONTENT = "content";
	public static final String SOUND = "sound";
	public static final String DISPLAYTEXT = "displaytext";
	public static final String MINVAL = "minval";
	public static final String MAXVAL = "maxval";
	/**
	 * Held as a String, unlike the int column counts below.
	 */
	public static final String BACVIEW2_SIZE = "4";
	/**
	 * The two access-level values.
	 */
	public static final String USER_LEVEL_ACCESS = "user_level";
	public static final String ADMIN_LEVEL_ACCESS = "admin_level";
	public static final String ALARM_ID = "alarm_id";
	/**
	 * Date and time keys. Each one shares the "sys.exec." prefix, followed by either "date." or
	 * "time." and then the field name.
	 */
	public static final String DATE_FORMAT_YEAR2 = "sys.exec.date.year2";
	public static final String DATE_FORMAT_YEAR4 = "sys.exec.date.year4";
	public static final String DATE_FORMAT_MONTH = "sys.exec.date.month";
	public static final String DATE_FORMAT_DATE  = "sys.exec.date.date";
    public static final String DATE_FORMAT_MONTHABBR  = "sys.exec.date.monthabbr";
    public static final String DATE_FORMAT_DAY_OF_WEEK = "sys.exec.date.dayofweek";
    public static final String TIME_FORMAT_12 = "sys.exec.time.hour12";
	public static final String TIME_FORMAT_24 = "sys.exec.time.hour24";
	public static final String TIME_FORMAT_MINUTE = "sys.exec.time.minute";
	public static final String TIME_FORMAT_SECOND = "sys.exec.time.second";
    public static final String TIME_FORMAT_AMPM = "sys.exec.time.ampm";
    public static final String YES_VALUE = "yes";
	/**
	 * Column counts for the two Bacview types, 40 for bacview2 and 16 for bacview1.
	 */
	public static final int BV2_COLUMN_COUNT = 40;
	public static final int BV1_COLUMN_COUNT = 16;
	/**
	 * Labels for the large and small sizes.
	 */
	public static final String LARGE_SIZE_IDENTIFIER = "large";
	public static final String SMALL_SIZE_IDENTIFIER = "small";

}
