/*
 * Turns dom4j elements into XPath steps that name XHTML inputs and spans by an identifying
 * attribute.
 */
package com.callazo.salamander.common;

import org.dom4j.Element;

public class XHtmlDifferences extends Dom4JDifferences
{
    @Override
    protected String getElementNameInXPath(Element element)
    {
        String tagName = element.getName();
        String elementAsString = tagName;

        String attributeName = "";
        if (tagName.equalsIgnoreCase("input"))
            attributeName = "id";
        else if (tagName.equalsIgnoreCase("span"))
            attributeName = "inputid";

        // An input with id x becomes input[@id='x'], and a span that has an inputid becomes
        // span[@inputid='…'].
        String attributeValue = element.attributeValue(attributeName);
        if (attributeValue != null)
        {
            elementAsString += "[@" + attributeName + "='" + attributeValue + "']";
        }

        return elementAsString;
    }
}
