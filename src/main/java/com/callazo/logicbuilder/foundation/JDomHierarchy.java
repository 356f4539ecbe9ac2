/*
 * Wraps a JDOM Element as a Hierarchy node, and each navigation call wraps the element it finds in
 * a new JDomHierarchy. Wrappers returned by separate calls are therefore different objects sharing
 * one element, and every write goes straight to the underlying JDOM tree.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JDomHierarchy implements Hierarchy
{
    private org.jdom.Element element;

    public JDomHierarchy(org.jdom.Element element)
    {
        this.element = element;
    }

    public Hierarchy getParent()
    {
        // At the root, or when detached, the parent is not an Element, and null is returned.
        Object parent = element.getParent();
        if (!(parent instanceof org.jdom.Element))
            return null;
        return new JDomHierarchy((org.jdom.Element)parent);
    }

    /**
     * Returns the first direct child with the given name in document order, or null; the loop
     * stops at the first match.
     */
    public Hierarchy getChild(String childName)
    {
        org.jdom.Element child = null;
        for (Iterator iter = element.getChildren().iterator(); iter.hasNext() && child == null;)
        {
            child = (org.jdom.Element)iter.next();
            if (!child.getName().equals(childName))
                child = null;
        }
        if (child == null)
            return null;
        return new JDomHierarchy(child);
    }

    public Hierarchy getChild(int index)
    {
        // An out-of-range index gives null instead of throwing.
        if (index< 0 || index>=element.getChildren().size())
            return null;

        org.jdom.Element child = (org.jdom.Element)element.getChildren().get(index);
        return new JDomHierarchy(child);
    }

    @SuppressWarnings("unchecked")
    public List getChildren()
    {
        // A new list is built on each call, so changing it does not touch the element's children.
        List<Hierarchy> result = new ArrayList<Hierarchy>();
        for (Iterator<org.jdom.Element> iter = element.getChildren().iterator(); iter.hasNext();)
        {
            org.jdom.Element child = iter.next();
            result.add(new JDomHierarchy(child));
        }
        return result;
    }


    public String getName()
    {
        return element.getName();
    }


    public String getValue()
    {
        // JDOM getText returns only the text held directly by this element, not text inside its
        // children.
        return element.getText();
    }

    public void setValue(String value)
    {
        element.setText(value);
    }


    public String getAttribute(String attributeName)
    {
        return element.getAttributeValue(attributeName);
    }


    public void setAttribute(String attributeName, String value)
    {
        element.setAttribute(attributeName, value);
    }


    @SuppressWarnings("unchecked")
    public List<String> getAttributeNames()
    {
        List<String> result = new ArrayList<String>();
        for (Iterator<org.jdom.Attribute> iter = element.getAttributes().iterator(); iter.hasNext();)
        {
            org.jdom.Attribute attribute = iter.next();
            result.add(attribute.getName());
        }
        return result;
    }


    public Hierarchy createChild(String tagName)
    {
        org.jdom.Element child = new org.jdom.Element(tagName);
        // The new child is appended as the last content of this element.
        element.addContent(child);
        return new JDomHierarchy(child);
    }


    public Hierarchy getChild(String tagName, String attributeName, String attributeValue)
    {
        org.jdom.Element child = JDomUtility.getChild(element, tagName, attributeName, attributeValue);
        if (child == null) return null;
        return new JDomHierarchy(child);
    }

	public org.jdom.Element getElement()
	{
		return element;
	}

	/**
	 * Shows only the opening tag and attributes: an element a with x="1" and no children gives <a
	 * x="1" />, and with children gives <a x="1" >.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('<').append(element.getName()).append(' ');
		for (Iterator iter = element.getAttributes().iterator(); iter.hasNext();)
		{
			org.jdom.Attribute attribute = (org.jdom.Attribute)iter.next();
			sb.append(attribute.getName()).append("=\"").append(attribute.getValue()+"\" ");
		}
		if (element.getChildren().isEmpty())
			sb.append("/>");
		else
			sb.append('>');
		return sb.toString();
	}
}
