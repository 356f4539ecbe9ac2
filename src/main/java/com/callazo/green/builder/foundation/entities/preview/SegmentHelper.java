/*
 * Static helpers that turn a segment's XML children into part objects, size them, and read typed
 * values from part definitions. The value lookups share one rule: a non-empty key attribute names
 * an entry in the preview values map, and when that entry is missing, the plain attribute's
 * literal text is used instead. getNeededBufferSize and getBackgroundPart change the list passed
 * in, reordering and removing parts, so callers work with the list as it stands after these calls.
 */
package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Encapsolates methods to interact with segment definitions and their parts
 */
public class SegmentHelper
    {
    /**
     * Builds parts in document order; children the factory maps to null are dropped, and an
     * Expression contributes the parts it returns in place of itself.
     */
    static Vector getParts(Element partsBranch, HashMap previewValues, ResourceDirector resourceDirector, boolean oldStyling)
        {
        List children = partsBranch.getChildren();
        Vector partsList = new Vector();
        for (int i = 0; i < children.size(); i++)
            {
            Element child = (Element)children.get(i);
            SegmentPart part = SegmentPartFactory.getPart(child, previewValues, resourceDirector, oldStyling);
            if (part != null)
                {
                if (part instanceof Expression)
                    {
                    partsList.addAll(((Expression)part).getParts());
                    }
                else
                    {
                    partsList.add(part);
                    }
                }
            }
        return partsList;
        }

    /**
     * Measures the fixed-size parts first, then sizes the size-dependant ones against that total.
     */
    static Dimension getNeededBufferSize(Vector partsList)
        {
        Dimension neededBufferSize = new Dimension();
        Vector sizeDepenantParts = new Vector();
        for (int i = 0; i < partsList.size(); i++)
            {
            SegmentPart part = (SegmentPart)partsList.get(i);
            if (part instanceof SegmentSizeDependantPart)
                {
                sizeDepenantParts.add(part);
                }
            else
                {
                // Widths add and the tallest height wins, so parts of 10x20 and 30x15 need 40x20.
                // A PixelSpacer no taller than the running height adds its height, so a vertical
                // spacer of 5 after them gives 40x25; met first, while the height is 0, it just
                // sets the height to 5.
                Dimension previewSize = part.getRenderedSize();
                neededBufferSize.width += previewSize.width;
                if (previewSize.height > neededBufferSize.height)
                    {
                    neededBufferSize.height = previewSize.height;
                    }
                else if (part instanceof PixelSpacer)
                    {
                    neededBufferSize.height += previewSize.height;
                    }
                }
            }
        // size dependant parts are sized to the total and moved to the front so they render first
        for (int i = sizeDepenantParts.size() - 1; i >= 0; i--)
            {
            SegmentSizeDependantPart sizeDependantPart = (SegmentSizeDependantPart)sizeDepenantParts.get(i);
            // Each sees only the size of the other parts, since dependant sizes were never added
            // to the total.
            sizeDependantPart.determineRenderedSize(neededBufferSize);
            partsList.remove(sizeDependantPart);
            // Walking backwards while inserting at index 0 keeps their original order: for
            // dependants A then B, B goes in first and A lands before it, giving A, B, then the
            // rest.
            partsList.insertElementAt(sizeDependantPart, 0);
            }
        return neededBufferSize;
        }

    /**
     * An absent or non-numeric x-offset or y-offset leaves that offset at 0.
     */
    static Dimension getOffsets(Element element)
        {
        Dimension offset = new Dimension();
        Attribute x_offset = element.getAttribute(Preview.X_OFFSET_ATTRIBUTE);
        if (x_offset != null)
            {
            try
                {
                offset.width = x_offset.getIntValue();
                }
            catch (DataConversionException e)
                {
                }
            }
        Attribute y_offset = element.getAttribute(Preview.Y_OFFSET_ATTRIBUTE);
        if (y_offset != null)
            {
            try
                {
                offset.height = y_offset.getIntValue();
                }
            catch (DataConversionException e)
                {
                }
            }
        return offset;
        }

    /**
     * A Color from the values map is returned as is; any other value, including the literal
     * attribute text, is converted from its string form by Style; no value gives null.
     */
    public static java.awt.Color getColorValue(Element element, HashMap valuesMap, String valueKeyAttributeName,
                                               String valueAttributeName)
        {
        java.awt.Color colorValue;
        Object obectValue = getValue(element, valuesMap, valueKeyAttributeName, valueAttributeName);
        if (obectValue instanceof java.awt.Color)
            {
            colorValue = (java.awt.Color)obectValue;
            }
        else if (obectValue != null)
            {
            colorValue = Style.convertStringToColor(obectValue.toString());
            }
        else
            {
            colorValue = null;
            }
        return colorValue;
        }

    public static String getStringValue(Element element, HashMap valuesMap, String valueKeyAttributeName,
                                        String valueAttributeName)
        {
        String stringValue;
        Object value = getValue(element, valuesMap, valueKeyAttributeName, valueAttributeName);
        if (value != null)
            {
            stringValue = value.toString();
            }
        else
            {
            stringValue = null;
            }
        return stringValue;
        }

    /**
     * Example: if the key attribute holds label and the map has Hi under label, Hi wins; an empty
     * key attribute or a missing entry falls through to the plain attribute's text, and with
     * neither the result is null. The map is read only when the key attribute is non-empty.
     */
    public static Object getValue(Element element, HashMap valuesMap, String valueKeyAttributeName,
                                  String valueAttributeName)
        {
        Object value;
        Attribute valueKeyAttribute = null;
        valueKeyAttribute = element.getAttribute(valueKeyAttributeName);
        if (valueKeyAttribute != null && valueKeyAttribute.getValue().length() > 0)
            {
            value = valuesMap.get(valueKeyAttribute.getValue());
            if (value != null)
                {
                return value;
                }
            }
        Attribute valueAttribute = element.getAttribute(valueAttributeName);
        if (valueAttribute != null)
            {
            value = (valueAttribute.getValue());
            if (value != null)
                {
                return value;
                }
            }
        return null;
        }

    /**
     * Same lookup order as getValue, but a map entry must be an Integer for the cast to succeed,
     * and literal text that does not parse as an int gives null instead of an exception.
     */
    public static Integer getIntegerValue(Element element, HashMap valuesMap, String valueKeyAttributeName,
                                          String valueAttributeName)
        {
        Integer integerValue;
        Attribute integerKeyAttribute = null;
        integerKeyAttribute = element.getAttribute(valueKeyAttributeName);
        if (integerKeyAttribute != null && integerKeyAttribute.getValue().length() > 0)
            {
            integerValue = (Integer)valuesMap.get(integerKeyAttribute.getValue());
            if (integerValue != null)
                {
                return integerValue;
                }
            }
        Attribute integerAttribute = element.getAttribute(valueAttributeName);
        if (integerAttribute != null)
            {
            try
                {
                integerValue = new Integer(integerAttribute.getIntValue());
                return integerValue;
                }
            catch (DataConversionException e)
                {
                return null;
                }
            }
        return null;
        }

    /**
     * A map entry must be a Boolean; literal text is true only when it equals true ignoring case,
     * and an absent attribute gives false, so false is also the result when nothing is defined.
     */
    public static boolean getBooleanValue(Element element, HashMap valuesMap, String valueKeyAttributeName,
                                          String valueAttributeName)
        {
        boolean value;
        Attribute booleanKeyAttribute = null;
        booleanKeyAttribute = element.getAttribute(valueKeyAttributeName);
        if (booleanKeyAttribute != null && booleanKeyAttribute.getValue().length() > 0)
            {
            Boolean booleanValue = (Boolean)valuesMap.get(booleanKeyAttribute.getValue());
            if (booleanValue != null)
                {
                return booleanValue.booleanValue();
                }
            }
        Attribute booleanAttribute = element.getAttribute(valueAttributeName);
        if (booleanAttribute != null)
            {
            value = new Boolean(booleanAttribute.getValue()).booleanValue();
            return value;
            }
        return false;
        }

    /**
     * Favours speed over quality: no antialiasing or dithering and nearest-neighbour
     * interpolation, which gives hard pixel edges.
     */
    public static void setRenderingHints(Graphics2D g2d)
        {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        }

    /**
     * Takes the Background out of the list so the caller's loop over the remaining parts does not
     * paint it a second time; returns null when there is none.
     */
    public static Background getBackgroundPart(Vector partsList)
        {
        Background background = null;
        for (int i = 0; i < partsList.size(); i++)
            {
            SegmentPart segmentPart = (SegmentPart)partsList.get(i);
            if (segmentPart instanceof Background)
                {
                background = (Background)segmentPart;
                partsList.remove(background);
                }
            }
        return background;
        }
    }
