/*
 * Static helpers that convert points, integers, booleans, colours, English text and link fields to
 * and from JDOM elements in the CJVSerializer.XMLNS namespace. The readers and writers come in
 * pairs that use the same tag and attribute names. For example, points use "x-position" and
 * "y-position", and text uses an "inline-text" element with a "variant" child. The writers skip
 * null values, and the matching readers return null or leave the target unchanged when the element
 * or attribute is absent.
 */
package com.callazo.green.builder.foundation.association.serialization;

import com.callazo.green.builder.common.MultilingualString;
import com.callazo.green.builder.foundation.association.IdCounter;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import java.awt.Color;
import java.awt.Point;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jdom.Element;

public class SerializationUtility
{
    /**
     * A null element gives null. An element without both coordinates makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static Point readPoint(Element pointElement)
    {
        if(pointElement == null)
            return null;

        int x = getAttributeAsInteger(pointElement, "x-position");
        int y = getAttributeAsInteger(pointElement, "y-position");
        return new Point(x, y);
    }

    /**
     * A null parent gives an empty list. Only direct children with the given tag are read, in
     * document order.
     */
    public static List<Point> readInPointList(Element pointListElement, String soughtTagName)
    {
        List<Point> joints = new Vector<Point>();
        if(pointListElement != null)
        {
            Iterator iterator = pointListElement.getChildren(soughtTagName, CJVSerializer.XMLNS).iterator();
            while(iterator.hasNext())
            {
                Element jointElement = (Element) iterator.next();
                Point joint = readPoint(jointElement);
                joints.add(joint);
            }
        }

        return joints;
    }

    public static void setAttributeToInteger(Element element, String attribute, int value)
    {
        element.setAttribute(attribute, Integer.toString(value));
    }

    public static void setAttributeToBoolean(Element element, String attribute, boolean value)
    {
        element.setAttribute(attribute, value ? "true" : "false");
    }

    /**
     * A missing attribute reaches Integer.parseInt as null and throws NumberFormatException.
     */
    public static int getAttributeAsInteger(Element element, String attribute)
    {
        String stringValue = element.getAttributeValue(attribute);
        return  Integer.parseInt(stringValue);
    }

    /**
     * Boolean(String) is true only for "true", in any letter case. A missing attribute or any
     * other text gives false.
     */
    public static boolean getAttributeAsBoolean(Element element, String attribute)
    {
        String stringValue = element.getAttributeValue(attribute);
        return  new Boolean(stringValue).booleanValue();
    }

    public static Color readColorAttribute(Element element, String attributeName)
    {
        // A missing attribute means no colour, which is kept distinct from black by returning
        // null.
        if(element.getAttribute(attributeName) == null)
            return null;

        String hexColor = element.getAttributeValue(attributeName);
        return convertHexToColor(hexColor);
    }

    /**
     * The "0x" prefix is optional, so "0xff0000" and "ff0000" both parse to 16711680, which is
     * opaque red. Color(int) ignores alpha bits.
     */
    public static Color convertHexToColor(String hexColor)
    {
        if(hexColor.startsWith("0x"))
            hexColor = hexColor.substring(2);
        int rgb = Integer.parseInt(hexColor, 16);
        return new Color(rgb);
    }

    /**
     * Only the English variant is stored into multilingualString. Without an inline-text child,
     * the string is left untouched and null is returned.
     */
    public static Element readInMultipleLines(Element parent, MultilingualString multilingualString)
    {
        Element inlineTextElement = parent.getChild("inline-text", CJVSerializer.XMLNS);
        if(inlineTextElement == null)
            return null;
        Element child = inlineTextElement.getChild("variant", CJVSerializer.XMLNS);
        multilingualString.setText(child.getText(), Locale.ENGLISH);
        return inlineTextElement;
    }

    public static void writeOutPointChild(Element parent, String tagName, Point point)
    {
        // A null point writes no child, so a later read finds no element and readPoint returns
        // null.
        if(point == null)
            return;

        Element pointElement = new Element(tagName, CJVSerializer.XMLNS);
        parent.getChildren().add(pointElement);

        setAttributeToInteger(pointElement, "x-position", point.x);
        setAttributeToInteger(pointElement, "y-position", point.y);
    }

