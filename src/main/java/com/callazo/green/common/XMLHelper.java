/*
 * Parses XML files or streams into JDOM documents and applies XSLT stylesheets to JDOM documents.
 * Every parse path ends in the private JDOMParse(InputStream, boolean, File), which builds a
 * SAXBuilder with an OnlyOurXmlFilesEntityResolver, and getXMLReader puts the same resolver on a
 * plain SAX reader. The resolver turns each external entity's system id into a file and rejects
 * any file that does not exist under the directory from CJProductDirectories.getXmlfilesDir(). The
 * transform methods wrap the input in a JDOMSource and rethrow TransformerException as
 * JDOMException.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Utility methods for parsing and transforming XML. Entities are only
 * resolved to files inside the product's xmlfiles directory.
 */
public final class XMLHelper {

    /**
     * Class name handed to XMLReaderFactory in getXMLReader; if that class cannot be loaded,
     * createXMLReader throws SAXException.
     */
    public static final String SAX_PARSER = "org.apache.xerces.parsers.SAXParser";

    public static Document JDOMParse(File xmlFile) throws JDOMException, IOException {
        return JDOMParse(xmlFile, false, false);
    }

    public static Document JDOMParse(File xmlFile, boolean validate) throws JDOMException, IOException {
        return JDOMParse(xmlFile, validate, false);
    }

    /**
     * When the flag is true, the file's parent directory becomes the lookup directory for
     * entities, so parsing /data/a.xml with an entity "file:/x/y/ent.xml" reads /data/ent.xml,
     * which must still lie under the xmlfiles directory.
     */
    public static Document JDOMParse(File xmlFile, boolean validate, boolean resolveEntitiesUsingRelativePath) throws JDOMException, IOException {
        InputStream is = null;
        try {
            is = FileUtils.openInputStream(xmlFile);
            return JDOMParse(is, validate, resolveEntitiesUsingRelativePath ? xmlFile.getParentFile() : null);
        } finally {
            // Runs even when the build throws; closeQuietly accepts null, so a failed open
            // propagates its own exception instead of one from closing.
            IOUtils.closeQuietly(is);
        }
    }


    public static Document JDOMParse(InputStream is) throws JDOMException, IOException {
        return JDOMParse(is, false, null);
    }

    public static Document JDOMParse(InputStream is, boolean validate) throws JDOMException, IOException {
        return JDOMParse(is, validate, null);
    }

    /**
     * This entity resolver only resolves entities to existing files under the product's xmlfiles directory.
     * If a relative-to directory is given, only the file name of the system id is used and it is
     * looked up in that directory.
     */
    private static class OnlyOurXmlFilesEntityResolver implements EntityResolver {

        @Nullable
        private File resolveEntitiesRelativeTo;

        OnlyOurXmlFilesEntityResolver(@Nullable File resolveEntitiesRelativeTo) {
            this.resolveEntitiesRelativeTo = resolveEntitiesRelativeTo;
        }

        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // A system id that is not a valid URL throws MalformedURLException, an IOException, so
            // such entities fail the parse.
            final URL url = new URL(systemId);
            // The plus sign is escaped first so URLDecoder keeps it rather than turning it into a
            // space: "a+b.xml" decodes back to "a+b.xml".
            File urlFile = new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"));
            final String fileName = urlFile.getName();
            final File file = resolveEntitiesRelativeTo == null ? urlFile : new File(resolveEntitiesRelativeTo, fileName);
            assertIsOurXmlFile(file);
            return new InputSource(new FileReader(file));
        }

        private void assertIsOurXmlFile(File urlFile) throws IOException {
            String xmlfilesDir = CJProductDirectories.getXmlfilesDir().getCanonicalPath();
            String canonicalPath = urlFile.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links before the prefix test, so
            // "/opt/xmlfiles/../etc/x" becomes "/opt/etc/x" and is rejected; the appended
            // separator stops a sibling such as "/opt/xmlfiles2" from matching "/opt/xmlfiles".
            if (urlFile.exists() && canonicalPath.startsWith(xmlfilesDir + File.separator))
                return;

            throw new IOException("Invalid entity: '" + urlFile.getPath() + "'");
        }

    }

    private static Document JDOMParse(InputStream is, boolean validate, File resolveEntitiesRelativeTo) throws JDOMException, IOException {
        // The flag turns on SAXBuilder's validating mode; the entity resolver is attached either
        // way.
        final SAXBuilder builder = new SAXBuilder(validate);
        builder.setEntityResolver(new OnlyOurXmlFilesEntityResolver(resolveEntitiesRelativeTo));
        return builder.build(is);
    }


    public static XMLReader getXMLReader() throws SAXException {
        final XMLReader xmlReader = XMLReaderFactory.createXMLReader(SAX_PARSER);
        // With no lookup directory, the path from the system id is checked and read unchanged.
        xmlReader.setEntityResolver(new OnlyOurXmlFilesEntityResolver(null));
        return xmlReader;
    }

    public static Document transform(Document in, InputStream stylesheetIS) throws JDOMException {
        return transformHelper(new JDOMSource(in), new StreamSource(stylesheetIS));
    }

    public static Document transform(Document in, File stylesheet) throws JDOMException {
        return transformHelper(new JDOMSource(in), new StreamSource(stylesheet));
    }

    private static Document transformHelper(Source xmlSource, Source xslSource) throws JDOMException {
        try {
            // A new factory and transformer are created on each call, so the stylesheet is
            // compiled every time and no transformer state is shared between calls.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer(xslSource);
            final JDOMResult out = new JDOMResult();
            transformer.transform(xmlSource, out);
            return out.getDocument();
        } catch (TransformerException e) {
            throw new JDOMException("XSL Transformation failed", e);
        }
    }

    /**
     * Streams the result to the caller's writer instead of building a document; the writer stays
     * owned by the caller and is not closed here.
     */
    public static void transform(Document in, Writer out, File stylesheet) throws JDOMException {
        final Source xmlSource = new JDOMSource(in);
        final Source xslSource = new StreamSource(stylesheet);

        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer(xslSource);
            final StreamResult result = new StreamResult(out);
            transformer.transform(xmlSource, result);
        } catch (TransformerException e) {
            throw new JDOMException("XSL Transformation failed", e);
        }
    }
}
