package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.DefaultReportSaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/*****************************************************************************************
 * This formatter forwards the SAX events it receives to all registered document handlers
 */

public class EchoFormatter extends Formatter {
	
    private static final CJTrace trace = new CJTrace(EchoFormatter.class);
	/**
	 * Every handler added here must be a DefaultReportSaxHandler, because each forwarding method
	 * casts to it and throws ClassCastException otherwise.
	 */
	List handlers = new ArrayList();
	
	/*************************************************************************************
	 * Constructor: Requires the services of a ReportContext object
	 * 
	 * @param rptContext				 Reference to ReportContext object
	 */
	protected EchoFormatter(ReportContext rptContext) {
		super(rptContext);		
	}

	/**
	 * Returns the report context associated with this formatter object
	 * 
	 * @return						The ReportContext object
	 */
	@Override
	public ReportContext getReportContext() {
		return reportContext;
	}
	
	/**
	 * Adds a document handler
	 * 
	 * @param handler				The document handler
	 */
	@Override
	public void setDocumentHandler(ContentHandler handler) {
		handlers.add(handler);
	}
	/**
	 * Process the starting XML element
	 * 
	 * @param namespaceURI			The element namespace URI
	 * @param localName				The element local name
	 * @param qName					The element qualified name
	 * @param atts					The elements attributes
	 * 
	 * @throws SAXException			SAX error
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		// The trace check comes first so the message string is built only when general tracing is
		// on.
		if (trace.general) trace.info("EchoFormatter::startElement:[" + localName + "]");
		
		for (int i=0; i < handlers.size(); i++) {
			DefaultReportSaxHandler handler = (DefaultReportSaxHandler) handlers.get(i);
			handler.startElement(namespaceURI,localName,qName,atts);
		}
	
	}
	/**
	 * Process the ending XML element
	 * 
	 * @param namespaceURI			The element namespace URI
	 * @param localName				The element local name
	 * @param qName					The element qualified name
	 * 
	 * @throws SAXException			SAX error	
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if (trace.general) trace.info("EchoFormatter::endElement:[" + localName + "]");
	
		for (int i=0; i < handlers.size(); i++) {
			DefaultReportSaxHandler handler = (DefaultReportSaxHandler) handlers.get(i);
			handler.endElement(namespaceURI,localName,qName);
		}
	}
	/**
	 * Process the elements contents
	 * 
	 * @param chars					The text buffer
	 * @param offset				Offset of text in buffer
	 * @param length				Length of the text in the buffer
	 * 
	 * @throws SAXException			SAX error 
	 */
	@Override
	public void characters(char[] chars, int offset, int length) throws SAXException {
		
		// Builds a String from the whole chunk only when tracing is on. Handlers all receive the
		// same array, so none of them should modify it.
		if (trace.general) trace.info("EchoFormatter::characters:[" + new String(chars,offset,length) + "]");
		
		for (int i=0; i < handlers.size(); i++) {
			DefaultReportSaxHandler handler = (DefaultReportSaxHandler) handlers.get(i);
			handler.characters(chars,offset,length);
		}
	}
	/**
	 * Start of the output document
	 * 
	 * @throws SAXException			SAX error	
	 */
	@Override
	public void startDocument() throws SAXException {
		
		if (trace.general) trace.info("EchoFormatter::startDocument");
		
		for (int i=0; i < handlers.size(); i++) {
			DefaultReportSaxHandler handler = (DefaultReportSaxHandler) handlers.get(i);
			handler.startDocument();
		}	
	}	
	
	/**
	 * End of the output document
	 * 
	 * @throws SAXException			SAX error	
	 */
	@Override
	public void endDocument() throws SAXException {
		
		if (trace.general) trace.info("EchoFormatter::endDocument");
		
		for (int i=0; i < handlers.size(); i++) {
			DefaultReportSaxHandler handler = (DefaultReportSaxHandler) handlers.get(i);
			handler.endDocument();
		}	
	}	
	
	/*************************************************************************************
	 * Not supported by this formatter
	 * 
	 * @param listItemNode				JDOM representing the line item to format
	 * @param datasourceLayout			Reference to the report layout
	 * @param level						Depth of the line item in the set of records
	 * 
	 * @throws CJException				Always
	 */		
	@Override
	protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException {
		throw new CJException("Method not implemented");
	}
}
