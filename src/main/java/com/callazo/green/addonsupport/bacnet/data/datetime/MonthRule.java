package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * Selects a fixed month, any month, or alternating months.
 */
public enum MonthRule
{
    /** Indicates that the rule is a particular value */
    FIXED
    ,
    /**  Indicates any value is acceptable */
    ANY
    ,
    /**  Indicates odd months: Jan, Mar, May, Jul, Sep, Nov */
    ODD
    ,
    /**  Indicates even months: Feb, Apr, Jun, Aug, Oct, Dec */
    EVEN
    ;
}
