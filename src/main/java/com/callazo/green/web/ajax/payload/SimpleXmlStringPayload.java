package com.callazo.green.web.ajax.payload;

/**
 * Used when enclosing a less-than-a-document-sized sub-peice of XMl at the response level.
 * Thsi may be confused sometimes with the apparent type-less-ness of a represnetaiton of a jvascript snipped which is typeless
 * by nature.
 *
 */

public class SimpleXmlStringPayload implements MessagePayloadableXmlStringInterface {
    String stringifedXml;

    public SimpleXmlStringPayload(String stringifedXml) {
        super();
        this.stringifedXml = stringifedXml;
    }

    public String asXml() {
        // Null becomes an empty string here, which fails to parse when read as an XML request
        // payload.
        return stringifedXml == null ? "" : stringifedXml;
    }
    
    public String toString() {
        // Unlike asXml, null prints as the text "null" for display only.
        return stringifedXml == null ? "null" : stringifedXml;
    }

}
