package com.callazo.green.web.util;

import com.callazo.green.common.CJProduct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;

import org.apache.axis.utils.DefaultEntityResolver;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Builds a fresh dom4j SAXReader with restricted XML processing for each read.
 */
public class SecureXmlReader
{

    /**
     * @see org.dom4j.io.SAXReader#read(InputStream)
     *
     * @param xmlInput an InputStream containing UTF-8 encoded XML data
     * @return Document
     * @throws DocumentException if exception occurs during construction of SAXReader or while reading from the stream.
     */
    public Document read(InputStream xmlInput) throws DocumentException {
        SAXReader reader = new SAXReader();
        reader.setEncoding("UTF-8");
        try {
            // If the parser lacks this feature, a fault is logged and the two settings below are
            // still applied.
            reader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (SAXException e) {
            CJProduct.logFault("Cannot set XMLConstants.FEATURE_SECURE_PROCESSING", e);
            // don't fail; continue with the remaining security settings
        }
        reader.setIncludeExternalDTDDeclarations(false);
        reader.setEntityResolver(new DefaultEntityResolver());

        return reader.read(xmlInput);
    }

    /**
     * @see org.dom4j.io.SAXReader#read(InputStream)
     *
     * @param xml the XML text to read
     * @return Document
     * @throws DocumentException if exception occurs during construction of SAXReader or while reading from the stream.
     */
    public Document read(String xml) throws DocumentException {
        try {
            // Encoded as UTF-8 to match the encoding set on the reader. Java always supports
            // UTF-8, so the catch only wraps the checked exception.
            return read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new DocumentException(e);
        }
    }
}
