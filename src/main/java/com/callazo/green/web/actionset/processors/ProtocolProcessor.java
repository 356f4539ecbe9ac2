package com.callazo.green.web.actionset.processors;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.SimplePage;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSetFactory;
import com.callazo.green.web.actionset.GeneralFacetFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This is the Protocol action processor.  This processor finds protocols that are
 * in the current location and adds an action instance for them.
 */
public class ProtocolProcessor extends ActionTypeProcessor
{
    private static final CJTrace trace = new CJTrace(ProtocolProcessor.class);
    GeneralFacetFactory facetFactory = new GeneralFacetFactory();

    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action)
    {
        try
        {
            // Read once so every facet built below reflects the same time-machine state.
            boolean timeMachineActive = action.getParentActionSet().isTimeMachineActive();

            // Hover text for each protocol facet, looked up by the protocol's reference name
            PropertyResource pr = new PropertyResource(actionDefNode.getSession().getOperator().getUserLocale(), "HoverText");

            // The one defined category for the protocol action
            CoreNode actionCategoryDefNode = actionDefNode.getChild("default");
            // This is the operator's locale to use for internationalized strings
            Locale locale = actionDefNode.getSession().getOperator().getUserLocale();
            // Assigned before the guard; if the file manager has no location, the later child
            // lookup on it would throw a NullPointerException, which is not caught here.
            CoreNode location = null;
            location = fileManager.getLocationCoreNode();
            PropertyResource resource = new PropertyResource(locale, "database");

            // First check of the standard processing
            if(showCategory(actionCategoryDefNode, action))
            {
                // If we are here, then there is only one category, and we can use the defined one.
                // Its reference name is "default" and its display is "Default"
                ActionCategory actionCat = new ActionCategory("default", resource.lookup("Default"));
                // The category is added to the action before we know whether it will hold any
                // facets; only the processor-level registration below depends on facets.
                action.addCategory(actionCat);

                // Get a factory for constructing all the new components
                ActionSetFactory actionSetFactory = new ActionSetFactory(action.getParentActionSet());

                // We also only have one action instance.
                // Its reference name is "default" and its display is "Default"
                ActionInstance instance = actionSetFactory.addActionInstance("default", resource.lookup("Default"), null, fileManager, actionCat);

                // Do we really have any facets.  This determines whether we use this category or not.
                boolean hasFacets = false;

                // For each of the protocol nodes, we add one facet.
                List<CoreNode> protocols = CoreNode.sort(location.getChildrenByType((short)503));
                for(CoreNode nextNode : protocols)
                {
                    // The reference name identifies the protocol
                    String refName = nextNode.getReferenceName();
                    // Only BACnet is skipped; every other protocol child gets its own facet, so
                    // the facet list follows the sorted child order.
                    if(!refName.equals("bacnet")) // BACnet gets no facet here
                    {
                        // Hover text shown for this protocol's facet
                        String hoverText = pr.lookup(refName);

                        // Create a simple single page to wrap the protocol mapping UI
                        Page page = new SimplePage(refName, nextNode.getDisplayName(), hoverText != null ? hoverText : "", 1000, "/_common/lvl5/properties/protocol_mapping.jsp", false);

                        // Create a facet using the class that handles most of the work for you
                        instance.addFacet(facetFactory.createFacet(page, instance.getName(), actionCat, timeMachineActive));
                        hasFacets = true;
                    }
                }

                // Only register the category if we have any facets
                if(hasFacets)
                {
                    // The instance is attached only here, after the loop, so a location with no
                    // non-BACnet protocols yields neither an instance nor a visible category.
                    actionCat.addInstance(instance);
                    addCategory(actionCat); // Shows the category defined
                }
            }
        }
        catch (CoreNotFoundException e)
        {
            // Only a missing "default" child or other not-found lookup lands here; the error is
            // logged and no category is added, so the action shows nothing rather than failing.
            trace.error("Could not find action instance definition for action def node " + actionDefNode.getPath(), e);
        }
    }
}
