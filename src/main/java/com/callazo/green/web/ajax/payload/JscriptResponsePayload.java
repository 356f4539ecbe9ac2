/*
 * Turns a script string into an XML-string payload, wrapped in an element named CDATA after
 * passing through CJIO.xml.
 */
package com.callazo.green.web.ajax.payload;

import com.callazo.green.common.CJIO;

public class JscriptResponsePayload implements MessagePayloadableXmlStringInterface {
    String jscriptReturnString = null;
    
    public JscriptResponsePayload(String input) {
        jscriptReturnString = input;
    }

    /**
     * The tags make an ordinary element named CDATA, not a CDATA section.
     */
    public String asXml() {
        StringBuffer buff = new StringBuffer();
        buff.append("<CDATA>");
        buff.append(CJIO.xml(jscriptReturnString));
        buff.append("</CDATA>");
        
        return buff.toString();
    }
    
}
