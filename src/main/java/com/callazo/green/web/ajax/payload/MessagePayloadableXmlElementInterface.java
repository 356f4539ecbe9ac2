package com.callazo.green.web.ajax.payload;

import org.dom4j.Element;

/**
 * This interface is used when the client is warping una copia of a 
 * a standard delivery payload type but due to the number of diviations
 * from the normal flow they cannot implement the extenders of the default
 * payloads that supply specific behaviors.  Instead they will supply 
 * this marker interface to tell the system that they definitely have 
 * not strayed from the safe zone, they are providing well-formed
 * XML in their message body.  It may be any DOM element.
 *
 */

public interface MessagePayloadableXmlElementInterface {
    /**
     * The returned element is copied before insertion, so implementers may keep and reuse it; it
     * must be a well-formed element.
     */
    public Element asElement();
}
