package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Converts between the resource-base XML documents (sections of translation elements, each with
 * a note and a variant) and the MessageFormat texts the properties resources hold. In a variant,
 * {@code <x id="n"/>} stands for the argument {n}, {@code <br/>} for a line break and
 * {@code <nbsp/>} for a non-breaking space.
 */
public class ResourcePropertyXMLConverter
{
    /**
     * Only plain numbered arguments like {0} or {12} become x elements. "{0,number}" or "{name}"
     * stay text.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\\{(\\d+)\\}");

    /**
     * @return the file's name without its extension
     */
    public static String getFileNameSansExtension(File file)
    {
        return LocaleSuffixHelper.getFileNameMinusExtension(file.getName());
    }

    /**
     * @param name name of the resource file, without extension, used as language code when none is
     *        given
     * @param languageCode language of the document, may be null
     * @return an empty resource-base document
     */
    public static Document generateDocument(String name, String languageCode)
    {
        Element root = new Element(ResourceConstants.RESOURCE_BASE, ResourceConstants.NAMESPACE);
        root.setAttribute(ResourceConstants.VERSION, ResourceConstants.VERSION_1);
        // Without a language code, the file name goes into the lang attribute, e.g. "texts_de".
        root.setAttribute(ResourceConstants.LANG, languageCode != null ? languageCode : name);
        return new Document(root);
    }

    /**
     * @return the variant's content as a MessageFormat text
     */
    public static String convertTMXVariantToMessageFormat(Element variantElement)
    {
        StringBuilder text = new StringBuilder();
        for (Object content : variantElement.getContent())
        {
            if (content instanceof Text)
            {
                text.append(((Text) content).getText());
            }
            else if (content instanceof Element)
            {
                Element element = (Element) content;
                String name = element.getName();
                // Both x and param read back as {id}. Writing always uses x.
                if (name.equals(ResourceConstants.X) || name.equals(ResourceConstants.PARAM))
                {
                    text.append('{').append(element.getAttributeValue(ResourceConstants.ID)).append('}');
                }
                else if (name.equals(ResourceConstants.LINE_BREAK))
                {
                    text.append('\n');
                }
                else if (name.equals(ResourceConstants.NON_BREAKING_SPACE))
                {
                    text.append('\u00a0');
                }
                else
                {
                    // An unknown element is unwrapped: its content is kept and its tag is dropped.
                    text.append(convertTMXVariantToMessageFormat(element));
                }
            }
        }
        return text.toString();
    }

    /**
     * Appends a new translation element to the section.
     *
     * @return the new element
     */
    public static Element addTranslationElement(Element sectionElement, String key, String text, String note)
    {
        Element translation = new Element(ResourceConstants.TRANSLATION, ResourceConstants.NAMESPACE);
        sectionElement.addContent(translation);
        return setTranslationElement(translation, key, text, note);
    }

    /**
     * Rewrites the translation element's key, note and variant.
     *
     * @return the element
     */
    public static Element setTranslationElement(Element translationElement, String key, String text, String note)
    {
        // Clears the note and variant, but not the attributes. The key is overwritten, and any
        // other attribute stays.
        translationElement.removeContent();
        translationElement.setAttribute(ResourceConstants.KEY, key);
        // A null or empty note writes no note element at all.
        if (note != null && note.length() > 0)
        {
            Element noteElement = new Element(ResourceConstants.NOTE, ResourceConstants.NAMESPACE);
            noteElement.setText(note);
            translationElement.addContent(noteElement);
        }
        Element variant = new Element(ResourceConstants.VARIANT, ResourceConstants.NAMESPACE);
        // A null text is written as an empty variant, so it reads back as "".
        addMessageFormatContent(variant, text == null ? "" : text);
        translationElement.addContent(variant);
        return translationElement;
    }

    private static void addMessageFormatContent(Element variant, String text)
    {
        StringBuilder plain = new StringBuilder();
        int index = 0;
        Matcher matcher = ARGUMENT.matcher(text);
        while (index < text.length())
        {
            char character = text.charAt(index);
            // find scans forward from index, and the start check makes sure the match begins here.
            // So "{a}{0}" keeps "{a}" as text, and only "{0}" becomes an element.
            if (character == '{' && matcher.find(index) && matcher.start() == index)
            {
                flush(variant, plain);
                Element argument = new Element(ResourceConstants.X, ResourceConstants.NAMESPACE);
                argument.setAttribute(ResourceConstants.ID, matcher.group(1));
                variant.addContent(argument);
                index = matcher.end();
                continue;
            }
            // Line breaks and non-breaking spaces become elements so XML whitespace handling
            // cannot lose them. "Hi {0}\nBye" gives the text "Hi ", x 0, br and the text "Bye",
            // and convertTMXVariantToMessageFormat reads that back unchanged.
            if (character == '\n' || character == '\u00a0')
            {
                flush(variant, plain);
                variant.addContent(new Element(character == '\n' ? ResourceConstants.LINE_BREAK : ResourceConstants.NON_BREAKING_SPACE, ResourceConstants.NAMESPACE));
            }
            else
            {
                plain.append(character);
            }
            index++;
        }
        flush(variant, plain);
    }

    /**
     * Merges each run of plain characters into one Text. An empty run adds nothing.
     */
    private static void flush(Element variant, StringBuilder plain)
    {
        if (plain.length() > 0)
        {
            variant.addContent((Content) new Text(plain.toString()));
            plain.setLength(0);
        }
    }

    /**
     * Writes the document to the file, with its text kept as is, in UTF-8.
     *
     * @return false if it could not be written (the problem is printed)
     */
    public static boolean writeOutXMLResults(Document document, File file)
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            // Raw format writes text exactly as held. A pretty format would indent and so change
            // variant text on the next read.
            new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8")).output(document, out);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
