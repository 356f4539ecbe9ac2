/*
 * Changes how Dom4JDifferences names an element in an XPath, keying it on an identifying
 * attribute.
 */
package com.callazo.salamander.common;

import org.dom4j.Element;

public class PddDifferences extends Dom4JDifferences
{
	public PddDifferences() {
		super();
	}
	
	protected String getElementNameInXPath(Element element)
	{
		String tagName = element.getName();
		String elementAsString = tagName;
		
		String attributeName = "";
		if(tagName.equalsIgnoreCase("icecategory"))
			attributeName = "ice_category";
		else
			attributeName = "reference_name";
		
		String attributeValue = element.attributeValue(attributeName);
		if(attributeValue != null)
			elementAsString += "[@" + attributeName + "='" + attributeValue + "']";
		
		return elementAsString;
	}
}
