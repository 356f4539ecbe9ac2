package com.callazo.green.addonsupport.bacnet.data.datetime;

public enum AnyRule
{
    /** Indicates none of the other Any rules apply; just apply the associated value */
    FIXED
    ,
    /**
     * Matches any value of the field it governs.
     */
    ANY
    ;
}
