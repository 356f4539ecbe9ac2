package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The handlers a SAX parse through {@link CoreXml#parse} installs on its reader (a null part keeps
 * the reader's default), plus the errors found while parsing.
 */
public interface XmlHandler
{
    /**
     * Each getter may return null, and that part of the reader keeps its own default.
     */
    ContentHandler getContentHandler();

    DTDHandler getDTDHandler();

    EntityResolver getEntityResolver();

    ErrorHandler getErrorHandler();

    /** Sets reader properties and features before the parse starts. */
    void setPropertiesAndFeatures(XMLReader reader) throws SAXException;

    /** Called once the parse has ended, normally or not. */
    void parsingFinshed();

    /**
     * Read once the parse has ended, together with getParseException for the first error found.
     */
    boolean hasParseErrors();

    /** The first error found, or null. */
    CJException getParseException();
}
