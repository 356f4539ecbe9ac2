/*
 * Wraps one dom4j document and writes it back out through an XMLWriter. The document can be
 * created empty, built around a copy of an element, or read from a file, URL, stream or string.
 * Each createDocument variant, and each load that ends in realLoadDoc, replaces the held document
 * and then rebuilds the output format from the compact and declaration flags. A format passed to
 * setOutputFormat therefore lasts only until the next such call or setOutputAsCompact. HTML input
 * is cleaned by JTidy into a W3C DOM and converted to dom4j, and that result is returned without
 * being held.
 */
package com.callazo.salamander.common;

import com.callazo.green.common.salamander.SalamanderUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.tidy.Tidy;

public class XMLDocument {

    protected Document document;
    /**
     * Elements from createElement and documents from every createDocument variant come from this
     * shared factory.
     */
    private final DocumentFactory docFactory = DocumentFactory.getInstance();
    protected static String ELEMENT_ROOT = "root";
    protected static final String DEFAULT_VERSION = "1.0";

    private OutputFormat outFormat;
    /**
     * Starts true, so saved output omits the XML declaration unless
     * setSuppressXmlDeclaration(false) is followed by a call that rebuilds the format.
     */
    private boolean doSuppressDeclaration = true;
    /**
     * Spaces per nesting level in non-compact output.
     */
    private final int indent = 3;
    private boolean isCompact = false;

