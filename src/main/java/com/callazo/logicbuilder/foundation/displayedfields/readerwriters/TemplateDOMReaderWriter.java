/*
 * Returns one TemplateRule for every element, ignoring the element's contents.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.TemplateRule;

import org.jdom.Element;

public class TemplateDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
	private TemplateRule rule = new TemplateRule();
	public TemplateDOMReaderWriter(){}
	
	public DisplayedFieldRule read(Element element)
	{
		// The same instance, created with the reader, comes back on each call.
		return rule;
	}
}
