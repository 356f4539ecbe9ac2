package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionSetFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
   O.O.B.E (out of the box experience) support - Action Instance list processor

   This processor will determine which Action Instances will appear on the Instances Tab.
  */
public class ListProcessor extends ActionTypeProcessor
{
    private static final CJTrace trace = new CJTrace(ListProcessor.class);

    public ListProcessor()
    {
    }

    public	void createActionCategories( ActionSetFileManager fileManager,
                                         CoreNode actionDefNode,
                                         Action action)
    {
        try {
            //action instance
            CoreNode actionCategoryDefParent = fileManager.getCategoriesNode(action.getName());
            // Registers the categories node itself, with no attribute set, so changes under it are
            // tracked.
            action.getParentActionSet().register( actionCategoryDefParent, null, true );

            // The instance definition always comes from default/default; if it is missing, the
            // whole method stops in the catch below.
            CoreNode actionInstanceDefNode = actionDefNode.getChild("default").getChild("default");
            Set displayAttr = new HashSet(1);
            // The display name attribute is tied to the operator's locale, so a change to the
            // localized name is what gets registered.
            displayAttr.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME,
                    actionCategoryDefParent.getSession().getOperator().getUserLocale()));
            Set acAttr = new HashSet(1);
            acAttr.add(CoreNode.ACTION_CATEGORY);

            //Take the whole list of available fileInfo objects that a specific ActionSet provides.
            List actionInfoForThisAction = fileManager.getFilteredActionInfo(null, action.getParentActionSet().getUiType(), action.getName(), null);
            Iterator iterator = actionInfoForThisAction.iterator();

            //1st check - If the File contains a reference to a category that does no longer exists force the "default" category
            while(iterator.hasNext()) {
                ActionInfo actionInfo = (ActionInfo)iterator.next();
                String actionCategory = actionInfo.getActionCategory();
                // Action infos pointing at a category that no longer exists are moved into
                // "default" in place, which changes the shared list returned by the file manager.
                if(!actionCategoryDefParent.hasChild(actionCategory)) {
                    actionInfo.setActionCategory("default");
                } else {
                    CoreNode categoryNode = actionCategoryDefParent.getChild(actionCategory);
                    action.getParentActionSet().register(categoryNode, displayAttr, false);
                    try
                    {
                        // A backing node is optional; infos without one are simply not registered.
                        CoreNode actionInfoNode = fileManager.getBackingCoreNode(actionInfo);
                        action.getParentActionSet().register(actionInfoNode, acAttr, false);
                    }
                    catch ( CoreNotFoundException e )
                    {
                        // no backing node to register
                    }
                }
            }

            //Now that the list ok available action infos is prepared we use a helper object to add individual
            //instances to a category
            ActionSetFactory actionSetFactory = new ActionSetFactory(action.getParentActionSet());

            //look at all categories that are either a default category or a category that contains at least one file
            //This will cover cascaded categories on runtime.
            Iterator iterator1 = actionCategoryDefParent.getSortedChildren().iterator();
            while (iterator1.hasNext()) {
                CoreNode categoryDefNode = (CoreNode)iterator1.next();
                if (showCategory(categoryDefNode, action)) {
                    ActionCategory actCat = actionSetFactory.addActionCategory(fileManager, categoryDefNode, actionInstanceDefNode, action);
                    addCategory(actCat);
                }
            }
        }
        catch ( CoreNotFoundException e ) {
            if (trace.on)
                trace.error("Could not find action instance definition for action def node "+ actionDefNode.getPath(),e);
        }
    }

}
