package com.callazo.green.web.coreaccess.valuebinders;

/**
 *  Used to accommodate setDefs that may be null.
 */
public class NullableSetDefValueBinder extends SetDefValueBinder
{
    /**
     * The true flag lets the set definition be null.
     */
    public NullableSetDefValueBinder()
    {
        super(true);
    }
}
