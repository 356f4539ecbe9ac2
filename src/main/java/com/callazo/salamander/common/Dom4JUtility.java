package com.callazo.salamander.common;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.salamander.api.EquipmentVersion;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Static dom4j helpers of the SAL code: creating, parsing and saving documents, reading the
 * property documents of the equipment builder protocol (one child element per property), typed
 * attribute reads, sibling navigation, and the versions stored on SAL and project elements.
 * Parsing goes through the secure reader of SalamanderUtility (no external entities). Parse errors
 * are thrown as IllegalArgumentException.
 */
public class Dom4JUtility
{
    /** HTML entities that XML parsers do not know, with their numeric references. */
    private static final String[][] HTML_ENTITIES = {
            {"&nbsp;", "&#160;"}, {"&copy;", "&#169;"}, {"&reg;", "&#174;"}, {"&deg;", "&#176;"},
            {"&plusmn;", "&#177;"}, {"&micro;", "&#181;"}, {"&middot;", "&#183;"}, {"&frac12;", "&#189;"},
            {"&frac14;", "&#188;"}, {"&frac34;", "&#190;"}, {"&times;", "&#215;"}, {"&divide;", "&#247;"},
            {"&ndash;", "&#8211;"}, {"&mdash;", "&#8212;"}, {"&lsquo;", "&#8216;"}, {"&rsquo;", "&#8217;"},
            {"&ldquo;", "&#8220;"}, {"&rdquo;", "&#8221;"}, {"&bull;", "&#8226;"}, {"&hellip;", "&#8230;"},
            {"&trade;", "&#8482;"}, {"&le;", "&#8804;"}, {"&ge;", "&#8805;"}, {"&sup2;", "&#178;"},
            {"&sup3;", "&#179;"}};

    /**
     * @return the root element of a new document
     */
    public static Element createDocument(String rootName)
    {
        return SalamanderUtility.createDocument(rootName);
    }

    /**
     * @return the root element of the parsed stream, which is not closed here
     */
    public static Element loadXMLDocument(InputStream inputStream)
    {
        // A null stream fails with IllegalArgumentException, just like a parse error.
        if (inputStream == null)
            throw new IllegalArgumentException("No XML stream to read");
        // A new reader is made per call, so concurrent loads share no parser state.
        SAXReader reader = SalamanderUtility.makeSecureReader();
        try
        {
            Document document = reader.read(inputStream);
            return document.getRootElement();
        }
        catch (DocumentException e)
        {
            // Every parse failure surfaces as one unchecked type, with the DocumentException kept
            // as the cause.
            throw new IllegalArgumentException("Cannot parse XML: " + e.getMessage(), e);
        }
    }

