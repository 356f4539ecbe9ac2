/*
 * Reads a logic file's source.xml into the pieces a read-only drawing needs. getPropertiesFromFile
 * finds and parses the entry, then, if asked, read walks every element depth-first: figure
 * elements go to readFigure, which sorts them by type into rectangle, text and line lists, and
 * label elements become Labels whose text getLabelText picks by locale. The four lists belong to
 * the instance, are filled only during that call and are handed out afterwards as unmodifiable
 * views. Without readGraphics the call only proves the entry exists and parses, and all lists stay
 * empty.
 */
package com.callazo.green.common.foundation;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The drawing of a logic (equipment) file as far as a read-only view needs it: its rectangle, line
 * and text figures and its input/output labels, read from the file's "source.xml" entry.
 */
public class LogicBuilderInfo
{
    public static final String SOURCE_ENTRY = "source.xml";

    /**
     * The file cannot be read as a logic file.
     */
    public static class InvalidLogicFileException extends Exception
    {
        public InvalidLogicFileException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * A rectangle figure.
     */
    public static class RectangleFigure
    {
        /**
         * Coordinates and sizes come straight from attributes, 0 where an attribute is missing.
         */
        private final int x, y, width, height;

        public RectangleFigure(int x, int y, int width, int height)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }

    /**
     * A text figure.
     */
    public static class TextFigure extends RectangleFigure
    {
        private final String text;

        public TextFigure(int x, int y, int width, int height, String text)
        {
            super(x, y, width, height);
            this.text = text;
        }

        public String getText() { return text; }
    }

    /**
     * A line figure, by its first two joints.
     */
    public static class LineFigure
    {
        /**
         * Points of the first two JOINT children; further joints are not kept.
         */
        private final int x1, y1, x2, y2;

        public LineFigure(int x1, int y1, int x2, int y2)
        {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public int getX1() { return x1; }
        public int getY1() { return y1; }
        public int getX2() { return x2; }
        public int getY2() { return y2; }

        public boolean isHorizontal()
        {
            // Only the y values are compared, so a zero-length line also counts as horizontal.
            return y1 == y2;
        }
    }

    /**
     * An input or output label at its junction point.
     */
    public static class Label
    {
        private final String text;
        private final boolean input;
        private final int x, y;

        public Label(String text, boolean input, int x, int y)
        {
            this.text = text;
            this.input = input;
            this.x = x;
            this.y = y;
        }

        public String getText() { return text; }
        public boolean isInput() { return input; }
        public int getX() { return x; }
        public int getY() { return y; }
    }

    /**
     * Filled in document order by read and not changed after getPropertiesFromFile returns.
     */
    private final List<RectangleFigure> rectangleFigures = new ArrayList<RectangleFigure>();
    private final List<LineFigure> lineFigures = new ArrayList<LineFigure>();
    private final List<TextFigure> textFigures = new ArrayList<TextFigure>();
    private final List<Label> labels = new ArrayList<Label>();

    /**
     * Instances come only from getPropertiesFromFile, so the lists are filled in no other way.
     */
    private LogicBuilderInfo()
    {
    }

    /**
     * @param locale language of the label texts (else the first text, else the label's name)
     * @param readGraphics whether to read the figures and labels; else the file is only checked
     * @throws InvalidLogicFileException if the file has no readable source entry
     */
    public static LogicBuilderInfo getPropertiesFromFile(File file, Locale locale, boolean readGraphics) throws InvalidLogicFileException
    {
        try (ZipFile zipFile = new ZipFile(file))
        {
            ZipEntry sourceEntry = null;
            // The first entry in archive order that is source.xml or ends in "/source.xml" is
            // used; later matches are ignored.
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements() && sourceEntry == null; )
            {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals(SOURCE_ENTRY) || entry.getName().endsWith("/" + SOURCE_ENTRY))
                {
                    sourceEntry = entry;
                }
            }
            if (sourceEntry == null)
            {
                throw new InvalidLogicFileException("No " + SOURCE_ENTRY + " in " + file, null);
            }
            // Declared outside the inner try so the stream closes before the tree is walked, while
            // the archive stays open until the method ends.
            Document document;
            try (InputStream in = zipFile.getInputStream(sourceEntry))
            {
                SAXBuilder builder = new SAXBuilder();
                // External entities are turned off so the parser does not fetch outside content.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                document = builder.build(in);
            }
            LogicBuilderInfo info = new LogicBuilderInfo();
            // With readGraphics false the parse has still happened, so a malformed entry still
            // throws, but no figures or labels are collected.
            if (readGraphics)
            {
                info.read(document.getRootElement(), locale);
            }
            return info;
        }
        catch (IOException | JDOMException | NumberFormatException e)
        {
            // NumberFormatException comes from getInt when a coordinate is not an integer, so one
            // bad number fails the whole file instead of skipping one figure.
            throw new InvalidLogicFileException("Cannot read logic file " + file, e);
        }
    }

