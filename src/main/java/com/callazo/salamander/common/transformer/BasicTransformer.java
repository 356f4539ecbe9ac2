/*
 * Runs XSLT stylesheets through the JAXP TransformerFactory, reading either streams or dom4j
 * elements and writing to a stream or a new dom4j Document. An instance must be initialized with a
 * stylesheet path before setParameter or any start method, since those use the transformer field;
 * the static transform helpers do that for a single run. Failures surface as
 * BasicTransformerException, except in start(InputStream), which prints the trace and returns
 * null.
 */
package com.callazo.salamander.common.transformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * Basic XSL Transformation
 */
public class BasicTransformer
{
    /**
     * Null until initialize succeeds; calling setParameter or start earlier ends in a
     * NullPointerException.
     */
    private Transformer transformer;

    public static void transform(InputStream sourceStream, OutputStream outputStream, String stylesheetPath) throws BasicTransformerException
    {
        BasicTransformer transformer = new BasicTransformer();
        transformer.initialize(stylesheetPath);
        transformer.start(sourceStream, outputStream);
    }

    public static Element transform(Element sourceElement, String stylesheetPath) throws BasicTransformerException
    {
        BasicTransformer transformer = new BasicTransformer();
        transformer.initialize(stylesheetPath);
        Document doc = transformer.start(sourceElement);
        // The result is the root of a new document built by the stylesheet, not the source
        // element.
        Element embeddedView = doc.getRootElement();
        return embeddedView;
    }

    public void initialize(String stylesheetPath) throws BasicTransformerException
    {
            try
            {
                // The path is read as a StreamSource system id and the stylesheet is compiled
                // here, so stylesheet errors surface as BasicTransformerException from this call.
                transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheetPath));
            }
            catch (TransformerException e)
            {
                throw new BasicTransformerException(e.getMessage());
            }
    }

    public void setParameter(String name, String value)
    {
        transformer.setParameter(name, value);
    }

    public void start(InputStream sourceStream, OutputStream outputStream) throws BasicTransformerException
    {

        try
        {
            try
            {
                transformer.transform(new StreamSource(sourceStream), new StreamResult(outputStream));
            }
            catch (TransformerException e)
            {
                System.out.println(e.getMessage());
                throw new BasicTransformerException("XSLT Transformation failed: "+e.getMessage());
            }
        }
        finally
        {
            // The output stream is closed whether or not the transform succeeded; if closing also
            // fails, this exception replaces the transformation one.
            try
            {
                if(outputStream!=null)
                    outputStream.close();
            }
            catch (IOException e)
            {
                System.out.println(e.getMessage());
                throw new BasicTransformerException("XSLT Transformation failed: " + "Stream failed to close " + e.getMessage());
            }
        }
    }

    /**
     * Unlike the other start methods, a failure here prints the stack trace and returns null
     * instead of throwing, so callers must check the result.
     */
    public Document start(InputStream in)
    {
        try
        {
            StreamSource source = new StreamSource(in);
            DocumentResult resultTree = new DocumentResult();
            transformer.transform(source, resultTree);
            Document resultDoc = resultTree.getDocument();
            return resultDoc;
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public Document start(Element root) throws BasicTransformerException
    {

        try
        {
            DocumentSource sourceTree = new DocumentSource(root);
            DocumentResult resultTree = new DocumentResult();

            transformer.transform(sourceTree, resultTree);
            Document resultDoc = resultTree.getDocument();

            return resultDoc;
        }

        catch (TransformerException e)
        {
            System.out.println(e.getMessage());
            throw new BasicTransformerException("XSLT Transformation failed: "+e.getMessage());

        }
    }
}
