package com.callazo.green.web.ajax.payload;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.util.SecureXmlReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * This class wraps a request payload given as an XML string. The parsed
 * root element is added to the payload body as-is.
 *
 */

public class OpaqueXmlRequestPayload extends MessagePayload {
    /**
     * This class-level tracer is separate from the parent's, so errors here are logged under this
     * class.
     */
    private static final CJTrace trace = new CJTrace(OpaqueXmlRequestPayload.class);

    /**
     * @param queryXmlAsString
     */
    protected OpaqueXmlRequestPayload(String queryXmlAsString) {
        processInput(queryXmlAsString);
    }
    
    private void processInput(String in) {
        // Null or empty input leaves body empty, and getContentRoot then returns null.
        if (in != null && !in.equalsIgnoreCase("")) {
        
        try {
            SecureXmlReader reader = new SecureXmlReader();
        Document parsedXML = reader.read(in);
        
        // A parse failure is only logged, leaving an empty body instead of throwing; the root is
        // attached without copying, so the parsed document no longer owns it.
        body.add(parsedXML.getRootElement());
            
        } catch (DocumentException e) {
            trace.error("Fatal exception when building the incoming payload dom.", e);
        }
        }
    }

    
}
