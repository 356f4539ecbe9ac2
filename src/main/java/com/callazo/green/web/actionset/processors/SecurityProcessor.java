package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;

public class SecurityProcessor extends StaticProcessor
{

    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action)
    {
        // With security domains disabled no security action is created anywhere.
        if(!Operator.securityDomainsEnabled())
            return; //do not provide security action if domains are not enabled.

        CoreNode loc = fileManager.getLocationCoreNode();
        // Only locations in tree 2 and not tree 1 need the domain checks; every other location
        // gets the standard categories.
        if(loc.isInTree(2) && ! loc.isInTree(1))
        {
            // On the simple net tree only node type 5 can show the security action.
            if(Feature.SimpleNetTree.isSupported() && loc.getNodeType() != 5)
                return; //do not provide security action on the simple net tree except on this node type
            // the location is in the device tree but not the geo tree, so we need to see if we are inside of a domain container
            try
            {
                if(loc.isInCategory(1048576))
                {
                    super.createActionCategories(fileManager, actionDefNode, action);
                }
                else
                {
                    // Finding an ancestor domain means no action here; only the not-found
                    // exception leads to creating one.
                    loc.findAncestorOfCategory(1048576); //throws not found to let caller know there is no domain
                }
            }
            catch(CoreNotFoundException cnfe)
            {
                // Not in a domain container - create an action
                super.createActionCategories(fileManager, actionDefNode, action);
            }
        }
        else
        {
            super.createActionCategories(fileManager, actionDefNode, action);
        }
    }
}
