package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;

import java.util.Iterator;
import java.util.List;

/**
 * This class is used to set the tilde-parameter-path attributes for a alerts for a cmnet driver equipment definition
 */
public class CMnetDriverAlerts implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(CMnetDriverAlerts.class);

    @Override
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 7;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        // Only node type 307 is handled.
        if (eqDef.getNodeType() != 307)
        {
            return; // nothing to do, not a cmnet driver equipment definition
        }

        // Get children of type calert
        List calertchildren = eqDef.getChildrenByType((short) 309);

        CoreNode child;
        Iterator iter;
        try
        {
            // Get node /legacy_fb/parameters
            CoreNode parNode = eqDef.getChild("legacy_fb").getChild("parameters");
            iter = calertchildren.iterator();
            // For all the cmnet alerts found under equipment definition
            while(iter.hasNext())
            {
                child = (CoreNode) iter.next();
                // if TILDE_PARAMETER_PATH is set nothing to do
                if(child.hasAttribute(CoreNode.TILDE_PARAMETER_PATH))
                    continue;
                // if the parNode has a child with refname = child.getReferenceName, nothing to do
                if(parNode.hasChild(child.getReferenceName()))
                    continue;
                try
                {
                    TreeWalker walker = new AlertWalker(child.getReferenceName(), parNode, child);
                    // A failed walk for one alert is logged, and the remaining alerts are still
                    // processed.
                    walker.start(parNode);
                }
                catch (Exception ex)
                {
                    if(trace.on) trace.error("Can't fixup momentary nodes for cmnet equipment", ex);
                }
            }
        }
        catch(CoreNotFoundException e)
        {
            // A definition with no legacy_fb/parameters only gets a fault logged and is otherwise
            // left as is.
            CJProduct.logFault("Defintion " + eqDef + " does not have legacy_fb/parameters under it.");
        }
    }

    // Walker to find the node with the alert's reference name and set the alert's parameter path to it
    private static class AlertWalker extends TreeWalker
    {
        String refName;
        CoreNode baseNode;  // this is parameters node under which all relative paths must be based
        CoreNode calert;

        AlertWalker(String name, CoreNode baseNode, CoreNode calert)
        {
            refName = name;
            this.baseNode = baseNode;
            this.calert = calert;
        }

        /**
         * Stops descending at the first node whose name matches, even when that node has no idal
         * child. The path is relative to the parameters node.
         */
        @Override
        protected void process(CoreNode node) throws Exception
        {
            // if this node reference name matches check for an alarm child
            if(node.getReferenceName().equals(refName))
            {

                // checking for calert
                if(node.hasChild("idal"))
                {
                    String relativePath = node.getRelativePath(baseNode);
                    calert.setAttribute(CoreNode.TILDE_PARAMETER_PATH, relativePath);
                }
            }
            else
                // else descend to get more children
                walkChildrenList(node.getChildren());
        }
    }
}
