package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class DisplayValueBinder extends PrimitiveValueBinder
{

    /**
     * Doesn't do anything.
     */
    @Override
    public void setValue(Association assoc, String value)
    {
        // do nothing
    }

    /**
     * Takes the information and gets the appropriate display value that can be viewed.
     * By default, this class will only obtain a VALUE display value.
     * @param assoc The association whose value we want
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        String displayValue = null;
        String tempstr = super.getValue(assoc);
        if (tempstr != null)
        {
            CoreAssociation coreAssoc = (CoreAssociation) assoc;

            // Only the VALUE attribute produces a display string; every other attribute yields
            // null even when a raw value exists.
            if (coreAssoc.getAttribute() == CoreNode.VALUE)
            {
                displayValue = coreAssoc.getNode().getDisplayValueString();
            }
        }

        return displayValue;
    }

}
