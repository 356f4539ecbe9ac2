/*
 * Builds a new UnsignedIntegerRule for each element, setting each bound only when its attribute is
 * present.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.UnsignedIntegerRule;

import org.jdom.Element;

public class UnsignedIntDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {

	public DisplayedFieldRule read(Element element)
	{
		UnsignedIntegerRule rule = new UnsignedIntegerRule();
		String min = element.getAttributeValue("minimum"); 
		String max = element.getAttributeValue("maximum");
		
		// No sign check is made here: minimum="-5" parses to -5 and is passed to setMinimum as is,
		// and text that is not an integer throws NumberFormatException.
		if (min != null)
			rule.setMinimum(Integer.parseInt(min));
		if (max != null)
			rule.setMaximum(Integer.parseInt(max));
		
		return rule;
	}
}
