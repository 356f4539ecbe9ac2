/*
 * Picks one of two rule instances that live as long as this reader, based on the element's
 * real-editor-type attribute.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.validation.displayedfields.BitOneZeroRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.BitRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class BitDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {

    private BitOneZeroRule bitOneZeroRule = new BitOneZeroRule();
    private BitRule bitRule = new BitRule();

    @Override
    public DisplayedFieldRule read(Element element) {
        String editAsOneZero = element.getAttributeValue("real-editor-type");

        // Comparing from the EditorType constant's string keeps a missing attribute (null) from
        // throwing; any other value, or none, falls through to the plain bit rule.
        if (EditorType.BIT_ONE_ZERO.toString().equals(editAsOneZero)) {
            return bitOneZeroRule;
        } else {
            return bitRule;
        }
    }

}
