/*
 * Read-only binder that returns the display path of the association's core node; setValue ignores
 * incoming values, and the cast requires a CoreAssociation.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class DisplayPathValueBinder extends ValueBinder
{
    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        return ((CoreAssociation) assoc).getNode().getDisplayPath();
    }

    @Override
    public void setValue(Association assoc, String value)
    {
    }
}
