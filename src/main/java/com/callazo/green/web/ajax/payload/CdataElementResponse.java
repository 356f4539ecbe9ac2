/*
 * Wraps a text string as one CDATA node under a CDATAROOT element, which
 * MessagePayload.setPayloadBean copies into the payload body through asElement.
 */
package com.callazo.green.web.ajax.payload;

import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.tree.FlyweightCDATA;
import org.dom4j.util.UserDataElement;

public class CdataElementResponse implements MessagePayloadableXmlElementInterface {
    
    // root element that wraps the CDATA node.
    private Element cdataRoot = new UserDataElement("CDATAROOT");
    
    public CdataElementResponse(String cdataText) {
        CDATA cdataElement = new FlyweightCDATA(cdataText);
        cdataRoot.add(cdataElement);
    }
    
    /**
     * Returns the held root itself, not a copy.
     */
    public Element asElement() {
        return cdataRoot;
    }
    
}
