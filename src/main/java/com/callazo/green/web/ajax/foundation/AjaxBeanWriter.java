/*
 * Betwixt SAX bean writer that removes every attribute whose value is the marker %%%ABSENT%%%
 * (compared ignoring case) before each element start is passed on to the parent writer.
 */
package com.callazo.green.web.ajax.foundation;

import com.callazo.green.common.CJTrace;

import org.apache.commons.betwixt.io.SAXBeanWriter;
import org.apache.commons.betwixt.io.WriteContext;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class AjaxBeanWriter extends SAXBeanWriter {

    private static final CJTrace trace = new CJTrace(AjaxBeanWriter.class);

    public AjaxBeanWriter(ContentHandler contentHandler) {
        super(contentHandler);
    }

    protected void startElement(WriteContext writeContext, String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {

        // Works on a copy, so removals never touch the caller's attribute list.
        AttributesImpl allAttrs = new AttributesImpl(attributes);
        String nextValue;
        try {
            // drop attributes whose value marks them as absent
            int curAttr = 0;
            // The index advances only when nothing is removed, because a removal shifts later
            // attributes down: with a, marker b, c, removing b at 1 moves c to 1, which is checked
            // next.
            while(curAttr<allAttrs.getLength()){
                nextValue = allAttrs.getValue(curAttr);
                if(nextValue.equalsIgnoreCase("%%%ABSENT%%%")){
                    allAttrs.removeAttribute(curAttr);
                } else {
                    curAttr +=1;
                }
            }
        } catch (Exception e) {
            throw new SAXException(e);
        }
        try {
            super.startElement(writeContext, namespaceURI, localName, qName, allAttrs);
        } catch (SAXException e) {
            throw e;
        }
    }

}
