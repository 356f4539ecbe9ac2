/*
 * Contract for turning a displayed-field XML element into a DisplayedFieldRule; implementations
 * may share one rule or build one per call.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public interface DisplayedFieldRuleDOMReaderWriter {
	public DisplayedFieldRule read(Element element);
}