    public XMLDocument() {
        createDocument();
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Null when no document is held, for example after realLoadDoc was given an unsupported type;
     * a held document without a root may also give null.
     */
    public Element getRootElement() {
        if (document != null) {
            return document.getRootElement();
        } else {
            return null;
        }
    }

    public void setRootElement(Element element) {

        Element root;

        // An element that already has a parent or belongs to another document cannot be attached
        // to a second tree, so a copy is used and the original stays where it is.
        if (element.getParent() != null
                || (element.getDocument() != null && element.getDocument() != document)) {
            // Element is part of another document so make a copy
            root = element.createCopy();
        } else {
            root = element;
        }

        document.setRootElement(root);

    }

    public Element createElement(String name) {
        return docFactory.createElement(name);
    }

    public void createDocument() {

        document = docFactory.createDocument();
        initializeOutputFormat();
    }

    public void createDocument(Document document) {

        this.document = document;
        initializeOutputFormat();
    }

    public Document createDocument(Element elementToCloneAsRoot) {

        // Clone the element
        Element clone = elementToCloneAsRoot.createCopy();
        // The document is built around the copy, so the caller's element keeps its own parent and
        // document.
        document = docFactory.createDocument(clone);
        initializeOutputFormat();

        return document;
    }

    public Document createDocument(String documentName, String rootName) {

        document = docFactory.createDocument();

        // A null rootName leaves the document without a root, so getRootElement returns null and
        // toString cannot serialize until setRootElement is called.
        if (rootName != null) {
            document.addElement(rootName);
        }

        initializeOutputFormat();

        return document;
    }

    public Document createDocument(String documentName) {
        return createDocument(documentName, null);
    }

    public Document loadDocumentFromFile(String path) throws Exception {

        File file = new File(path);

        return loadDocument(file);
    }

    public Document loadDocumentFromURL(String spec) throws Exception {

        URL url = new URL(spec);

        return loadDocument(url);
    }

    public Document loadDocument(File file) throws Exception {

        return realLoadDoc(file);
    }

    public Document loadDocument(URL url) throws Exception {

        return realLoadDoc(url);
    }

    public Document loadDocument(InputStream inStream) throws Exception {

        return realLoadDoc(inStream);
    }

    public Document loadDocumentFromString(String string) throws Exception {

        // The text is encoded with the platform default charset before it reaches the parser.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(string.getBytes());
        return loadDocument(inputStream);
    }

    public Document loadHtml(String string) throws Exception {

        ByteArrayInputStream inputStream = new ByteArrayInputStream(string.getBytes());
        return loadHtml(inputStream);
    }

    public Document loadHtml(File file) throws Exception {

        InputStream in = new BufferedInputStream(new FileInputStream(file));
        return loadHtml(in);
    }

    /**
     * Returns the converted document without storing it as the held document or touching the
     * output format.
     */
    public Document loadHtml(InputStream in) {

        // Create a Tidy object  
        Tidy tidy = new Tidy();

        // XML output makes Tidy emit well-formed markup that DOMReader can convert, while warnings
        // and other console output are switched off.
        tidy.setXmlOut(true);
        tidy.setShowWarnings(false);
        tidy.setQuiet(true);

        // Parse the input InputStream, and write "Tidy" markup to w3c document object.
        org.w3c.dom.Document domDocument = tidy.parseDOM(in, null);

        DOMReader domReader = new DOMReader();

        return domReader.read(domDocument);
    }

    /**
     * Adds a child named name under parent and copies each entry of attributes onto it. Keys and
     * values must be Strings or the casts throw ClassCastException. Hashtable enumeration order is
     * unspecified, so the order of the attributes on the element is too.
     */
    public static Element addElement(Element parent, String name, Hashtable attributes) {

        // Add the element
        Element element = parent.addElement(name);

        // Now add the attributes
        Enumeration keys = attributes.keys();
        String attName;
        String attValue;
        while (keys.hasMoreElements()) {
            attName = (String) keys.nextElement();
            attValue = (String) attributes.get(attName);
            element.addAttribute(attName, attValue);
        }

        return element;
    }

    public Element addElement(Element parent, String name) {
        return addElement(parent, name, new Hashtable());
    }

    /**
     * Writes with the current outFormat and then closes out, so the caller cannot write more to
     * that stream afterwards.
     */
    public void saveDocument(OutputStream out) throws Exception {

        XMLWriter writer = new XMLWriter(out, outFormat);
        writer.write(document);
        out.close();
    }

    /**
     * Converts without reading or changing any instance state.
     */
    public static Document convertDocument(org.w3c.dom.Document domDocument) {

        DOMReader xmlReader = new DOMReader();

        return xmlReader.read(domDocument);
    }

    public void setOutputFormat(OutputFormat outFormat) {
        this.outFormat = outFormat;
    }

    public void setOutputAsCompact(boolean isCompact) {
        // The format is rebuilt at once, which discards any format set through setOutputFormat.
        this.isCompact = isCompact;
        initializeOutputFormat();
    }

    public void setSuppressXmlDeclaration(boolean suppressXmlDeclaration) {
        // Only stored; it takes effect the next time initializeOutputFormat runs, for example
        // through setOutputAsCompact or a create or load call.
        doSuppressDeclaration = suppressXmlDeclaration;
    }

    private Document realLoadDoc(Object obj) throws Exception {

        // First create a properly configured XML reader
        SAXReader xmlReader = SalamanderUtility.makeSecureReader();
        // Whitespace text is stripped as the input is read.
        xmlReader.setStripWhitespaceText(true);

        // Dispatches on the runtime type. Anything other than File, URL or InputStream yields
        // null, which replaces the held document before the exception below is raised, and a null
        // argument ends in NullPointerException from getClass. A parse error throws before the
        // assignment, so the previous document is kept.
        document = obj instanceof File ? xmlReader.read((File) obj)
                : obj instanceof URL ? xmlReader.read((URL) obj)
                : obj instanceof InputStream ? xmlReader.read((InputStream) obj)
                : null;

        if (document == null) {
            throw new Exception(" Incorrect object type:" + obj.getClass().getName());
        }

        initializeOutputFormat();

        return document;
    }

    private void initializeOutputFormat() {

        if (isCompact) {
            outFormat = OutputFormat.createCompactFormat();
        } else {
            // Newlines are on, and setIndentSize makes each level indent spaces wide, so with
            // indent 3 a grandchild of the root starts six spaces in.
            outFormat = new OutputFormat(" ", true);
            outFormat.setIndent(true);
            outFormat.setIndentSize(indent);
        }
        outFormat.setSuppressDeclaration(doSuppressDeclaration);
    }

    @Override
    public String toString() {
        // Serializes only the root element, so no declaration appears here whatever the suppress
        // flag says.
        return document.getRootElement().asXML();
    }
}
