/*
 * Pairs a screen name with a dom4j element that holds the screen's markup, parsing that markup
 * from a string in the factory method.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.Dom4JUtility;

import org.dom4j.Element;

public class BacviewText implements Cloneable
{
	private String screenName;
	private Element text;
	
	/**
	 * Returns null when text is null or empty, or when Dom4JUtility.loadXMLDocumentFromString
	 * returns null, so callers must check the result.
	 */
	public static BacviewText createBacviewText(String screenName, String text)
	{
		BacviewText bacviewText = null;
		if (text != null && text.length() > 0)
		{
			Element textAsElement =	Dom4JUtility.loadXMLDocumentFromString(text);
			if (textAsElement != null)
				bacviewText = new BacviewText(screenName, textAsElement);
		}
		return bacviewText;
	}
	
	public BacviewText(String screenName, Element textAsElement)
	{
		this.screenName = screenName;
		this.text = textAsElement;
	}
	
	public String getScreenName()
	{
		return screenName;
	}
	
	public Element getText()
	{
		return text;
	}

    /**
     * The copy shares the same Element, so changes to the tree show through both objects.
     */
    public BacviewText clone() throws CloneNotSupportedException
    {
        super.clone();
        return new BacviewText(screenName, text);
    }
}
