/*
 * Builds query parameters from XML given as a string or a stream, parsed with SecureXmlReader. It
 * points the inherited parent element at the document's root, so the base-class methods work on
 * its PARAM children. A null, empty or unparsable source falls back to an empty QUERY document.
 * The root's name attribute gives the query name, and asXml serialises the whole document,
 * including parameters added or removed since parsing.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.util.SecureXmlReader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public class QueryParameters extends QueryParameterBase {
    private static final CJTrace trace = new CJTrace(QueryParameters.class);
    Map queryParameters = new HashMap();

    private Document xmlDocumentOfQueryParameters = null;

    public QueryParameters() {
        initialize(null);
    }

    public QueryParameters(String xmlStringOfQueryParameters) {
        initialize(xmlStringOfQueryParameters);
    }

    public QueryParameters(InputStream sourceOfDefiningXml) {
        try {
        	SecureXmlReader reader = new SecureXmlReader();
			try {
				xmlDocumentOfQueryParameters = reader.read( sourceOfDefiningXml );
			} catch (DocumentException e) {
				 if (trace.general) {
					 trace.error("Error reading query input stream:", e);
					 }
				}
			// Reached both when reading failed and when it returned no document, so the query
			// starts empty rather than absent.
			if (xmlDocumentOfQueryParameters == null) {
            	xmlDocumentOfQueryParameters = reader.read( "<QUERY/>" );
            	}
		} catch (DocumentException e) {
			 if (trace.general) {
				 trace.error("Error reading query input stream:", e);
				 }
		} catch (Throwable th) {
			 if (trace.general) {
				 trace.error("Unexpected exception:", th);
				 }
		}
        parentElement = xmlDocumentOfQueryParameters.getRootElement();

    }

    private void initialize(String xmlStringOfQueryParameters) {
        try {
            // Null and empty strings go straight to the empty QUERY document.
            if(xmlStringOfQueryParameters == null || xmlStringOfQueryParameters.length() < 1) {
                xmlStringOfQueryParameters = "<QUERY/>";
            }

            SecureXmlReader reader = new SecureXmlReader();
            xmlDocumentOfQueryParameters = reader.read(xmlStringOfQueryParameters);
            parentElement = xmlDocumentOfQueryParameters.getRootElement();

        } catch (DocumentException e) {
			 if (trace.general) {
				 trace.error("Error parsing query parameters:", e);
				 }
            // Retries once with the empty document; the comparison stops the recursion if even
            // that parse fails.
            if (!"<QUERY/>".equals(xmlStringOfQueryParameters)) {
                initialize("<QUERY/>");
            }
        }
    }

    public String getQueryName() {
        String queryName = xmlDocumentOfQueryParameters.getRootElement().attributeValue("name");
        // A missing name attribute is reported as an empty string.
        return queryName == null ? "" : queryName;
    }

    public String asXml() {
        return xmlDocumentOfQueryParameters.asXML();
    }
}
