/*
 * Returns an AlarmTextRule for any displayed-field element without reading the element.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.AlarmTextRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class AlarmTextDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter {
    /**
     * Created once per reader, so every read call returns this same instance.
     */
    AlarmTextRule rule = new AlarmTextRule();

    @Override
    public DisplayedFieldRule read(Element element) {
        return rule;
    }
}
