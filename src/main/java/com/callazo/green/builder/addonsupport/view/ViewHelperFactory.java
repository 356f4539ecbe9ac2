/*
 * Makes the parsing helpers: a CJVReader bound to the shared control-reader registry, and a SAX
 * builder configured to skip external entities and DTDs.
 */
package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReaderRegistry;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class ViewHelperFactory {
    private ControlInfoReaderRegistry controlInfoReaderRegistry;

    public ViewHelperFactory(ControlInfoReaderRegistry controlInfoReaderRegistry) {
        this.controlInfoReaderRegistry = controlInfoReaderRegistry;
    }

    public CJVReader createCjvReader(Document cjvDocument, DataInputter dataInputter) {
        // A null document gives a null reader; ViewFileBuilder.populate then returns null.
        if (cjvDocument == null) {
            return null;
        }
        return new CJVReader(cjvDocument, dataInputter, controlInfoReaderRegistry);
    }

    public SAXBuilder createSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs from the parsed document
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature is specific to the Apache Xerces parser.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }
}
