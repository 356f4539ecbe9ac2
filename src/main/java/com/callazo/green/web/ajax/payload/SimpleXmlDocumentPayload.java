package com.callazo.green.web.ajax.payload;

import org.dom4j.Document;

/**
 * Used when enclosing an entire document as the response to some requet,
 * rather than a sub-piece of it.
 *
 */

public class SimpleXmlDocumentPayload implements MessagePayloadableXmlDocumentInterface {
    org.dom4j.Document xmlDocument;

    public SimpleXmlDocumentPayload(org.dom4j.Document xmlDocument) {
        super();
        // The document is stored by reference; only its root is copied when it is placed into a
        // payload.
        this.xmlDocument = xmlDocument;
    }

    public org.dom4j.Document asDocument() {
        return this.xmlDocument;
    }

}
