/*
 * Builds the categories of an action from definition nodes: each sorted child of type 44 of the
 * action definition becomes a category, its type 49 children become instances, and their type 45
 * children, filtered by showFacet, become facets. When the file manager returns a categories node
 * for the action's name, a child of it with the same reference name replaces the static node for
 * the showCategory check, the names and the category definition node. If there is no categories
 * node, or no matching child, the static node itself is used. Instances always come from the
 * static node.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionSetFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This processor handles the generic case of creating categories of action
 * instances for an action from action definitions
 */
public class StaticProcessor extends ActionTypeProcessor
{
    boolean isDisabled = true;

    /**
     * @param fileManager 	The file manager to use when looking for page and
     *                 		resource definitions.
     * @param actionDefNode The action definition node that is associated with
     * 						this location
     * @param action 		the parent action definition 
     */
    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action)
    {
        // May be null, in which case every category is built from the static definition node
        // alone.
        CoreNode actionCategoryListNode = fileManager.getCategoriesNode(action.getName());
        ActionSetFactory factory = new ActionSetFactory(action.getParentActionSet());
        List staticActionCategoryList = CoreNode.sort(actionDefNode.getChildrenByType((short)44));
        Iterator iterator = staticActionCategoryList.iterator();
        while (iterator.hasNext())
        {
            // These starting values are overwritten in every branch below.
            boolean showCategory = true;
            CoreNode catNode = null;
            CoreNode staticActionCategoryNode = (CoreNode)iterator.next();
            String categoryName = staticActionCategoryNode.getReferenceName();
            String categoryDisplayName = staticActionCategoryNode.getDisplayName();
            if (actionCategoryListNode == null)
            {
                showCategory = showCategory(staticActionCategoryNode, action);
                categoryName = staticActionCategoryNode.getReferenceName();
                categoryDisplayName = staticActionCategoryNode.getDisplayName();
                catNode = staticActionCategoryNode;
            }
            else
            {
                // Any exception from the lookup, such as no child with that reference name, falls
                // back to the static node, the same as when there is no categories node.
                try
                {
                    CoreNode actionCategoryDefNode= actionCategoryListNode.getChild(staticActionCategoryNode.getReferenceName());
                    showCategory = showCategory(actionCategoryDefNode, action);
                    categoryName = actionCategoryDefNode.getReferenceName();
                    categoryDisplayName = actionCategoryDefNode.getDisplayName();
                    catNode = actionCategoryDefNode;
                }
                catch (Exception e)
                {
                    showCategory = showCategory(staticActionCategoryNode, action);
                    categoryName = staticActionCategoryNode.getReferenceName();
                    categoryDisplayName = staticActionCategoryNode.getDisplayName();
                    catNode = staticActionCategoryNode;
                }
            }
            
            if (showCategory)
            {        
                ActionCategory actCat = factory.addActionCategory(categoryName,
                                                                      categoryDisplayName,
                                                                      action, catNode);

                // Instance definitions are always read from the static category node, even when
                // the category's names came from the categories node.
                List actionInstanceDefNodeList = CoreNode.sort(staticActionCategoryNode.getChildrenByType((short)49));
                Iterator iter = actionInstanceDefNodeList.iterator();
                while (iter.hasNext())
                {
                    CoreNode actionInstanceDefNode = (CoreNode)iter.next();
                    // Each instance is checked against the category just created, not against the
                    // definition node.
                    if (showInstance(actionInstanceDefNode, actCat))
                    {
                        List facetList = new ArrayList();
                        List facetDefList = CoreNodeUtility.sort(actionInstanceDefNode.getChildrenByType((short)45));
                        Iterator facetIter = facetDefList.iterator();
                        while (facetIter.hasNext())
                        {
                            CoreNode facetNode = (CoreNode)facetIter.next();
                            // Only facets that pass showFacet go to the instance; an instance
                            // whose facets all fail is still added, with an empty list.
                            if (showFacet(facetNode, action))
                                facetList.add(facetNode);

                        }
                        // A LOCATION attribute on the instance definition sets the instance's
                        // location path; when it is null, the action set's own location path is
                        // used.
                        String alternateLoc = actionInstanceDefNode.getAttribute(CoreNodeConstants.LOCATION);
                        factory.addActionInstance(actionInstanceDefNode.getReferenceName(),
                                actionInstanceDefNode.getDisplayName(),
                                alternateLoc==null?action.getParentActionSet().getLocationPath():alternateLoc,
                                fileManager, facetList, actCat);
                    }
                }
                // A shown category is added even if none of its instances passed showInstance.
                addCategory(actCat);
            }
            
        }
    }
}
