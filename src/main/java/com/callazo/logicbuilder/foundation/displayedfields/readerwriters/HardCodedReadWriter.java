/*
 * Returns the rule given to its constructor for every element, so any existing rule can be used
 * wherever a reader is expected.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class HardCodedReadWriter implements DisplayedFieldRuleDOMReaderWriter {

	private DisplayedFieldRule rule;
	
	public HardCodedReadWriter(DisplayedFieldRule rule){
		this.rule = rule;
	}
	public DisplayedFieldRule read(Element element) {
		return rule;
	}
}
