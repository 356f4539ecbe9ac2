/*
 * Builds an ArrayRule from the element's maxlength attribute, making a new rule on each call.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.ArrayRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class ArrayDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
	public static final String MAXIMUM_LENGTH_ATTRIBUTE = "maxlength";
	
	public DisplayedFieldRule read(Element element)
	{
		String lengthText = element.getAttributeValue(MAXIMUM_LENGTH_ATTRIBUTE);
		// Stays 0 when maxlength is absent or not an integer, so maxlength="abc" prints a stack
		// trace and yields ArrayRule(0).
		int length = 0;
		
		try
		{
			if (lengthText != null){
				length = Integer.parseInt(lengthText);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new ArrayRule(length);
	}
}
