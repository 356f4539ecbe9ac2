/*
 * Every load method parses through a new builder from createSaxBuilder, and every write method
 * ends in the three-argument writeDocument. Parser settings and output format are therefore each
 * set in one place. A caller passing a File owns nothing more, while one passing a stream keeps
 * ownership of it.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Loading, writing and creating of JDOM (1) documents; the JDOM 2 counterpart is
 * com.callazo.green.builderutils.foundation.xml.XMLUtility. Parsing never reads external
 * entities or DTDs.
 */
public class XMLUtility
{
    /**
     * The private constructor keeps the class from being instantiated, since all members are
     * static.
     */
    private XMLUtility()
    {
    }

    public static Document createDocument(String rootName)
    {
        return new Document(new Element(rootName));
    }

    public static Document loadDocument(String filePath) throws IOException, JDOMException
    {
        return loadDocument(new File(filePath));
    }

    public static Document loadDocument(File file) throws IOException, JDOMException
    {
        return createSaxBuilder().build(file);
    }

    public static Document loadDocument(InputStream inputStream) throws IOException, JDOMException
    {
        return createSaxBuilder().build(inputStream);
    }

    public static Document loadDocumentFromXMLString(String xmlString) throws IOException, JDOMException
    {
        return createSaxBuilder().build(new StringReader(xmlString));
    }

    /** Writes the document, pretty printed, to the file (replaced if there). */
    public static void writeDocument(File outFile, Document document) throws IOException
    {
        // Try-with-resources closes the file stream even when output throws.
        try (OutputStream out = new FileOutputStream(outFile))
        {
            writeDocument(out, document);
        }
    }

    public static void writeDocument(OutputStream outStream, Document document) throws IOException
    {
        // The pretty format indents elements and breaks lines; callers wanting compact or raw
        // output use the overload that takes a Format.
        writeDocument(outStream, document, Format.getPrettyFormat());
    }

    public static void writeDocument(OutputStream outStream, Document document, Format format) throws IOException
    {
        // The stream is not closed here, so the caller that opened it must close it.
        new XMLOutputter(format).output(document, outStream);
    }

    private static SAXBuilder createSaxBuilder()
    {
        // A new builder is made for each parse, so no builder is shared between calls or threads.
        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The DOCTYPE is still read, but the external DTD it names is not fetched.
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return saxBuilder;
    }
}
