/*
 * Returns one BooleanRule for every element, ignoring the element's contents.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.BooleanRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class BooleanDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
	private BooleanRule booleanRule = new BooleanRule();
	public BooleanDOMReaderWriter() {}
	
	public DisplayedFieldRule read(Element element)
	{
		// The same instance, created with the reader, comes back on each call.
		return booleanRule;
	}
}
