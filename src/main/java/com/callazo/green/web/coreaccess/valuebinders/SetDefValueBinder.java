/*
 * Turns the children of a set-definition node into an ordered key-to-display map for choice lists.
 * getChildren supplies the children, and getDefaultKeyAttribute and getDefaultDisplayAttribute
 * pick which attributes to read. getKeyString and getDisplayString read those attributes, and
 * elementIsAllowed filters keys against an optional comma list. Subclasses change the result by
 * overriding these protected steps.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.ComparatorFactory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class SetDefValueBinder
    implements SetDefinitionValueBinder
{

    protected NodeAttribute attributeForDisplay;
    protected NodeAttribute attributeForKey;
    protected String allowedRuleString;
    private boolean nullable;
    public static String arrayName = "SetDefElements_DoNotUse";

    public SetDefValueBinder()
    {
        allowedRuleString = null;
        setAttributeForKey(null);
        setAttributeForDisplay(null);
        nullable = false;
    }

    public SetDefValueBinder(boolean nullable)
    {
        this();
        this.nullable = nullable;
    }

    /**
     * Unlike the boolean constructor, this one does not call this(), but it sets the same fields
     * and leaves nullable false.
     */
    public SetDefValueBinder(NodeAttribute attributeForKey, NodeAttribute attributeForDisplay, String allowedRuleString)
    {
        this.allowedRuleString = allowedRuleString;
        setAttributeForKey(attributeForKey);
        setAttributeForDisplay(attributeForDisplay);
        nullable = false;
    }

    public NodeAttribute getAttributeForKey()
    {
        return attributeForKey;
    }

    public NodeAttribute getAttributeForDisplay()
    {
        return attributeForDisplay;
    }

    public void setAttributeForKey(NodeAttribute attributeForKey)
    {
        this.attributeForKey = attributeForKey;
    }

    public void setAttributeForDisplay(NodeAttribute attributeForDisplay)
    {
        this.attributeForDisplay = attributeForDisplay;
    }

    public String getAllowedRuleString()
    {
        return allowedRuleString;
    }

    public void setAllowedRuleString(String allowedRuleString)
    {
        this.allowedRuleString = allowedRuleString;
    }

    public LinkedHashMap getElements(SetDefinitionAssociation assoc)
    {
        List defs = getChildren(assoc);
        NodeAttribute key = getDefaultKeyAttribute();
        CoreNode firstChild = null;
        if(defs != null && defs.size() > 0)
            firstChild = (CoreNode)defs.get(0);
        // The display attribute is chosen once, from the first child, and then used for every
        // child.
        NodeAttribute display = getDefaultDisplayAttribute(firstChild);
        LinkedHashMap keyValueList = new LinkedHashMap();
        // The placeholder goes in first, so it stays at the head of the map; its key is the empty
        // string.
        if(nullable)
            keyValueList.put("", "Null ");
        for(Iterator iter = defs.iterator(); iter.hasNext();)
        {
            CoreNode node = (CoreNode)iter.next();
            String nodeKey = getKeyString(node, key);
            String nodeString = getDisplayString(node, display);
            // Children missing the key or display value, or whose key is not allowed, are skipped.
            // A repeated key overwrites the earlier display text but keeps its first position.
            if(nodeKey != null && nodeString != null && elementIsAllowed(nodeKey,allowedRuleString))
                keyValueList.put(nodeKey, nodeString);
        }

        return keyValueList;
    }

    protected String getDisplayString(CoreNode node, NodeAttribute display)
    {
        return node.getAttribute(display);
    }

    protected String getKeyString(CoreNode node, NodeAttribute key)
    {
        return node.getAttribute(key);
    }

    protected NodeAttribute getDefaultKeyAttribute()
    {
        if(attributeForKey == null)
            return CoreNode.KEY;
        else
            return attributeForKey;
    }

    /**
     * Without a configured attribute, no children gives DISPLAY_NAME. A first child that lacks
     * DISPLAY_NAME but has a value string gives VALUE; otherwise the result is DISPLAY_NAME.
     */
    protected NodeAttribute getDefaultDisplayAttribute(CoreNode firstChild)
    {
        if(attributeForDisplay == null)
        {
            if(firstChild == null)
                return CoreNode.DISPLAY_NAME;
            if(!firstChild.hasAttribute(CoreNode.DISPLAY_NAME) && firstChild.getValueString() != null)
                return CoreNode.VALUE;
            else
                return CoreNode.DISPLAY_NAME;
        }
        else
            return attributeForDisplay;
    }

    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    /**
     * A null rule allows every key. Otherwise both rule and key are wrapped in commas so only
     * whole entries match: rule 1,3 becomes ,1,3, which contains ,3, but not ,13,. Spaces are not
     * trimmed, so rule 1, 3 rejects key 3.
     */
    protected boolean elementIsAllowed(String key, String allowedRuleString)
    {
        boolean result = true;

        if(allowedRuleString != null)
        {
            allowedRuleString = "," + allowedRuleString + ",";
            if(allowedRuleString.indexOf("," + key + ",") == -1)
                result = false;
        }

        return result;
    }

    /**
     * Passes the caller's write permission through unchanged.
     */
    public boolean canWrite(boolean canWriteFlag)
    {
        return canWriteFlag;
    }

    /**
     * Starts from getSortedChildren and, when the definition names a SORT_TYPE, re-sorts that list
     * in place with the matching comparator. If the lookup or the sort throws CJRuntimeException,
     * the earlier order is kept.
     */
    protected List getChildren(SetDefinitionAssociation assoc)
    {
        CoreNode def = ((CoreSetDefinitionAssociation)assoc).getNode();
        List children = def.getSortedChildren();
        String sortType = def.getAttribute(CoreNodeConstants.SORT_TYPE);
        if(sortType != null)
            try
            {
                Collections.sort(children, ComparatorFactory.getInstance().getComparator(sortType));
            }
            catch(CJRuntimeException runtimeexception) { }
        return children;
    }

}
