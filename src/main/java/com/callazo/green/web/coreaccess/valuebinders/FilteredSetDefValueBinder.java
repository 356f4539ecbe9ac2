/*
 * Narrows the set-definition binder so that only children whose node type name passes an
 * allowed-rule string become entries. The key attribute, display attribute and rule come either
 * from the typed constructor or from "name=value" strings using the keyattr, displayattr and
 * allowedrule names. getElements walks the children in order and maps each allowed child's key
 * attribute value to its display attribute value.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FilteredSetDefValueBinder extends SetDefValueBinder
{
    public FilteredSetDefValueBinder()
    {
        super();
    }

    /**
     * No explicit super() call here, but Java still runs the superclass no-argument constructor
     * first.
     */
    public FilteredSetDefValueBinder(NodeAttribute attributeForKey, NodeAttribute attributeForDisplay, String allowedRuleString)
    {
        this.allowedRuleString = allowedRuleString;
        setAttributeForKey(attributeForKey);
        setAttributeForDisplay(attributeForDisplay);
    }

    public FilteredSetDefValueBinder(String[] keyValueStrings)
    {
        super();

        // With null or empty input nothing is assigned, and the fields stay as the superclass
        // constructor left them.
        if (keyValueStrings != null && keyValueStrings.length >0)
        {

            NodeAttribute attributeForKey = null;
            NodeAttribute attributeForDisplay = null;
            String allowedRuleString = null;

            for (int i = 0; i < keyValueStrings.length; i++)
            {
                String keyValuePair = keyValueStrings[i];

                // Entries with no "=" or with an empty key are skipped; for example, "=x" has
                // index 0 and is ignored.
                if (keyValuePair == null || keyValuePair.indexOf("=") <=0)
                    continue;

                int equalsIndex = keyValuePair.indexOf("=");
                String key = keyValuePair.substring(0, equalsIndex);
                // Only the first "=" splits the pair, so "allowedrule=a=b" yields key
                // "allowedrule" and value "a=b".
                String value = keyValuePair.substring(equalsIndex + 1);

                // Names match case-insensitively and only the first occurrence of each counts, so
                // a later "KEYATTR=..." cannot override an earlier "keyattr=...".
                if (ATTRIBUTEFORKEY.equalsIgnoreCase(key) && attributeForKey == null )
                {
                    attributeForKey = NodeAttribute.lookup(value);
                }
                else if (ATTRIBUTEFORDISPLAY.equalsIgnoreCase(key) && attributeForDisplay == null )
                {
                    attributeForDisplay = NodeAttribute.lookup(value);
                }
                else if (ALLOWEDRULESTRING.equalsIgnoreCase(key) && allowedRuleString == null )
                {
                    allowedRuleString = value;
                }
            }

            // Assigned only after the loop, so any name that never appears leaves its field null.
            this.allowedRuleString = allowedRuleString;
            setAttributeForKey(attributeForKey);
            setAttributeForDisplay(attributeForDisplay);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public LinkedHashMap getElements(SetDefinitionAssociation assoc)
    {
        // get all the children
        List defs = super.getChildren(assoc);
        NodeAttribute key = getDefaultKeyAttribute();
        CoreNode firstChild = null;
        // getDefaultDisplayAttribute receives the first child, or null when there are no children.
        if (defs != null && defs.size() > 0)
            firstChild = (CoreNode)defs.get(0);

        NodeAttribute display = getDefaultDisplayAttribute(firstChild);
        // LinkedHashMap keeps the children's order; a duplicate key replaces the earlier display
        // string but keeps its original position.
        LinkedHashMap keyValueList = new LinkedHashMap();

        Iterator iter = defs.iterator();
        while (iter.hasNext())
        {
            CoreNode node = (CoreNode)iter.next();
            String nodeKey = node.getAttribute(key);
            String nodeString = node.getAttribute(display);
            // The numeric NODE_TYPE attribute is narrowed to short and turned into a type name,
            // which is what the allowed rule is tested against.
            String nodeType = NodeType.toString((short)node.getIntAttribute(CoreNode.NODE_TYPE));
            // A child missing either attribute is dropped whatever the rule says.
            if (nodeKey != null && nodeString != null && elementIsAllowed(nodeType, allowedRuleString))
            {
                keyValueList.put(nodeKey, nodeString);
            }
        }

        return keyValueList;
    }



    public static final String ATTRIBUTEFORKEY="keyattr";
    public static final String ATTRIBUTEFORDISPLAY="displayattr";
    public static final String ALLOWEDRULESTRING="allowedrule";
}
