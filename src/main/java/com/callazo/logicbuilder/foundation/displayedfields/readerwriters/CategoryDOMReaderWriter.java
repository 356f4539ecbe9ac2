/*
 * Returns one CategoryRule for every element, without reading the element.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.CategoryRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class CategoryDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
	private CategoryRule rule = new CategoryRule();
	
	public DisplayedFieldRule read(Element element) {
		// The instance is shared across all calls.
		return rule;
	}

}
