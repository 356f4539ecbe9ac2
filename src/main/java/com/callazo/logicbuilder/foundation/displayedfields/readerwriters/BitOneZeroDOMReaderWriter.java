/*
 * Returns one BitOneZeroRule for every element, ignoring the element's contents.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.BitOneZeroRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class BitOneZeroDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
	private BitOneZeroRule bitRule = new BitOneZeroRule();
	public BitOneZeroDOMReaderWriter() {}
	
	public DisplayedFieldRule read(Element element)
	{
		// The same instance, created with the reader, comes back on each call.
		return bitRule;
	}
}
