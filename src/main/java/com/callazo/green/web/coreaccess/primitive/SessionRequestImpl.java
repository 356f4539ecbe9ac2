/*
 * Reads the scheme and port from the XML parameters named scheme and localport; getLocalPort
 * throws NumberFormatException when localport is missing or not a number.
 */
package com.callazo.green.web.coreaccess.primitive;

import org.dom4j.Element;

public class SessionRequestImpl extends XmlPrimitiveParameters implements SessionRequest {
    public SessionRequestImpl(final Element element) {
        super(element);

    }

    public int getLocalPort() {
        return Integer.parseInt(getParameter("localport"));
    }

    public String getScheme() {
        return getParameter("scheme");
    }
}
