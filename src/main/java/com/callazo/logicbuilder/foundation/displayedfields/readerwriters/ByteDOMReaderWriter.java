/*
 * Builds a new ByteRule for each element, setting each bound only when its attribute is present.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.ByteRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class ByteDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {

	public DisplayedFieldRule read(Element element)
	{
		ByteRule rule = new ByteRule();
		String min = element.getAttributeValue("minimum"); 
		String max = element.getAttributeValue("maximum");
		
		// Both parses share one try, so a bad minimum also skips the maximum: minimum="x"
		// maximum="10" gives a rule with neither bound taken from the element.
		try
		{
			if (min != null)
				rule.setMinimum(Integer.parseInt(min));
			if (max != null)
				rule.setMaximum(Integer.parseInt(max));
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		return rule;
	}

}
