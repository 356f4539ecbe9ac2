/*
 * Checks an XML stream against XML Schema with a SAX reader and collects every error, fatal error
 * and warning reported during the parse. validate turns on the validation features, passes schema
 * locations built from schemaLocs when a map was set, parses the stream, and then throws
 * SchemaValidationException with all collected messages if any were recorded. The messages live in
 * validationErrorMessages, which the inner handler writes to and validate replaces at the start of
 * each call, so one instance holds one run's results at a time.
 */
package com.callazo.green.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Validates XML input against XML schemas using SAX parsing.
 */
public class XmlSchemaValidator {

    private static final CJTrace trace = new CJTrace(XmlSchemaValidator.class);
    // Specify different xerces properties


    /**
     * Indicates whether or not the xml document is validated.
     */
    private static final String VALIDATE_XML_ID
            = "http://xml.org/sax/features/validation";

    /**
     * Indicates whether or not the xml document is validated against an xml schema
     */
    private static final String VALIDATE_XML_AGAINST_SCHEMA_ID
            = "http://apache.org/xml/features/validation/schema";


    /**
     * Specifies the locations of the schema files
     */
    private static final String EXTERNAL_SCHEMA_LOCATION_ID
            = "http://apache.org/xml/properties/schema/external-schemaLocation";

    /**
     * Maps each namespace to its schema file path; schemaLocation caches the joined property
     * string built from it.
     */
    private Map<String, String> schemaLocs = null;
    private String schemaLocation = null;

    /**
     * Contains error messages related to the xml being validated.
     */
    private StringBuffer validationErrorMessages;

    /**
     * Error handler responsible for capturing SAXParseExeptions.
     */
    ErrorHandler handler = new SchemaValidationErrorHandler();

    public XmlSchemaValidator() {
        validationErrorMessages = new StringBuffer();
    }

    public void setSchemaLocs(Map<String, String> schemaLocs) {
        this.schemaLocs = schemaLocs;
        // Clearing the cache makes the next getSchemaLocations call rebuild the string from the
        // new map.
        this.schemaLocation = null;
    }

    public void validateWithSAXParsing(InputStream input)
            throws ParserConfigurationException, SchemaValidationException {
        XMLReader reader;
        try {
            // The reader from XMLHelper carries its entity resolver, so entities outside the
            // xmlfiles directory also fail validation.
            reader = XMLHelper.getXMLReader();
        } catch (SAXException sax) {
            // Only the message survives this conversion; the original exception is not attached.
            throw new ParserConfigurationException(sax.getMessage());
        }
        validate(reader, input);
    }

    public void validate(XMLReader reader, InputStream input)
            throws ParserConfigurationException, SchemaValidationException {
        // A fresh buffer per call keeps messages from an earlier run out of this result; the
        // handler reads the field through the outer instance, so it writes into the new buffer.
        validationErrorMessages = new StringBuffer(100);

        try {
            reader.setFeature(VALIDATE_XML_ID, true);
            reader.setFeature(VALIDATE_XML_AGAINST_SCHEMA_ID, true);
            if (schemaLocs != null) {
                try {
                    // A SAXNotRecognizedException from setProperty is not caught here; it is a
                    // SAXException and so reaches the outer catch as a SchemaValidationException.
                    reader.setProperty(EXTERNAL_SCHEMA_LOCATION_ID, getSchemaLocations());
                } catch (SAXNotSupportedException snse) {
                    throw new ParserConfigurationException(snse.getMessage());
                }
            }
            reader.setErrorHandler(handler);

            // The handler methods never throw, so parsing goes on past recoverable errors and all
            // of them are gathered in one pass.
            reader.parse(new InputSource(input));
            // All three handler methods append, so a run that reports only warnings also fails.
            if (validationErrorMessages.length() > 0)
                throw new SchemaValidationException(validationErrorMessages.toString());
        } catch (SAXException | IOException sax) {
            if (trace.general)
                trace.error(sax.getMessage());

            // Messages collected before the parse failed are not added here; only the exception's
            // message is passed on.
            throw new SchemaValidationException(sax.getMessage());
        }
    }

    /**
     * Joins the map into "namespace file:path" pairs separated by single spaces, following the
     * map's iteration order: {"urn:a" -> "/s/a.xsd"} gives "urn:a file:/s/a.xsd". The result is
     * cached until setSchemaLocs replaces the map.
     */
    private String getSchemaLocations() {

        if (schemaLocs == null)
            return null;

        if (schemaLocation == null) {
            StringBuilder results = new StringBuilder(100);
            Iterator<Map.Entry<String, String>> iter = schemaLocs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String relPath = entry.getValue().toString();
                String urlString = "file:" + relPath;
                results.append(entry.getKey());
                results.append(' ');
                results.append(urlString);
                if (iter.hasNext())
                    results.append(" ");
            }
            schemaLocation = results.toString();
        }
        return schemaLocation;
    }

    private class SchemaValidationErrorHandler implements ErrorHandler {

        /**
         * Each message is written as a tab, then "(line:column) ", then the text and a newline,
         * e.g. "\t(12:5) msg\n".
         */
        public void error(SAXParseException e) {
            validationErrorMessages.append(
                    "\t("
                            + e.getLineNumber()
                            + ":"
                            + e.getColumnNumber()
                            + ") "
                            + e.getMessage()
                            + "\n");
        }

        public void fatalError(SAXParseException e) {
            validationErrorMessages.append(
                    "\t("
                            + e.getLineNumber()
                            + ":"
                            + e.getColumnNumber()
                            + ") "
                            + e.getMessage()
                            + "\n");
        }

        public void warning(SAXParseException e) {
            validationErrorMessages.append(
                    "\t("
                            + e.getLineNumber()
                            + ":"
                            + e.getColumnNumber()
                            + ") "
                            + e.getMessage()
                            + "\n");
        }
    }

    /**
     * The collected message list follows a fixed header line.
     */
    public static class SchemaValidationException extends CJException {
        public SchemaValidationException(String excList) {
            super(("XML file invalid due to - \n" + excList));
        }
    }
}
