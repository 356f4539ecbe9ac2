/*
 * Reads one value element of a row change: its id, expression and readonly attributes and its
 * text, with the isnull attribute mapped to a null value. It either wraps a parsed element or
 * builds a detached one.
 */
package com.callazo.green.web.cjx.transaction;

import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;

import org.dom4j.Element;
import org.dom4j.util.UserDataElement;

public class XmlChangeValue
{
    private Element changeValueElement = null;

    public XmlChangeValue( String primitiveId, String primitiveValue)
    {
        changeValueElement = new UserDataElement(  HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString());
        changeValueElement.addAttribute( HierarchicalDatasetDescriptor.ID_ATTR.toString(), primitiveId);
        // A null value gets no text and no isnull flag, so it does not read back as null.
        if ( primitiveValue != null)
            changeValueElement.setText( primitiveValue);
    }

    public XmlChangeValue( Element changedValueNode)
    {
        changeValueElement = changedValueNode;
    }

    public String getPrimitiveId()
    {
        return changeValueElement.attributeValue( HierarchicalDatasetDescriptor.ID_ATTR.toString());
    }

    public String getExpression()
    {
        return changeValueElement.attributeValue( HierarchicalDatasetDescriptor.EXPRESSION_ATTR.toString());
    }


    public String getPrimitiveValue()
    {
        String isNull = changeValueElement.attributeValue( HierarchicalDatasetDescriptor.ISNULL_ATTR.toString());
        // Only the exact string "true" marks a null value.
        if ( isNull != null && isNull.equals("true")) return null;
        return changeValueElement.getText();
    }

    public String getReadonly()
    {
        return changeValueElement.attributeValue( HierarchicalDatasetDescriptor.READONLY_ATTR.toString());
    }


    public String toString()
    {
        if ( changeValueElement != null) return changeValueElement.asXML();
        else return "[null]";
    }

}