    public static Element loadXMLDocumentFromString(String xml)
    {
        if (xml == null)
            throw new IllegalArgumentException("No XML text to read");
        // The text is encoded as UTF-8 so the parser reads the bytes of the Java string.
        return loadXMLDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Parses (X)HTML text that may use HTML entities such as &amp;nbsp;.
     */
    public static Element convertStringToElement(String xhtml)
    {
        // Null becomes empty text, which fails to parse with IllegalArgumentException.
        return loadXMLDocument(createDOMFriendlyStream(xhtml));
    }

    /**
     * @return the text with HTML entities replaced by numeric references, as a UTF-8 stream
     */
    public static ByteArrayInputStream createDOMFriendlyStream(String rawHtml)
    {
        return new ByteArrayInputStream(makeDOMFriendly(rawHtml == null ? "" : rawHtml).getBytes(StandardCharsets.UTF_8));
    }

    public static ByteArrayInputStream createDOMFriendlyStream(Element element)
    {
        // The element is serialized with its own tags, then the entities in that text are
        // replaced.
        return createDOMFriendlyStream(element.asXML());
    }

    private static String makeDOMFriendly(String text)
    {
        String result = text;
        // This is plain text replacement, also inside attribute values and CDATA. For example,
        // "&nbsp;" becomes "&#160;", while "&amp;nbsp;" stays as it is because it does not contain
        // "&nbsp;".
        for (String[] entity : HTML_ENTITIES)
            result = result.replace(entity[0], entity[1]);
        return result;
    }

    /**
     * Writes the element (as the root of its document) to the file in UTF-8.
     */
    public static void saveElementToFile(Element element, String path, boolean prettyPrint) throws IOException
    {
        File file = new File(path);
        // Missing parent directories are created. A bare file name has no parent, so nothing is
        // created for it.
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        // An existing file is overwritten. The stream is closed even when writing fails.
        try (OutputStream out = new FileOutputStream(file))
        {
            write(element, out, prettyPrint);
        }
    }

    /**
     * Like saveElementToFile, with HTML entities in the text replaced by numeric references.
     */
    public static void saveElementAsDOMFriendlyToFile(Element element, String path, boolean prettyPrint) throws IOException
    {
        // The element is serialized and parsed again, and the new root is written, so the given
        // element is not changed.
        saveElementToFile(convertStringToElement(element.asXML()), path, prettyPrint);
    }

    private static void write(Element element, OutputStream out, boolean prettyPrint) throws IOException
    {
        // new OutputFormat() adds no indentation or line breaks.
        OutputFormat format = prettyPrint ? OutputFormat.createPrettyPrint() : new OutputFormat();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(out, format);
        Document document = element.getDocument();
        // Writing the whole document includes the XML declaration. A non-root element is written
        // alone, without one.
        if (document != null && document.getRootElement() == element)
            writer.write(document);
        else
            writer.write(element);
        // The stream is flushed but not closed. Closing it is the caller's job.
        writer.flush();
    }

    /**
     * @return the XML of the element's content (text and child elements), without the element's
     * own tags
     */
    public static String getChildrenAsString(Element element)
    {
        StringBuilder sb = new StringBuilder();
        // Each node keeps its markup, e.g. <p>a<b>c</b></p> gives a<b>c</b>.
        for (Node node : element.content())
            sb.append(node.asXML());
        return sb.toString();
    }

    /**
     * Adds deep copies of the content of one element to another.
     */
    public static void copyChildren(Element from, Element to)
    {
        for (Node node : from.content())
            to.add((Node) node.clone());
    }

    /**
     * @return the text of the parent that comes before the child
     */
    public static String getText(Element parent, Element child)
    {
        // Text inside earlier child elements counts too. For example, for <p>a<b>c</b><i/>d</p>
        // and child i, the result is "ac". When the child is not under the parent, all of the
        // parent's text is returned.
        StringBuilder sb = new StringBuilder();
        for (Node node : parent.content())
        {
            if (node == child)
                break;
            // Comments and processing instructions are left out.
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(node.getText());
            else if (node instanceof Element)
                sb.append(((Element) node).getStringValue());
        }
        return sb.toString();
    }

    public static Element getFirstChild(Element element)
    {
        List<Element> children = element.elements();
        // Only elements count, so text before the first element is ignored.
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * @return the element before this one under the same parent, or null
     */
    public static Element getPreviousSibling(Element element)
    {
        Element parent = element.getParent();
        if (parent == null)
            return null;
        List<Element> siblings = parent.elements();
        // Only element children are considered, so text between siblings is skipped.
        int index = siblings.indexOf(element);
        return index > 0 ? siblings.get(index - 1) : null;
    }

    /**
     * @return the element after this one under the same parent, or null
     */
    public static Element getNextSibling(Element element)
    {
        Element parent = element.getParent();
        if (parent == null)
            return null;
        List<Element> siblings = parent.elements();
        int index = siblings.indexOf(element);
        // The result is also null when the element is not found under its parent.
        return index >= 0 && index < siblings.size() - 1 ? siblings.get(index + 1) : null;
    }

    /**
     * Inserts the new element into the parent's content just before the reference node, or at the
     * end when the reference is not a child of the parent.
     */
    @SuppressWarnings("unchecked")
    public static void insertBefore(Element parent, Element newElement, Node reference)
    {
        // The element is detached before the index is taken, so moving it within the same parent
        // still lands it just before the reference.
        if (newElement.getParent() != null)
            newElement.detach();
        // This is the parent's live content, so adding to it changes the parent.
        List<Node> content = parent.content();
        int index = content.indexOf(reference);
        // A null reference, or one from another parent, appends the element at the end.
        if (index < 0)
            content.add(newElement);
        else
            content.add(index, newElement);
    }

    // ---- typed attributes ----

    /**
     * @return true only when the attribute is "true" in any case
     */
    public static boolean attributeValueAsBoolean(Element element, String attributeName)
    {
        // A missing attribute gives false, and so do "yes" and "1".
        return Boolean.parseBoolean(element.attributeValue(attributeName));
    }

    /**
     * @return the attribute as an int, 0 when it is missing or empty
     */
    public static int attributeValueAsInt(Element element, String attributeName)
    {
        Integer value = attributeValueAsInteger(element, attributeName);
        // A result of 0 cannot be told apart from a missing attribute. Use attributeValueAsInteger
        // when the difference matters.
        return value == null ? 0 : value;
    }

    /**
     * @return the attribute as an Integer, null when it is missing or empty
     * @throws NumberFormatException when the attribute is not a number
     */
    public static Integer attributeValueAsInteger(Element element, String attributeName)
    {
        String value = element.attributeValue(attributeName);
        if (value == null || value.trim().isEmpty())
            return null;
        // Blanks around the number are allowed, e.g. " 42 " gives 42, but "4.2" throws.
        return Integer.valueOf(value.trim());
    }

    // ---- property documents ----

    public static void writeProperty(Element root, String property, String value)
    {
        // A null value is stored as empty text instead of leaving the property out.
        SalamanderUtility.writeProperty(root, property, value == null ? "" : value);
    }

    public static void writeProperty(Element root, String property, boolean value)
    {
        SalamanderUtility.writeProperty(root, property, value);
    }

    public static void writeProperty(Element root, String property, int value)
    {
        SalamanderUtility.writeProperty(root, property, Integer.toString(value));
    }

    /**
     * @return the text of the first child of that name, "" when there is none
     */
    public static String readPropertyAsString(Element root, String property)
    {
        return SalamanderUtility.readPropertyAsString(root, property);
    }

    public static boolean readPropertyAsBoolean(Element root, String property)
    {
        return SalamanderUtility.readPropertyAsBoolean(root, property);
    }

    /**
     * @throws NumberFormatException when the property is missing or not a number
     */
    public static int readPropertyAsInteger(Element root, String property)
    {
        return SalamanderUtility.readPropertyAsInteger(root, property);
    }

    // ---- versions ----

    /**
     * Equipment and menu elements of a SAL carry "major_version" and "version" (the minor part).
     */
    public static EquipmentVersion getVersionFromSalElement(Element element)
    {
        // Either attribute may be missing, in which case null is passed on to EquipmentVersion.
        return new EquipmentVersion(element.attributeValue("major_version"), element.attributeValue("version"));
    }

    /**
     * Project equipment elements carry the same pair; older ones carry only the full version in
     * "version".
     */
    public static EquipmentVersion getVersionFromPddElement(Element element)
    {
        String major = element.attributeValue("major_version");
        // A blank major_version counts as absent, so "version" is then read as the full version.
        if (major == null || major.trim().isEmpty())
            return new EquipmentVersion(element.attributeValue("version"));
        return new EquipmentVersion(major, element.attributeValue("version"));
    }
}
