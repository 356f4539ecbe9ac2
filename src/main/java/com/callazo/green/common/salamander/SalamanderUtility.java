/*
 * Static helpers that the equipment builder and authentication code use to move data through dom4j
 * XML. New documents are built with createDocument and filled by writeProperty. Incoming XML is
 * parsed by a reader from makeSecureReader, and the root element is read back through the
 * readPropertyAs methods. The reader turns on secure processing, leaves out external DTD
 * declarations and resolves every external entity to empty input. The rest copies streams into
 * strings, checks the application type, and finds the EquipmentBuilder launcher under the base
 * directory.
 */
package com.callazo.green.common.salamander;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.Feature;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SalamanderUtility
{

    /**
     * Builds a fresh document and returns its root element rather than the document, so callers
     * add children straight to the root with writeProperty.
     */
    public static Element createDocument(String rootName)
    {
        DocumentFactory docFactory = DocumentFactory.getInstance();
        Document          document = docFactory.createDocument();
        document.addElement(rootName);
        return document.getRootElement();
    }

    public static Element loadXMLDocument(String xmlAsString) throws Exception
    {
        // The string is encoded as UTF-8 to match the reader's encoding.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlAsString.getBytes(StandardCharsets.UTF_8));
        return loadXMLDocument(inputStream);
    }

    /**
     * Parse errors are not caught here and reach the caller; a null from the reader gives a null
     * root.
     */
    public static Element loadXMLDocument(InputStream inputStream) throws Exception
    {
        SAXReader xmlReader = makeSecureReader();
        // Whitespace-only text is stripped while reading, which the authenticator's own parse does
        // not do.
        xmlReader.setStripWhitespaceText(true);
        Document document = xmlReader.read(inputStream);
        if (document != null)
        {
            return document.getRootElement();
        }
        return null;
    }

    /**
     * When the secure-processing feature cannot be set, the fault is logged and the reader is
     * still returned with the other two settings applied.
     */
    @NotNull
    public static SAXReader makeSecureReader() {
        final SAXReader reader = new SAXReader();
        reader.setEncoding("UTF-8");
        try {
            reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        } catch (final SAXException e) {
            CJProduct.logFault("Cannot set XMLConstants.FEATURE_SECURE_PROCESSING", e);
        }
        reader.setIncludeExternalDTDDeclarations(false);
        reader.setEntityResolver(new EmptyEntityResolver());
        return reader;
    }
    /**
     * The parser reads an empty stream in place of each external entity, so the entity contributes
     * no content.
     */
    private static class EmptyEntityResolver implements EntityResolver
    {
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            return new InputSource(new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
        }
    }


    /**
     * Each call appends a new child; writing the same property twice leaves two elements, and
     * readPropertyAsString sees only the first.
     */
    public static void writeProperty(Element root, String property, String value)
    {
        Element element = root.addElement(property);
        element.setText(value);
    }

    public static void writeProperty(Element root, String property, boolean booleanValue)
    {
        writeProperty(root, property, Boolean.toString(booleanValue));
    }

    /**
     * Never returns null: a missing element reads as "".
     */
    public static String readPropertyAsString(Element root, String property)
    {
        String  value = "";
        Element propertyElement = root.element(property);
        if (propertyElement != null)
        {
            value = propertyElement.getText();
        }
        return value;
    }

    /**
     * Only text equal to "true", ignoring case, gives true; a missing property or "yes" gives
     * false.
     */
    public static boolean readPropertyAsBoolean(Element root, String property)
    {
        String valueAsString = readPropertyAsString(root, property);
        return Boolean.parseBoolean(valueAsString);
    }

    /**
     * A missing property reads as "", so Integer.parseInt throws NumberFormatException; "42" gives
     * 42.
     */
    public static int readPropertyAsInteger(Element root, String property)
    {
        String valueAsString = readPropertyAsString(root, property);
        return Integer.parseInt(valueAsString);
    }

    /**
     * Neither stream is closed or flushed here; closing them is left to the caller.
     */
    public static void bufferedRead(InputStream inStream, OutputStream outStream) throws Exception
    {
        BufferedInputStream bufferedIn = new BufferedInputStream(inStream);
        // Reads until the end of the stream, so slow or network streams are copied whole.
        byte[]              buffer     = new byte[8192];
        int                 size;
        while ((size = bufferedIn.read(buffer, 0, buffer.length)) != -1)
        {
            outStream.write(buffer, 0, size);
        }
    }


    public static String getStringFromInputStream(InputStream inStream) throws Exception
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bufferedRead(inStream, outputStream);
        // The bytes are decoded with the platform default charset, not the UTF-8 used when
        // parsing.
        return new String(outputStream.toByteArray());
    }

    /**
     * Exact, case-sensitive match; "EikonForEducators" would give false.
     */
    public static boolean isEikonForEducators()
    {
        return Feature.ApplicationType.strValue().equals("eikonforeducators");
    }

    /**
     * Returns the first file that CJFileUtils reports, or File("") when nothing matches, so
     * callers must check the result before launching it.
     */
    public static File getEquipmentBuilderLauncherFile()
    {
        File equipmentBuilderLauncherFile = new File("");
        String searchName = "EquipmentBuilder-?d?e?v?";
        if (CJProduct.isOsWindows())
        {
            // On Windows the pattern becomes "EquipmentBuilder-?d?e?v?.exe".
            searchName += ".exe";
        }
        List<File> launcherFiles = CJFileUtils.findFiles(CJProductDirectories.getBaseDir(),
                searchName,
                false);
        if (!launcherFiles.isEmpty())
        {
            equipmentBuilderLauncherFile = launcherFiles.get(0);
        }
        return equipmentBuilderLauncherFile;
    }
}
