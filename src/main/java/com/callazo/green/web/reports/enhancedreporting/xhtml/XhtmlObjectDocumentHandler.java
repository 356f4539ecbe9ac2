package com.callazo.green.web.reports.enhancedreporting.xhtml;

import com.callazo.green.common.CJException;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;

import java.io.OutputStream;
import java.io.Writer;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XhtmlObjectDocumentHandler extends XhtmlDocumentHandler {

	private final ReportContext reportContext;

	private static final String OBJECT = "object";
	private static final String STYLE = "style";
	private static final String STYLE_VALUE = "display: none";

	public XhtmlObjectDocumentHandler(OutputStream xhtmlOStream, ReportContext reportContext) throws CJException {
		super(xhtmlOStream);
		this.reportContext = reportContext;
	}

	public XhtmlObjectDocumentHandler(Writer xhtmlWriter, ReportContext reportContext){
		super(xhtmlWriter);
		this.reportContext = reportContext;
	}

	public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
		// The element check uses localName, or qName when localName is empty. A parser that passes an
		// empty localName and puts the name in qName still triggers the hidden element.
		if((localName.length() == 0 ? qName : localName).equalsIgnoreCase("html")){
			// before we close the html tag, the hidden object element is emitted
			createHiddenObjectElement();
		}

		super.endElement(namespaceUri, localName, qName);
	}

	private void createHiddenObjectElement() throws SAXException {
		try {
			String requirements = (String) reportContext.getMetaInfDocument().getProperty(OBJECT);
			// The hidden element is written only if the meta-inf document has an "object"
			// property. If reading that property throws CJException, it is skipped silently.
			if(requirements != null){
				AttributesImpl attributes = new AttributesImpl();
				// hidden html
				attributes.addAttribute("", STYLE, OBJECT, STYLE, STYLE_VALUE);
				startElement("", OBJECT, OBJECT, attributes);
				// The requirements text is written as given, without escaping, so any markup in it
				// passes into the output unchanged.
				streamText(requirements);
				endElement("", OBJECT, OBJECT);
			}
		} catch (CJException e) {
		}        
	}
}
