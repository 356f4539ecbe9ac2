package com.callazo.green.xeikon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Converts logic files between the binary .eiw/.sym form and their XML form (root "Xeikon" with
 * FileInfo, then Objects holding LAYER, MBICON and the other objects).
 * <p>
 * The binary layout is chosen (the tree does not show the legacy one): the four bytes "EIW1",
 * then the root element. An element is its name, its attributes (count, then name and value of
 * each), its text (empty when it has child elements) and its child elements (count, then each
 * child). Counts are 32-bit big-endian, names are written with {@link DataOutputStream#writeUTF},
 * values and texts as a 32-bit byte count followed by UTF-8. FileInfo, written first under the
 * root, can so be read without the objects. The file's creation and modification times are kept
 * as local date and time, yyyy-MM-dd'T'HH:mm:ss, the form the XML readers take; a time given in
 * the form of Date.toString is turned into it on the way in.
 */
public class Xeikon {

    private static final byte[] MAGIC = {'E', 'I', 'W', '1'};

    public void convertBinaryToXML(InputStream binaryInput, OutputStream xmlOutput) throws IOException {
        Document document = new Document(readRoot(new DataInputStream(binaryInput), false));
        // Raw format writes the content as read and adds no indentation, unlike
        // JDOMHelper.saveXML.
        Format format = Format.getRawFormat();
        format.setEncoding("UTF-8");
        new XMLOutputter(format).output(document, xmlOutput);
        xmlOutput.flush();
    }

    public void convertBinaryToXML(String binaryFilePath, OutputStream xmlOutput) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(binaryFilePath))) {
            convertBinaryToXML(in, xmlOutput);
        }
    }

    public void convertBinaryToXML(String binaryFilePath, String xmlFilePath) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(xmlFilePath))) {
            convertBinaryToXML(binaryFilePath, out);
        }
    }

    public void convertXMLToBinary(InputStream xmlInput, String binaryFilePath) throws IOException {
        Document document;
        try {
            document = JDOMHelper.loadXML(xmlInput);
        } catch (JDOMException e) {
            throw new IOException("cannot read the XML of " + binaryFilePath + ": " + e.getMessage(), e);
        }
        Element fileInfo = document.getRootElement().getChild("FileInfo");
        if (fileInfo != null) {
            localTime(fileInfo.getChild("FileCreationTime"));
            localTime(fileInfo.getChild("FileModificationTime"));
        }
        // The target file is opened only after the XML has been parsed, so unreadable XML leaves
        // an existing binary file untouched.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(binaryFilePath)))) {
            out.write(MAGIC);
            writeElement(out, document.getRootElement());
        }
    }

    /**
     * Puts a time written as Date.toString into local date and time; other texts stay.
     */
    private static void localTime(Element time) {
        if (time == null)
            return;
        // With a ParsePosition, parse gives null instead of throwing, so text already in local
        // form stays. Text after the year is ignored. The zone in the text is converted to the
        // default zone.
        Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(time.getText(), new ParsePosition(0));
        if (date != null)
            time.setText(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date));
    }

    /**
     * Reads the file-info header of a binary file: a document of the root element holding only its
     * FileInfo. A file that cannot be read, or has no FileInfo, prints the error and gives null.
     */
    public Document loadFileInfo(InputStream binaryInput) {
        try {
            Element root = readRoot(new DataInputStream(binaryInput), true);
            // The root's children stop at FileInfo. A file without one becomes an IOException that
            // is handled below.
            if (root.getChild("FileInfo") == null)
                throw new IOException("no FileInfo");
            return new Document(root);
        } catch (IOException e) {
            // Errors are printed and swallowed, so callers see only null.
            System.out.println("Xeikon.loadFileInfo: " + e);
            return null;
        }
    }

    /**
     * Reads the magic and the root element; with fileInfoOnly the children are read up to and
     * including FileInfo.
     */
    private static Element readRoot(DataInputStream in, boolean fileInfoOnly) throws IOException {
        byte[] magic = new byte[MAGIC.length];
        try {
            // Fewer than four bytes means the file is too short.
            in.readFully(magic);
        } catch (EOFException e) {
            throw new IOException("not a binary logic file: too short");
        }
        for (int i = 0; i < MAGIC.length; i++)
            if (magic[i] != MAGIC[i])
                throw new IOException("not a binary logic file");
        // Only the root stops at FileInfo; readElement reads every deeper level in full.
        return readElement(in, fileInfoOnly);
    }

    private static void writeElement(DataOutputStream out, Element element) throws IOException {
        // writeUTF allows at most 65535 encoded bytes and throws UTFDataFormatException above
        // that.
        out.writeUTF(element.getName());
        List attributes = element.getAttributes();
        out.writeInt(attributes.size());
        for (Object o : attributes) {
            Attribute attribute = (Attribute) o;
            out.writeUTF(attribute.getName());
            writeText(out, attribute.getValue());
        }
        List children = element.getChildren();
        // Text is written only for elements without children, so text mixed with child elements is
        // lost.
        writeText(out, children.isEmpty() ? element.getText() : "");
        out.writeInt(children.size());
        for (Object child : children)
            writeElement(out, (Element) child);
    }

    private static Element readElement(DataInputStream in, boolean untilFileInfo) throws IOException {
        Element element = new Element(in.readUTF());
        // A negative count, which only a damaged file has, is refused before the loop.
        int attributes = readCount(in);
        for (int i = 0; i < attributes; i++) {
            String name = in.readUTF();
            element.setAttribute(name, readText(in));
        }
        String text = readText(in);
        // Empty text is not set, so an empty element reads back without a text node.
        if (text.length() > 0)
            element.setText(text);
        int children = readCount(in);
        for (int i = 0; i < children; i++) {
            Element child = readElement(in, false);
            element.addContent(child);
            // The remaining children and bytes are left unread, which is why FileInfo has to come
            // first under the root.
            if (untilFileInfo && child.getName().equals("FileInfo"))
                break;
        }
        return element;
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        // The count is in bytes, not characters: "ä" counts 2.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readText(DataInputStream in) throws IOException {
        byte[] bytes = new byte[readCount(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0)
            throw new IOException("damaged binary logic file");
        return count;
    }
}
