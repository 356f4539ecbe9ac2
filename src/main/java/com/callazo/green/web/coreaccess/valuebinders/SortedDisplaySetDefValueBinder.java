/*
 * Variant of SetDefValueBinder whose choice list is ordered by display text instead of by the
 * definition's sort order or SORT_TYPE.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.List;

public class SortedDisplaySetDefValueBinder extends SetDefValueBinder
{

    public SortedDisplaySetDefValueBinder()
    {
    }

    public SortedDisplaySetDefValueBinder(NodeAttribute attributeForKey, NodeAttribute attributeForDisplay, String allowedRuleString)
    {
        super(attributeForKey, attributeForDisplay, allowedRuleString);
    }

    /**
     * Uses the configured display attribute, or the default picked from the first child, and sorts
     * the children by it; an empty child list is returned as is. Being final, this ordering cannot
     * be changed by subclasses.
     */
    protected final List getChildren(SetDefinitionAssociation assoc)
    {
        List children = ((CoreSetDefinitionAssociation)assoc).getNode().getChildren();
        NodeAttribute display = getAttributeForDisplay();
        if(children.size() > 0)
        {
            if(display == null)
            {
                CoreNode firstChild = (CoreNode)children.get(0);
                display = getDefaultDisplayAttribute(firstChild);
            }
            children = CoreNode.sortByAttribute(children, display);
        }
        return children;
    }
}
