/*
 * Runs XSLT stylesheets loaded from files. A compiled Templates per file name is kept in a shared,
 * size-limited cache. Each instance gets its own Transformer from it, with an error listener that
 * records errors and rethrows them. Every public transform funnels into the private
 * transform(Source, Result), which resets the error buffer, sets the internal callerId parameter,
 * runs the transformation and then clears all parameters, so parameters from setParameter must be
 * set again before each run. Static helpers build a one-off instance for a single stream or reader
 * transformation.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XslTransformer
{
    private Transformer transformer;
    /**
     * The error listener fills this buffer during a run, and it is reset at the start of each run;
     * any text left after a run becomes the thrown error.
     */
    private StringBuffer transformationErrorMessages;

    /**
     * Parameter name set on every run to this class's name; setParameter refuses it.
     */
    private final String CALLER_ID_KEY = "callerId";

    /**
     * Flavor codes for buildStylesheet: S2S compiles from a file stream, D2D from a parsed DOM.
     */
    public static final int S2S = 0;
    public static final int D2D = 1;

    // access-ordered cache keeping the 20 most recently used stylesheets
    private static final Map<String, Templates> cachedXsls = new LinkedHashMap<String, Templates>(50, 1.0f, true)
    {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Templates> entry)
        {
            // With access order, both get and put move an entry to the newest end, so when a 21st
            // entry is added the least recently used one is dropped.
            return size() > 20;
        }
    };



    public XslTransformer(String xslFilename) throws TransformerConfigurationException
    {
        this(xslFilename, S2S);
    }

    /**
     * The cache key is the file name alone, so a later request with another flavor reuses whatever
     * was cached first. Reads and writes lock the map because, in access order, even get reorders
     * it. Two threads missing the same file may each build it, and the later put keeps its
     * Templates.
     */
    public XslTransformer(String xslFilename, int flavor) throws TransformerConfigurationException
    {
        Templates templates;
        synchronized (cachedXsls)
        {
            templates = cachedXsls.get(xslFilename);
        }
        if (templates == null)
        {
            templates = buildStylesheet(xslFilename, flavor);
            synchronized (cachedXsls)
            {
                cachedXsls.put(xslFilename, templates);
            }
        }

        // Templates is shared through the cache, while the Transformer created here belongs to
        // this instance and carries its parameters and error listener.
        transformer = templates.newTransformer();
        transformer.setErrorListener(new GenericXslErrorListener());
    }

    private Templates buildStylesheet(String xslFilename, int flavor) throws TransformerConfigurationException
    {
        switch (flavor)
        {
            case S2S:
                return buildS2SStylesheet(xslFilename);
            case D2D:
                return buildD2DStylesheet(xslFilename);
            default:
                // Any other flavor value fails construction.
                throw new TransformerConfigurationException("Invalid Transformer type provided.");
        }
    }

    private Templates buildS2SStylesheet(String xslFilename) throws TransformerConfigurationException
    {
        InputStream xslStream = null;
        try
        {
            xslStream = new FileInputStream(xslFilename);
            StreamSource xslSource = new StreamSource(xslStream);
            // The system id lets relative references inside the stylesheet, such as imports and
            // includes, resolve against the file's location.
            xslSource.setSystemId(xslFilename);
            TransformerFactory transFactory = TransformerFactory.newInstance();
            return transFactory.newTemplates(xslSource);
        }
        catch (FileNotFoundException e)
        {
            throw new TransformerConfigurationException("XSL File Not Found", e);
        }
        finally
        {
            // newTemplates has already read and compiled the stylesheet, so the stream can be
            // closed; close errors are ignored.
            try
            {
                if (xslStream != null)
                    xslStream.close();
            }
            catch (Exception e)
            {}
        }
    }

    private Templates buildD2DStylesheet(String xslFilename) throws TransformerConfigurationException
    {
        try
        {
            Node xslDom = getXslDom(xslFilename);

            TransformerFactory transFactory = TransformerFactory.newInstance();
            return transFactory.newTemplates(new DOMSource(xslDom, xslFilename));
        }
        catch (Exception ex)
        {
            // Parser, I/O and compile failures all surface as TransformerConfigurationException
            // with the original as cause.
            throw new TransformerConfigurationException(ex.getMessage(), ex);
        }
    }

    private Node getXslDom(String xslFilename) throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory dfactory = CoreXml.getDocumentBuilderFactory();
        // Namespace awareness is needed for the XSLT processor to recognise elements in the XSL
        // namespace.
        dfactory.setNamespaceAware(true);
        DocumentBuilder docBuilder = dfactory.newDocumentBuilder();
        // Parsing from the file's URI gives the document a base location for resolving relative
        // references.
        return docBuilder.parse(new InputSource(new File(xslFilename).toURI().toString()));

    }


    /**
     * Runs the stylesheet on a DOM and builds the result into a fragment of a new, empty document
     * created for this call.
     */
    public void transform(Document sourceDoc) throws TransformerException
    {
        try
        {

            DocumentBuilderFactory dfactory = CoreXml.getDocumentBuilderFactory();
            dfactory.setCoalescing(true);
            dfactory.setNamespaceAware(true);

            DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
            Document doc = dbuilder.newDocument();
            DocumentFragment outNode = doc.createDocumentFragment();

            transform(new DOMSource(sourceDoc),
                      new DOMResult(outNode));

        }
        catch (ParserConfigurationException ex)
        {
            throw new TransformerException(ex.getMessage(), ex);
        }
    }

    public void transform(Document sourceDoc,
                          Writer writer) throws TransformerException
    {
        try
        {
            DocumentBuilderFactory dfactory = CoreXml.getDocumentBuilderFactory();
            dfactory.setCoalescing(true);
            dfactory.setNamespaceAware(true);

            TransformerFactory tf = TransformerFactory.newInstance();
            // The cast below needs a SAXTransformerFactory, so a factory without that feature is
            // rejected first.
            if (!tf.getFeature(SAXTransformerFactory.FEATURE))
            {
                throw new CJException("Transformation Factory does not support SAX castwill not serialize correctly.");
            }
            SAXTransformerFactory stf = (SAXTransformerFactory) tf;

            DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
            Document doc = dbuilder.newDocument();
            DocumentFragment outNode = doc.createDocumentFragment();

            transform(new DOMSource(sourceDoc),
                      new DOMResult(outNode));

            // The result is first built as a DOM fragment and then serialized by an identity
            // transformer that copies the stylesheet's output properties, so encoding, method and
            // indentation follow its xsl:output settings.
            final Transformer serializer = stf.newTransformer();
            final Properties serialProps = transformer.getOutputProperties();
            serializer.setOutputProperties(serialProps);

            serializer.transform(new DOMSource(outNode),
                                 new StreamResult(writer));
        }
        catch (Exception ex)
        {
            // Every failure, including parser setup and the SAX check, is rewrapped as a
            // TransformerException with the original as cause.
            throw new TransformerException(ex.getMessage(), ex);
        }
    }

    public void transform(InputStream sourceXmlStream, OutputStream destTransformedStream) throws TransformerException
    {
        BufferedInputStream sourceStream = null;
        BufferedOutputStream outputStream = null;
        try
        {
            sourceStream = new BufferedInputStream(sourceXmlStream);
            outputStream = new BufferedOutputStream(destTransformedStream);
            // Closing the buffered wrappers in finally flushes buffered output and also closes
            // both streams passed in by the caller.
            transform(new StreamSource(sourceStream), new StreamResult(outputStream));
        }
        catch (TransformerException exception)
        {
            throw new TransformerException("Unrecoverable transformation error", exception);
        }
        finally
        {
            IOUtils.closeQuietly(sourceStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    public void transform(Reader sourceXmlReader, OutputStream destTransformedStream) throws TransformerException
    {
        BufferedOutputStream outputStream = null;
        try
        {
            outputStream = new BufferedOutputStream(destTransformedStream);
            // The reader is not closed here; only the output, flushed through its buffer, is
            // closed.
            transform(new StreamSource(sourceXmlReader), new StreamResult(outputStream));
        }
        catch (TransformerException exception)
        {
            throw new TransformerException("Unrecoverable transformation error", exception);
        }
        finally
        {
            IOUtils.closeQuietly(outputStream);
        }
    }

    public void setParameter(String key, String value)
    {
        // callerId is overwritten on every run, so a caller value would never reach the
        // stylesheet.
        if (CALLER_ID_KEY.equals(key))
            throw new CJRuntimeException("Invalid key - callerId used internally.");
        transformer.setParameter(key, value);
    }

    private void transform(Source source, Result result) throws TransformerException
    {
        try
        {
            transformationErrorMessages = new StringBuffer();

            // Set after the caller's parameters, and removed with them by clearParameters in
            // finally.
            transformer.setParameter(CALLER_ID_KEY, getClass().getName());

            // Class lookups that the transformation makes through the thread's context loader use
            // the loader of this class.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());


            transformer.transform(source, result);

            // Errors the listener recorded without the run throwing still fail the call here.
            if (transformationErrorMessages.length() > 0)
                throw new TransformerException(transformationErrorMessages.toString());
        }
        finally
        {
            // Clears callerId and every parameter set through setParameter, so each run starts
            // with none.
            transformer.clearParameters();
        }
    }

    public static void transform(InputStream sourceXmlStream,
                                 String xslStylesheetFilename, OutputStream destTransformedStream) throws TransformerException
    {
        try
        {
            // Each call goes through the constructor, so repeated calls for the same file reuse
            // the cached Templates but get a new Transformer.
            XslTransformer transformer = new XslTransformer(xslStylesheetFilename);
            transformer.transform(sourceXmlStream, destTransformedStream);
        }
        catch (TransformerConfigurationException tcex)
        {
            // Only the configuration error's text is kept in the new exception.
            throw new TransformerException(tcex.toString());
        }
    }

    public static void transform(Reader reader,
                                 String xslStylesheetFilename, OutputStream destTransformedStream) throws TransformerException
    {
        try
        {
            XslTransformer transformer = new XslTransformer(xslStylesheetFilename);
            transformer.transform(reader, destTransformedStream);
        }
        catch (TransformerConfigurationException tcex)
        {
            throw new TransformerException(tcex.toString());
        }
    }

    /**
     * Warnings are dropped; errors and fatal errors are appended to the shared buffer and rethrown
     * to the transformer.
     */
    private class GenericXslErrorListener implements ErrorListener
    {
        public void warning(TransformerException exception)
                throws TransformerException
        {
        }

        public void error(TransformerException exception)
                throws TransformerException
        {
            transformationErrorMessages.append(exception.toString());
            throw exception;
        }

        public void fatalError(TransformerException exception)
                throws TransformerException
        {
            transformationErrorMessages.append(exception.toString());
            throw exception;
        }
    }

}
