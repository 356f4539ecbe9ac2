/*
 * From version 7 on, marks which event sources in a definition can raise alarms. Definitions in
 * category 256 are first classed as modeled or not. Modeled ones have the alarm source flag
 * cleared where event enable is absent; the others have it set where any event enable transition
 * is on. Definitions in category 524288 instead get eventparameterchange post-write handlers on
 * their alert parameters, plus an alarm source flag computed from the alarm and return enables.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

public class EventParameters implements EquipmentDefinitionFixup {
    public boolean isValid(final int versionNumber) {
        return (versionNumber >= 7);
    }

    public void fixupDefinition(final CoreEquipmentNode eqDef, final Context context) throws Exception {
        if (eqDef.isInCategory(256)) {
            boolean isModeled = false;
            // Outside category 4202496, the equipment counts as modeled when it has any child of
            // type 259.
            if (eqDef.isInCategory(4202496)) {
                isModeled = eqDef.isProgramModeled();
            } else { //There should only be one object and it should be an equipment health object
                isModeled = eqDef.hasChildrenOfType((short) 259);
            }
            if (isModeled)
                fixUpModeledEquipments(eqDef);
            else
                fixUpBACnetEventParameters(eqDef);
        } else if (eqDef.isInCategory(524288)) {
            fixUpCMnetEventParameters(eqDef);
        }
    }

    /**
     * Walks the modeled equipment and set its parameters
     *
     * @param equipment Managed instance node of a modeled equipment.
     */
    @SuppressWarnings("unused")
    public static void fixUpModeledEquipments(CoreNode equipment) {
        //Clear the alarm source flag on nodes whose event enable is absent.
        CoreNodeUtility.INodeTester modeledObjWalker = new CoreNodeUtility.INodeTester() {
            public List processThisNode(CoreNode node) {
                // Only category 1024 nodes that have an event enable child are examined. The flag
                // is cleared when that child is marked absent and is otherwise left as it was.
                if (node.isInCategory(1024) && node.hasChild("event_enable"))
                {
                    CoreNode eventEnableNode = node.getExpectedChild("event_enable");
                    if (eventEnableNode.getBooleanAttribute(CoreNode.IS_ABSENT))
                        node.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, false);
                }
                // The category 16384 children are returned to the walker, and doneWalking never
                // asks it to stop early.
                return node.getChildrenByCategory(16384);
            }
            public boolean doneWalking() {
                return false;
            }
        };
        CoreNodeUtility.treeNodeWalker(modeledObjWalker, equipment);
    }

    public static void fixUpBACnetEventParameters(final CoreNode node)
    {
        CoreNodeUtility.INodeTester alarmSrcWalker = new CoreNodeUtility.INodeTester()
        {
            public List processThisNode(CoreNode node)
            {
                //These are the categories of nodes that can generate alarms:
                if (node.isInCategory(1024))
                    fixupBACnetEventSource(node);

                return node.getChildrenByCategory(108, true);
            }
            public boolean doneWalking()
            {
                return false;
            }
        };
        CoreNodeUtility.treeNodeWalker(alarmSrcWalker, node);
    }

    private static void fixupBACnetEventSource(final CoreNode node)
    {
        try
        {
            // Defaults to true, so a node with no network visible child is treated as visible.
            boolean networkVisible = true;
            try
            {
                networkVisible = node.getChild(RefName.NETWORK_VISIBLE).getBooleanAttribute(CoreNode.VALUE);
            }
            catch(CoreNotFoundException ignored)
            {} //nothing to do
            // The flag is only ever set to true here, never cleared. For example, to_offnormal
            // false and to_normal true sets it, while all three false leaves it unchanged. Nodes
            // that are not visible are skipped.
            if(networkVisible)
                if(node.hasChild("event_enable")
                && (node.evalToNode("event_enable/to_offnormal").getBooleanAttribute(CoreNode.VALUE)
                ||  node.evalToNode("event_enable/to_normal").getBooleanAttribute(CoreNode.VALUE)
                ||  node.evalToNode("event_enable/to_fault").getBooleanAttribute(CoreNode.VALUE)))
                    node.getChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, true);
        }
        catch(CoreExpressionException e)
        {
            // Lookup failures are logged and not rethrown, so the walk goes on with the next node.
            CJProduct.logFault("Cannot fix up event parameters for " + node.getFullPath(), e);
        }
        catch(CoreNotFoundException e)
        {
            CJProduct.logFault("Cannot fix up event parameters for " + node.getFullPath(), e);
        }
    }

    public static void fixUpCMnetEventParameters(CoreNode equipment) {
        List cAlertNodes = equipment.getChildrenByType((short) 309);
        for (Object cAlertNode1 : cAlertNodes) {
            CoreNode cAlertNode = (CoreNode)cAlertNode1;
            try {
                CoreNode idal = cAlertNode.evalToNode("~parameters/idal");
                idal.setAttribute(CoreNode.VALUE_POST_WRITE, "eventparameterchange");

                // For an alert node with reference name alm1, the path below is
                // ~parameters/alm1_boolset1.
                String boolSetNodeRefName = cAlertNode.getReferenceName() + "_boolset1";
                CoreNode alarmEnable = cAlertNode.evalToNode("~parameters/" + boolSetNodeRefName + "/nabl");
                alarmEnable.setAttribute(CoreNode.VALUE_POST_WRITE, "eventparameterchange");
                CoreNode returnEnable = cAlertNode.evalToNode("~parameters/" + boolSetNodeRefName + "/retn");
                returnEnable.setAttribute(CoreNode.VALUE_POST_WRITE, "eventparameterchange");
                // Unlike the category 256 path, the flag is written either way: true when either
                // alarm or return is enabled, false otherwise.
                boolean canGenerateAlarms = alarmEnable.getBooleanAttribute(CoreNode.VALUE) || returnEnable.getBooleanAttribute(CoreNode.VALUE);
                cAlertNode.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, canGenerateAlarms);
            } catch (CJException ex) {
                // Handlers already set on this node before the failure stay set, and the loop
                // continues with the next alert node.
                CJProduct.logFault("Cannot set display-name-post-write handler for " + cAlertNode.getFullPath(), ex);
            }
        }
    }
}
