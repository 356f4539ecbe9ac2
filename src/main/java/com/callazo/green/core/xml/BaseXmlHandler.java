/*
 * Base SAX handler that serves as its own content, entity and error handler and leaves DTD
 * handling unset. CoreXml.parse installs each non-null handler on the reader, calls
 * setPropertiesAndFeatures, parses, and then calls parsingFinshed even when parsing fails. By
 * default it reports no parse errors, so subclasses that collect errors override the error
 * methods.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseXmlHandler extends DefaultHandler implements XmlHandler, EntityResolver {

    private static final String CJGREEN_DTD = "cjgreen.dtd";
    private static final String PROPERTIES_ENT = "properties.ent";
    /**
     * Entity names are tried in order, and the first one found inside the system ID wins.
     */
    private static String[] ENTITY_LIST = new String[]{CJGREEN_DTD, PROPERTIES_ENT};

    @Override
    public ContentHandler getContentHandler() {
        return this;
    }

    @Override
    public DTDHandler getDTDHandler() {
        // Returning null makes CoreXml.parse skip setDTDHandler.
        return null;
    }

    @Override
    public EntityResolver getEntityResolver() {
        return this;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return this;
    }

    @Override
    public void setPropertiesAndFeatures(XMLReader reader) throws SAXException {
        // Nothing to do in base class
    }

    @Override
    public void parsingFinshed() {
        // Nothing to do in base class
    }

    /**
     * When this returns true, CoreXml.parse throws CoreXmlParsingException using
     * getParseException's message, or a generic message if that exception is null.
     */
    @Override
    public boolean hasParseErrors() {
        return false;
    }

    @Override
    public CJException getParseException() {
        return null;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        for (int i = 0; i < ENTITY_LIST.length; i++) {
            String testEntity = ENTITY_LIST[i];
            // This is a substring match, so any system ID containing cjgreen.dtd, whatever its
            // directory, resolves to the local file.
            if (systemId.indexOf(testEntity) != -1) {
                try {
                    File file = new File(CJProductDirectories.getXmlfilesDir(), testEntity);
                    FileReader reader = new FileReader(file);
                    InputSource rval = new InputSource(reader);
                    return rval;
                } catch (FileNotFoundException e) {
                    // CoreXml.parse unwraps this and rethrows it as CoreXmlParsingException with
                    // the FileNotFoundException as its cause.
                    throw new SAXException(e);
                }
            }
        }
        // no match, so do default behavior
        return null;
    }
}
