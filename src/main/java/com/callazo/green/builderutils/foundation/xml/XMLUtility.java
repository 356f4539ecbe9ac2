package com.callazo.green.builderutils.foundation.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Utility class for performing XML loading, writing, writing to console, and creating.
 */
public class XMLUtility
{
    public static final Format PRETTYPRINT_FORMAT = Format.getPrettyFormat();
    public static final Format COMPACT_FORMAT = Format.getCompactFormat();
    public static final Format RAW_FORMAT = Format.getRawFormat();

    /**
     * Write out a well-formed XML document to a file represented by the path passed in.
     * @param filePath - path to write the XML document to
     * @param document - document to write out to the specified location
     * @throws IOException - exception thrown if the document cannot be written properly
     */
    public static void writeDocument(String filePath, Document document) throws IOException
    {
        File outFile = new File(filePath);
        writeDocument(outFile, document);
    }

    /**
     * Write out a well-formed XML document to a file passed in.
     * @param outFile - file to write the XML document to
     * @param document - document to write out to the specified location
     * @throws IOException - exception thrown if the document cannot be written properly
     */
    public static void writeDocument(File outFile, Document document) throws IOException
    {
        // A file that can't be written, including one that doesn't exist, is deleted first. If the
        // file stays read-only, the stream constructor below throws.
        if (!outFile.canWrite())
        {
            outFile.delete();
        }

        FileOutputStream outStream = new FileOutputStream(outFile);
        writeDocument(outStream, document);
        // Not reached if output throws, leaving the stream open.
        outStream.close();
    }

    public static void writeDocument(OutputStream outStream, Document document) throws IOException
    {
        // A fresh pretty format is used rather than the shared constant.
        writeDocument(outStream, document, Format.getPrettyFormat());
    }

    public static void writeDocument(OutputStream outStream, Document document, Format format) throws IOException
    {
        XMLOutputter xmlOut = new XMLOutputter(format);
        xmlOut.output(document, outStream);
    }

    public static Document loadDocument(String filePath) throws IOException, JDOMException
    {
        File file = new File(filePath);
        return loadDocument(file);
    }

    public static Document loadDocument(File file) throws IOException, JDOMException
    {
        SAXBuilder saxBuilder = createSaxBuilder();
        return saxBuilder.build(file);
    }

    public static Document createDocument(String rootName)
    {
        return new Document(new Element(rootName));
    }

    public static Document loadDocument(InputStream inputStream) throws IOException, JDOMException
    {
        SAXBuilder saxBuilder = createSaxBuilder();
        return saxBuilder.build(inputStream);
    }

    public static Document loadDocumentFromXMLString(String xmlString) throws IOException, JDOMException
    {
        // Parses the characters directly, so no byte charset conversion takes place.
        return createSaxBuilder().build(new StringReader(xmlString));
    }

    public static void writeToConsole(Element root)
    {
        XMLOutputter xmlOut = new XMLOutputter(PRETTYPRINT_FORMAT);
        try
        {
            xmlOut.output(root, System.out);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // parser that does not resolve external entities or load external DTDs
    private static SAXBuilder createSaxBuilder()
    {
        SAXBuilder saxBuilder = new SAXBuilder();
        // These three features turn off external general and parameter entities and external DTD
        // loading. That way parsing never reads files or URLs named in the document.
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return saxBuilder;
    }
}
