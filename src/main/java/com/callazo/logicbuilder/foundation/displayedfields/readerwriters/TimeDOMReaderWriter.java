/*
 * Returns one TimeRule for every element, without reading the element.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.TimeRule;

import org.jdom.Element;

public class TimeDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
	private TimeRule rule = new TimeRule();
	
	public DisplayedFieldRule read(Element element) {
		// The instance is shared across all calls.
		return rule;
	}

}
