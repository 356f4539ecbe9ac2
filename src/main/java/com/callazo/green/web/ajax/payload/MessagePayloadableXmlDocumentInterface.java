package com.callazo.green.web.ajax.payload;

import org.dom4j.Document;

/**
 * This interface is specifcally for the case when there is an incoming
 * message our it is actually a well-formed structured XML document from
 * the get-go.
 *
 */

public interface MessagePayloadableXmlDocumentInterface {
    /**
     * The root element of this document is copied into the payload body; the document itself is
     * not attached.
     */
    public org.dom4j.Document asDocument();
}
