package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 * Read-only binder that exposes the icon URL of an association's node; writes are ignored.
 */
public class TreeIconValueBinder extends ValueBinder
{
    /**
     * Returns the icon URL for the node of the given association.
     */
    @Override
    public String getValue(Association assoc)
            throws CoreExpressionException
    {
        // The cast fails with ClassCastException for any association that is not a
        // CoreAssociation.
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        return Icon.getIconUrl(coreAssoc.getNode());

    }

    @Override
    public void setValue(Association assoc, String value)
    {
        // Read-only; nothing is written.
    }
}
