package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * Selects how the day of month is matched; DAY_OF_WEEK also uses a day-of-week value.
 */
public enum DayRule
{
    /** Indicates that the rule is a particular value */
    FIXED
    ,
    /**  Indicates any day of the month */
    ANY
    ,
    /** Indicates the last day of the month */
    LAST_OF_MONTH
    ,
    /** Indicates the odd days of the month */
    ODD_DAY_OF_MONTH
    ,
    /** Indicates the even days of the month */
    EVEN_DAY_OF_MONTH
    ,
    /** Indicates some particular day of the week, see the corresponding day-of-week rule */
    DAY_OF_WEEK
    ;
}