    /**
     * The list element is added even for an empty list, and null points inside it are skipped.
     */
    public static Element writeOutPointList(Element parent, String pointListTagName, List points, String pointTagName)
    {
        Element pointsParent = new Element(pointListTagName, CJVSerializer.XMLNS);
        parent.getChildren().add(pointsParent);
        Iterator iterator = points.iterator();
        while(iterator.hasNext())
        {
            Point point = (Point) iterator.next();
            writeOutPointChild(pointsParent, pointTagName, point);
        }
        return pointsParent;
    }

    public static void writeColorAttribute(Element element, String attributeName, Color value)
    {
        if(value == null)
            return;

        String hexColor = convertColorToHex(value);
        element.setAttribute(attributeName, hexColor);
    }

    /**
     * Alpha is masked off and the hex digits are not zero-padded, so green (0,255,0) becomes
     * "0xff00". convertHexToColor reads that back as the same colour.
     */
    public static String convertColorToHex(Color color)
    {
        long rgb = (0xffffff & color.getRGB());
        return  "0x" + Long.toHexString(rgb);
    }

    /**
     * Null text writes nothing and returns null. Otherwise only the English text is written, under
     * an id built from the map name and the counter's next value.
     */
    public static Element writeOutMultipleLines(Element parent, String mapName, MultilingualString multilineText, IdCounter idCounter)
    {
        if(multilineText == null)
            return null;

        Element inlineTextElement = new Element("inline-text",CJVSerializer.XMLNS);
        parent.addContent(inlineTextElement);

        inlineTextElement.setAttribute("id", mapName + "_color_map_inline_text_" + idCounter.getAndIncrement());

        writeOutSingleLanguageText(multilineText, Locale.ENGLISH, inlineTextElement);
        return inlineTextElement;
    }

    private static void writeOutSingleLanguageText(MultilingualString multilineText, Locale locale, Element parent)
    {
        Element variantElement = new Element("variant", CJVSerializer.XMLNS);
        parent.addContent(variantElement);
        variantElement.setAttribute("lang", locale.toString());
        // The length attribute holds the English text's character count, so "Hi" gives "2".
        variantElement.setAttribute("length", String.valueOf(multilineText.getText(locale).length()));
        variantElement.setText(multilineText.getText(locale));
    }

    /**
     * An attribute is written only when its field has non-blank text. Null, empty and
     * whitespace-only fields leave no attribute.
     */
    public static void writeOutLinkInformation(Element element, ImageAssociationWithNode association)
    {
        if(!isFieldEmpty(association.getAction()))
            element.setAttribute("action", association.getAction());
        if(!isFieldEmpty(association.getActionCategory()))
            element.setAttribute("action-category", association.getActionCategory());
        if(!isFieldEmpty(association.getInstance()))
            element.setAttribute("instance", association.getInstance());
        if(!isFieldEmpty(association.getFacet()))
            element.setAttribute("facet", association.getFacet());
    }

    private static boolean isFieldEmpty(String s)
    {
        if(s == null)
            return true;
        if(s.equals(""))
            return true;
        if(s.trim().equals(""))
            return true;
        return false;
    }

    /**
     * Missing or empty attributes leave the association's current values in place. Whitespace-only
     * values would be set, though writeOutLinkInformation never writes them.
     */
    public static void readInLinkInformation(Element element, ImageAssociationWithNode association)
    {
        String action = element.getAttributeValue("action");
        if(action != null && (!action.equals("")))
            association.setAction(element.getAttributeValue("action"));

        String actionCategory = element.getAttributeValue("action-category");
        if(actionCategory != null && (!actionCategory.equals("")))
            association.setActionCategory(actionCategory);

        String instance = element.getAttributeValue("instance");
        if(instance != null && (!instance.equals("")))
            association.setInstance(instance);

        String facet = element.getAttributeValue("facet");
        if(facet != null && (!facet.equals("")))
            association.setFacet(facet);
    }
}
