package com.callazo.green.xeikon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Loads and saves JDOM (1) documents from and to streams.
 */
public class JDOMHelper {

    private JDOMHelper() {
    }

    /**
     * Parses the stream into a document. External entities and DTDs are not loaded. A missing
     * stream or a read error is reported as a JDOMException too.
     */
    public static Document loadXML(InputStream in) throws JDOMException {
        // This turns a missing stream into the same exception type as a parse error.
        if (in == null)
            throw new JDOMException("no XML input");
        SAXBuilder builder = new SAXBuilder();
        // With these three features off, the parser fetches no entity or DTD file named in the
        // document.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            return builder.build(in);
        } catch (IOException e) {
            // The message and the cause of the read error are kept.
            throw new JDOMException("reading XML failed: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the document to the stream as indented UTF-8 XML and flushes it. The stream is left
     * open.
     */
    public static void saveXML(Document document, OutputStream out) throws IOException {
        Format format = Format.getPrettyFormat();
        // The encoding is used both in the XML declaration and for the bytes written.
        format.setEncoding("UTF-8");
        new XMLOutputter(format).output(document, out);
        // Flushed but not closed; the caller owns the stream.
        out.flush();
    }
}
