/*
 * Returns one URLRule for every element, without reading the element.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.URLRule;

import org.jdom.Element;

public class URLDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
	private URLRule rule = new URLRule();
	
	public DisplayedFieldRule read(Element element) {
		// The instance is shared across all calls.
		return rule;
	}

}
