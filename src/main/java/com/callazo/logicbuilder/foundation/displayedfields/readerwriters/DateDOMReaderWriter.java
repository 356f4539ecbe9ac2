/*
 * Returns one DateRule for every element, without reading the element.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DateRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class DateDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
	private DateRule rule = new DateRule();
	
	public DisplayedFieldRule read(Element element) {
		// The instance is shared across all calls.
		return rule;
	}

}
