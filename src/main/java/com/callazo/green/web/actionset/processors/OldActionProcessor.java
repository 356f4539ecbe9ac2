/*
 * Builds at most one action category for an action definition, from its child named default and
 * that child's own default instance definition, and only when showCategory allows it for the
 * action set's location. A missing definition node is logged as an error and leaves the category
 * list unchanged.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionSetFactory;

public class OldActionProcessor extends ActionTypeProcessor
{
    private static final CJTrace trace = new CJTrace(OldActionProcessor.class);


    public	void createActionCategories( ActionSetFileManager fileManager,
                                         CoreNode actionDefNode,
                                         Action action)
    {
        try {
            CoreNode actionCategoryDefNode = actionDefNode.getChild("default");
            if(showCategory(actionCategoryDefNode, action)) {
                CoreNode actionInstanceDefNode = actionCategoryDefNode.getChild("default");
                ActionSetFactory actionSetFactory = new ActionSetFactory(action.getParentActionSet());
                ActionCategory actCat = actionSetFactory.addActionCategory(fileManager, actionCategoryDefNode, actionInstanceDefNode, action);
                // addCategory drops the category if it is empty, and a non-disabled category
                // clears the all-disabled flag.
                addCategory(actCat);
            }
        }
        catch (CoreNotFoundException e) {
        	trace.error("Could not find action instance definition for action def node "+
                                    actionDefNode.getFullPath(),e);
        }
    }

}
