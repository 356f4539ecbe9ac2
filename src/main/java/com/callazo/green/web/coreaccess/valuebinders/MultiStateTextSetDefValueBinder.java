/*
 * Narrows the children that the superclass lists for a set-definition association. When the
 * association is a CoreSetDefinitionAssociation, the list goes to
 * StateTextHelper.getFilteredStateText together with the microblock found from the association's
 * node. In every other case the superclass list comes back unchanged.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.addonsupport.access.aspect.impl.helper.StateTextHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.List;

public class MultiStateTextSetDefValueBinder extends StateTextSetDefValueBinder
{
    public MultiStateTextSetDefValueBinder()
    {
        // The no-argument form passes false as nullable to the superclass.
        super(false);
    }

    public MultiStateTextSetDefValueBinder(boolean nullable)
    {
        super(nullable);
    }

    @Override
    protected List getChildren(SetDefinitionAssociation assoc)
    {
        List<CoreNode> allChildren = super.getChildren(assoc);
        if (assoc instanceof CoreSetDefinitionAssociation)
        {
            CoreSetDefinitionAssociation coreAssoc = (CoreSetDefinitionAssociation)assoc;
            try
            {
                // If findMyMicroblock or the helper throws CoreNotFoundException, the catch
                // swallows it and control falls through to return the unfiltered list.
                return StateTextHelper.getFilteredStateText(allChildren, coreAssoc.getNode().findMyMicroblock());
            }
            catch (CoreNotFoundException ignored)
            {
            }
        }
        return allChildren;
    }
}
