/*
 * Formats one node attribute as a bracketed text fragment for the debug view of a tree node.
 * getText reads the attribute from the node and can drop nulls. It replaces the raw value with a
 * readable form from getHumanReadableAttributeValue when one exists. It then labels the value with
 * the display name, with the attribute name, or with nothing when valueOnly is set, and
 * DebugNodeTypeAttributes joins these fragments for each node.
 */
package com.callazo.green.config.utility.preferences;

import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;

/**
 * An attribute we would want to display on a node / category in the tree with the Debug tab checked.
 */
public class DebugNodeAttribute {      
    private NodeAttribute attribute = null;
    private boolean valueOnly = false;
    private String attributeDisplayName = null;
    /**
     * When true, getText returns null for a missing value, so the fragment is left out instead of
     * showing null.
     */
    private boolean ignoreNulls = false;
    
    @SuppressWarnings("unused")
    private DebugNodeAttribute()
    {
    }
    
    public DebugNodeAttribute(NodeAttribute attribute)
    {
        this.attribute = attribute;
    }

    /**
     * Used by DebugNodeTypeAttributes.copyAttributes, so setter calls on the copy change only the
     * copy's fields.
     */
    public DebugNodeAttribute(DebugNodeAttribute duplicate)
    {
        this.attribute = duplicate.attribute;
        this.valueOnly = duplicate.valueOnly;
        this.attributeDisplayName = duplicate.attributeDisplayName;
    }

    public DebugNodeAttribute(NodeAttribute attribute, boolean valueOnly, String displayName, boolean ignoreNulls)
    {
        this.attribute = attribute;
        this.valueOnly = valueOnly;
        this.attributeDisplayName = displayName;
        this.ignoreNulls = ignoreNulls;
    }

    public NodeAttribute getAttribute()
    {
        return attribute;
    }
    
    public void setIgnoreNulls(boolean newValue)
    {
        ignoreNulls = newValue;
    }

    public String getText(CoreNode node)
    {
        String value = node.getAttribute(attribute);
        if(value == null && ignoreNulls)
            return null;
        String readableValue;
        if(value == null)
        {
            readableValue = "null";
        }
        else
        {
            // A null readable form means there is no better text, so the raw value is shown.
            readableValue = getHumanReadableAttributeValue(node, attribute, value);
            if(readableValue == null)
                readableValue = value;
        }
        
        // With readable value 42 and display name Ref this gives "[Ref=42] ", and with valueOnly
        // it gives "[42] "; the trailing space separates fragments once they are joined.
        if(valueOnly)
            return "[" + readableValue + "] ";
        else if(attributeDisplayName != null)
            return "[" + attributeDisplayName + "=" + readableValue + "] ";
        else
            return "[" + attribute.toString() + "=" + readableValue + "] ";
    }
    
    
    /**
     * Returns null when the raw value needs no translation. DBID and parent DBID are translated
     * only for computed ids. Node type, trees and child categories expect numeric text, and
     * parsing throws NumberFormatException otherwise. For a link attribute, the string held in the
     * node's database data is returned when it differs from value.
     */
    public String getHumanReadableAttributeValue(CoreNode node, NodeAttribute attribute, String value)
    {
        if(attribute == CoreNodeConstants.DBID || attribute == CoreNodeConstants.PARENT_DBID)
        {
            long id = Long.parseLong(value);
            if(CoreDbid.isComputedDbid(id))
                return CoreDbid.toString(id);
        }
        else if(attribute == CoreNodeConstants.NODE_TYPE)
        {
            return NodeType.toString((short)Integer.parseInt(value));
        }
        else if(attribute == CoreNodeConstants.TREES)
        {
            return TreeType.getDisplayNameForDebugPurposesOnly(Integer.parseInt(value));
        }
        else if(attribute == CoreNodeConstants.CHILDREN_CATS)
        {
            return NodeType.getCategoriesForDebugPurposes(Integer.parseInt(value));
        }
        else if(LinkTable.hasLinkAttribute(node, attribute))
        {
            String dbValue = node.getDbNodeData().getString(attribute, null);
            if(value.equals(dbValue))
                return null;
            else
                return dbValue;
        }

        return null;
    }

    /**
     * Label used when listing configured attributes; for example, an attribute with display name
     * Ref shows as its name followed by (Ref).
     */
    public String toString()
    {
        if(valueOnly)
            return attribute.toString() + " (Value Only)";
        else if(attributeDisplayName != null)
            return attribute.toString() + " (" + attributeDisplayName + ")";
        else
            return attribute.toString(); 
    }

    public boolean isValueOnly()
    {
        return valueOnly;
    }
    public void setValueOnly(boolean value)
    {
        valueOnly = value;
    }

    public String getAttributeDisplayName()
    {
        return attributeDisplayName;
    }
    /**
     * An empty name is stored as null, so getText and toString fall back to the attribute's own
     * name.
     */
    public void setAttributeDisplayName(String name)
    {
        if(name != null && name.equals(""))
            attributeDisplayName = null;
        else
            this.attributeDisplayName = name;
    }
    

}
