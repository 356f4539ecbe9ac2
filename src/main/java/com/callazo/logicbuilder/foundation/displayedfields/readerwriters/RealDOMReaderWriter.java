/*
 * Builds a new RealRule for each element, setting each bound only when its attribute is present.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.RealRule;

import org.jdom.Element;

public class RealDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {

	public DisplayedFieldRule read(Element element)
	{
		RealRule rule = new RealRule();
		String min = element.getAttributeValue("minimum"); 
		String max = element.getAttributeValue("maximum");
		
		// Float.parseFloat accepts forms such as "2.5" or "1e3"; unparsable text throws
		// NumberFormatException out of read.
		if (min != null)
			rule.setMinimum(Float.parseFloat(min));
		if (max != null)
			rule.setMaximum(Float.parseFloat(max));
		
		return rule;
	}
}
