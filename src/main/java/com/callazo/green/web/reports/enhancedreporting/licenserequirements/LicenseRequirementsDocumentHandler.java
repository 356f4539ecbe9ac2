/*
 * Handles SAX events so that only the character text gathered inside "object" elements is written
 * out. Start tags produce no output. On each end tag, the buffer inherited from
 * XhtmlDocumentHandler is either streamed, when the tag is "object" in any letter case, or
 * discarded. The constructor passes only the output stream to the superclass and uses none of its
 * other arguments.
 */
package com.callazo.green.web.reports.enhancedreporting.licenserequirements;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlDocumentHandler;

import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LicenseRequirementsDocumentHandler extends XhtmlDocumentHandler {

	public LicenseRequirementsDocumentHandler(OutputStream xhtmlOStream,
			Operator operator, String displayName,
			CoreNode currentTreeLocation) throws CJException {
		super(xhtmlOStream);

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
	      // Clearing the buffer on every other end tag keeps text from surrounding elements out of
	      // the next object's output.
	      if (qName.equalsIgnoreCase("object"))
	            flushText();
      else
	            textBuffer.setLength(0);

	}

    @Override
    protected void flushText() throws SAXException {
    	// An empty buffer streams nothing; whitespace-only text passes this check and is streamed
    	// as an empty string after trim.
    	if (textBuffer.length() > 0) {
            streamText(textBuffer.toString().trim());
            textBuffer.setLength(0);
        }
    }

}
