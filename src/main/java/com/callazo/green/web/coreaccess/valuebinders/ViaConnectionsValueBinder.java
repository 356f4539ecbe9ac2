/*
 * Builds the list of connections offered as a via from the children of the association's node, in
 * sorted order, leaving out those whose definition path starts with the cmnet connection-clone
 * prefix. Keys are reference names and values are display names, and the LinkedHashMap keeps the
 * sorted order. The key, display and rule-string accessors hold no state: the getters return null
 * and the setters discard their argument.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * ViaConnectionsValueBinder lists the connections that may be selected as a via,
 * keyed by reference name, excluding CMnet connections.
 */
public class ViaConnectionsValueBinder implements SetDefinitionValueBinder
{
    @Override
    public LinkedHashMap getElements(SetDefinitionAssociation assoc)
    {
        LinkedHashMap allowedViaConnsList = new LinkedHashMap();

        Iterator it = ((CoreSetDefinitionAssociation)assoc).getNode().getSortedChildren().iterator();
        while (it.hasNext()) {
            CoreNode connNode = (CoreNode) it.next();
            String def = connNode.getAttribute(CoreNode.DEFINITION);
            // The definition is lower-cased first, so the prefix test ignores case.
            if ( def.toLowerCase().startsWith("/defs/core/connectionclones/cmnet") ) continue;
            // Children that share a reference name collapse to one entry, and the later display
            // name wins.
            allowedViaConnsList.put(connNode.getReferenceName(), connNode.getDisplayName());
        }

        return allowedViaConnsList;
    }

    @Override
    public NodeAttribute getAttributeForKey()
    {
        return null;
    }

    @Override
    public NodeAttribute getAttributeForDisplay()
    {
        return null;
    }

    @Override
    public void setAttributeForKey(NodeAttribute attributeForKey)
    {

    }

    @Override
    public void setAttributeForDisplay(NodeAttribute attributeForDisplay)
    {

    }

    @Override
    public String getAllowedRuleString()
    {
        return null;
    }

    @Override
    public void setAllowedRuleString(String allowedRuleString)
    {

    }

}
