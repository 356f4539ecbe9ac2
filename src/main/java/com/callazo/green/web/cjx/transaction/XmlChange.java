/*
 * Holds one row change as a dom4j element whose attributes carry the id, action, clone id and
 * flags, with child value elements and nested table elements. A row built from ids gets a fresh
 * detached element. A row built from a parsed element wraps that same element, so the setters
 * write into the parsed tree. Its value and table children are indexed once, into two lists, at
 * construction. Values added later with addValue reach the XML but not those lists. XmlChangeSet
 * builds these objects through its factory and serializes them by re-attaching their root
 * elements.
 */
package com.callazo.green.web.cjx.transaction;

import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.util.UserDataElement;

public abstract class XmlChange
{
    private Element changeRootElement = null;
    private ArrayList<XmlChangeValue> linearValueList = new ArrayList<XmlChangeValue>();
    private ArrayList<XmlChangeSet> linearTableList = new ArrayList<XmlChangeSet>();

    public XmlChange( String id, String action, String cloneId)
    {
        // Null or empty ids are skipped by setSimpleAttributeValue, so an absent clone id leaves
        // no attribute at all.
        changeRootElement = new UserDataElement( HierarchicalDatasetDescriptor.ROW_ELEMENT.toString());
        setId(id);
        setAction( action);
        setCloneId(cloneId);
    }

    public XmlChange( Element rowNode)
    {
        changeRootElement = rowNode;

        // Only direct children are scanned; element names are matched case-insensitively, and any
        // other child is left out of both lists.
        List childCellNodes = rowNode.elements();
        Iterator childNodeNodesIterator = childCellNodes.iterator();
        while ( childNodeNodesIterator.hasNext())
        {
            Element cellOrTableElement = (Element) childNodeNodesIterator.next();
            if ( cellOrTableElement.getName().equalsIgnoreCase( HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString()))
            {
                linearValueList.add( new XmlChangeValue( cellOrTableElement));
            }
            else if ( cellOrTableElement.getName().equalsIgnoreCase( HierarchicalDatasetDescriptor.TABLE_ELEMENT.toString()))
            {
                // A nested table's CHANGESET child is serialized and reparsed into its own
                // XmlChangeSet, whose table id is then forced to the table element's id attribute.
                linearTableList.add( new XmlChangeSet( cellOrTableElement.element(HierarchicalDatasetDescriptor.CHANGESET_ELEMENT.toString()).asXML(), cellOrTableElement.attributeValue( HierarchicalDatasetDescriptor.ID_ATTR.toString())));
            }
        }
    }

    public String getId()
    {
        return getSimpleAttributeValue( HierarchicalDatasetDescriptor.ID_ATTR.toString());
    }

    public void setId( String id)
    {
        setSimpleAttributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
    }

    public String getAction()
    {
        return getSimpleAttributeValue( HierarchicalDatasetDescriptor.ACTION.toString());
    }

    public void setAction( String action)
    {
        setSimpleAttributeValue(HierarchicalDatasetDescriptor.ACTION.toString(), action);
    }

    public String getCloneId()
    {
        return getSimpleAttributeValue( HierarchicalDatasetDescriptor.CLONEID_ATTR.toString());
    }

    public void setCloneId( String cloneId)
    {
        setSimpleAttributeValue(HierarchicalDatasetDescriptor.CLONEID_ATTR.toString(), cloneId);
    }

    public String getSibling()
    {
        return getSimpleAttributeValue( HierarchicalDatasetDescriptor.SIBLING_ATTR.toString());
    }

    public void setSibling( String sibling)
    {
        setSimpleAttributeValue(HierarchicalDatasetDescriptor.SIBLING_ATTR.toString(), sibling);
    }

    public String getReadonly()
    {
        return getSimpleAttributeValue( HierarchicalDatasetDescriptor.READONLY_ATTR.toString());
    }

    public void setReadonly( String readonly)
    {
        setSimpleAttributeValue(HierarchicalDatasetDescriptor.READONLY_ATTR.toString(), readonly);
    }

    public String getSelectable()
    {
        return getSimpleAttributeValue( HierarchicalDatasetDescriptor.SELECTABLE_ATTR.toString());
    }

    public void setSelectable( String selectable)
    {
        setSimpleAttributeValue(HierarchicalDatasetDescriptor.SELECTABLE_ATTR.toString(), selectable);
    }

    /**
     * Returns null when the attribute is absent.
     */
    private String getSimpleAttributeValue( String attrName)
    {
        return changeRootElement.attributeValue( attrName);
    }

    private void setSimpleAttributeValue( String attrName, String attrValue)
    {
        // Null or empty values leave any existing attribute unchanged, so no attribute can be
        // removed through the setters.
        if ( attrValue != null && attrValue.length() > 0)
        {
            changeRootElement.addAttribute(attrName, attrValue);
        }

    }

    public Element getChangeRootElement()
    {
        return changeRootElement;
    }
    /*
    * Add a primitive value to the change node
    * @Param primitiveId the Id of the primitive value we are adding to the change node
    * @Param primitiveValue the value we want to add to the change node for this primitive value defenition id
    */
    public XmlChange addValue(String primitiveId, String primitiveValue)
    {
        // The new element is appended to the root but not to linearValueList, so getValue and
        // getLinearValueList do not see it.
        Element value = getChangeRootElement().addElement(  HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString());
        value.addAttribute( HierarchicalDatasetDescriptor.ID_ATTR.toString(), primitiveId).setText(primitiveValue);
        // A null value is flagged with the isnull attribute, which
        // XmlChangeValue.getPrimitiveValue turns back into null.
        if ( primitiveValue == null)
            value.addAttribute( HierarchicalDatasetDescriptor.ISNULL_ATTR.toString(), "true");
        return this;
    }

    public Iterator getLinearValueListIterator()
    {
        return linearValueList.iterator();
    }
    public Iterator getLinearTableListIterator()
    {
        return linearTableList.iterator();
    }

    /**
     * Copies into a new array on each call, but the XmlChangeValue objects themselves are shared.
     */
    public XmlChangeValue[] getLinearValueList()
    {
        XmlChangeValue[] retVal = new XmlChangeValue[linearValueList.size()];
        for ( int i = 0; i <retVal.length; i++)
            retVal[i] = linearValueList.get(i);
        return retVal;
    }
    public XmlChangeSet[] getLinearTableList()
    {
        XmlChangeSet[] retVal = new XmlChangeSet[linearTableList.size()];
        for ( int i = 0; i <retVal.length; i++)
            retVal[i] = linearTableList.get(i);
        return retVal;
    }

    /**
     * True when at least one nested table was found at construction.
     */
    public boolean hasNestedChanges()
    {
        return linearTableList.size() > 0;
    }

    /**
     * Returns the first value whose id matches case-insensitively. It returns null both when no id
     * matches and when the matched value is flagged null.
     */
    public String getValue( String id)
    {
        for ( int i = 0; i < linearValueList.size(); i++)
        {
            XmlChangeValue value = linearValueList.get(i);
            if ( value.getPrimitiveId().equalsIgnoreCase(id))
            {
                return value.getPrimitiveValue();
            }
        }
        return null;
    }

    public String toString()
    {
        return changeRootElement.asXML();
    }


}
