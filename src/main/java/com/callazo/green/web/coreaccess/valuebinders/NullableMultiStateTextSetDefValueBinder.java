package com.callazo.green.web.coreaccess.valuebinders;

/**
 * Multi-state text set definition value binder that allows null values.
 */
public class NullableMultiStateTextSetDefValueBinder extends MultiStateTextSetDefValueBinder
{
    /**
     * The true flag makes the parent binder accept null values.
     */
    public NullableMultiStateTextSetDefValueBinder()
    {
        super(true);
    }
}
