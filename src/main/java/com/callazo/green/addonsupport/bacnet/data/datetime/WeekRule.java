package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * Selects which week of the month applies, counted from the month's end for the last-week rules.
 */
public enum WeekRule
{
    /** Indicates that the rule is a particular value */
    FIXED
    ,
    /**  Indicates any week of the month */
    ANY
    ,
    /** Indicates the last week of the month */
    LAST
    ,
    /** Indicates the second to last week of the month */
    SECOND_TO_LAST
    ,
    /** Indicates the third to last week of the month */
    THIRD_TO_LAST
    ,
    /** Indicates the fourth to last week of the month */
    FOURTH_TO_LAST
    ;
}
