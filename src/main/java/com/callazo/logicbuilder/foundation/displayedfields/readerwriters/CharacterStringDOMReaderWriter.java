/*
 * Builds a new CharacterStringRule from the maxlength attribute and a warning flag taken from
 * reference-name.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.validation.displayedfields.CharacterStringRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class CharacterStringDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {

	public DisplayedFieldRule read(Element element)
	{
		// -1 is passed to JDomUtility.getAttributeAsInt as the fallback value.
		int maximumLength = JDomUtility.getAttributeAsInt(element, "maxlength", -1);
		return new CharacterStringRule(maximumLength,isWarning(element));
	}

    private boolean isWarning(Element element) {
        String referenceName = element.getAttributeValue("reference-name");
        // True only for description, inactive_text or active_text; reference-name must be present,
        // because a null referenceName makes equals throw NullPointerException.
        return referenceName.equals("description") || referenceName.equals("inactive_text") || referenceName.equals("active_text");
    }
}