    private static int getInt(Element element, String attribute)
    {
        String value = element.getAttributeValue(attribute);
        // Missing means 0; the value is trimmed first, so " 12 " gives 12, but "12.5" throws.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    private void read(Element element, Locale locale)
    {
        // Children of figures and labels are visited too, so a figure nested anywhere, even inside
        // another figure, is collected.
        if (element.getName().equals("figure"))
        {
            readFigure(element);
        }
        else if (element.getName().equals("label"))
        {
            // The label counts as input only when is_input is exactly "true"; any other value or
            // none makes it an output.
            labels.add(new Label(getLabelText(element, locale), "true".equals(element.getAttributeValue("is_input")), getInt(element, "x"), getInt(element, "y")));
        }
        for (Iterator i = element.getChildren().iterator(); i.hasNext(); )
        {
            read((Element) i.next(), locale);
        }
    }

    private void readFigure(Element element)
    {
        String type = element.getAttributeValue("type");
        // All four numbers are parsed before the type is checked, so a bad number fails even for a
        // figure of an unknown type, which is otherwise ignored.
        int x = getInt(element, "x");
        int y = getInt(element, "y");
        int width = getInt(element, "width");
        int height = getInt(element, "height");
        if ("rectangle".equals(type))
        {
            rectangleFigures.add(new RectangleFigure(x, y, width, height));
        }
        else if ("text".equals(type))
        {
            String text = element.getAttributeValue("text");
            // A missing text attribute becomes an empty string so getText never returns null.
            textFigures.add(new TextFigure(x, y, width, height, text == null ? "" : text));
        }
        else if ("line".equals(type))
        {
            List joints = element.getChildren("JOINT");
            // A line with fewer than two joints has no segment to draw and is dropped without
            // error.
            if (joints.size() >= 2)
            {
                Element first = (Element) joints.get(0);
                Element second = (Element) joints.get(1);
                lineFigures.add(new LineFigure(getInt(first, "x"), getInt(first, "y"), getInt(second, "x"), getInt(second, "y")));
            }
        }
    }

    private static String getLabelText(Element label, Locale locale)
    {
        String first = null;
        for (Iterator i = label.getChildren("locale").iterator(); i.hasNext(); )
        {
            Element name = (Element) i.next();
            String value = name.getAttributeValue("value");
            // A child matches only by language code, e.g. "de" for any German locale whatever its
            // country, and only if it has a value; the first match returns at once.
            if (locale != null && locale.getLanguage().equals(name.getAttributeValue("locale")) && value != null)
            {
                return value;
            }
            // Keeps the first non-null value met, since a null value leaves first unset and the
            // next child is tried.
            if (first == null)
            {
                first = value;
            }
        }
        if (first != null)
        {
            return first;
        }
        // With no usable locale texts the label's reference name is shown, else an empty string.
        String reference = label.getAttributeValue("reference-name");
        return reference == null ? "" : reference;
    }

    public List<RectangleFigure> getRectangleFigures()
    {
        // Callers get a read-only view; trying to change it throws UnsupportedOperationException.
        return Collections.unmodifiableList(rectangleFigures);
    }

    public List<LineFigure> getLineFigures()
    {
        return Collections.unmodifiableList(lineFigures);
    }

    public List<TextFigure> getTextFigures()
    {
        return Collections.unmodifiableList(textFigures);
    }

    public List<Label> getLabels()
    {
        return Collections.unmodifiableList(labels);
    }
}
