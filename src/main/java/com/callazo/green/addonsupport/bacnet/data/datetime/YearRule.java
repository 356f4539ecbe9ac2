package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * Selects either one fixed year or any year.
 */
public enum YearRule
{
    /** Indicates that the rule is a particular value */
    FIXED
    ,
    /**  Indicates any value is acceptable */
    ANY
    ;
}
