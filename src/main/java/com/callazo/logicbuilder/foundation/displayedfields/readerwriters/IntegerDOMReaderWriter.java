/*
 * Builds a new IntegerRule for each element, setting each bound only when its attribute is
 * present.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.IntegerRule;

import org.jdom.Element;

public class IntegerDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {

	public DisplayedFieldRule read(Element element)
	{
		IntegerRule rule = new IntegerRule();
		String min = element.getAttributeValue("minimum"); 
		String max = element.getAttributeValue("maximum");
		
		// Parse failures are not caught here: minimum="1.5" throws NumberFormatException to the
		// caller, and no rule is returned.
		if (min != null)
			rule.setMinimum(Integer.parseInt(min));
		if (max != null)
			rule.setMaximum(Integer.parseInt(max));
		
		return rule;
	}
}
