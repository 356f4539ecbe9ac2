/*
 * Chooses a DecoratorFormatter by format name, read either from a JDOM element's "format"
 * attribute or from a plain string. Text, decimal, integer and time requests all return single
 * static instances shared by every caller. Each binary request builds a new
 * BinaryDecoratorFormatter because it carries its own true and false paths. An unrecognised name
 * prints a message and returns null.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.formats;

import com.callazo.logicbuilder.foundation.PathFactory;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class DecoratorFormatFactory
{
    /**
     * These instances are shared by every decorator configured through this factory, so they must
     * not hold per-decorator settings.
     */
    private static TextDecoratorFormatter textDecoratorFormatter = new TextDecoratorFormatter();
    private static TimeDecoratorFormatter timeDecoratorFormatter = new TimeDecoratorFormatter();
    private static DecimalDecoratorFormatter decimalDecoratorFormatter = new DecimalDecoratorFormatter();
    private static IntegerDecoratorFormatter integerDecoratorFormatter = new IntegerDecoratorFormatter();

    public static DecoratorFormatter create(Element element)
    {
        // A missing attribute is treated the same as "text".
        String format = element.getAttributeValue("format");
        if (format == null || format.equals("text"))
            return textDecoratorFormatter;
        else if (format.equals("decimal"))
            return decimalDecoratorFormatter;
        else if (format.equals("integer"))
            return integerDecoratorFormatter;
        else if (format.equals("time"))
            return timeDecoratorFormatter;
        else if (format.equals("binary"))
            return createBinaryFormatter(element);

        System.out.println("Unknown variable text format: " + format);
        return null;
    }

	/*
	 * Used by Microblock Builder where we have an arbitrary block glyph file. Dont know what the binary paths are for the true/false values
	 * so we set them to blank paths. The binary paths can be edited later by opening the circuit shape.
	 */
    public static DecoratorFormatter createForMicroblockBuilder(String format)
    {
        if (format == null || format.equals("text"))
            return textDecoratorFormatter;
        else if (format.equals("decimal"))
            return decimalDecoratorFormatter;
        else if (format.equals("integer"))
            return integerDecoratorFormatter;
        else if (format.equals("time"))
            return timeDecoratorFormatter;
        else if (format.equals("binary"))
            return new BinaryDecoratorFormatter(PathFactory.createPropertyPath(""),PathFactory.createPropertyPath(""));

        System.out.println("Unknown variable text format: " + format);
        return null;
    }

    /**
     * Reads every "variable" child. A value of "true" sets the true path, and any other value sets
     * the false path, so a later child of the same kind overwrites an earlier one. A kind with no
     * child leaves its path null. A child without a value attribute makes value.equals throw a
     * NullPointerException.
     */
    private static DecoratorFormatter createBinaryFormatter(Element element)
    {
        Path truePath = null;
        Path falsePath = null;

        Iterator iterator = element.getChildren("variable").iterator();
        while (iterator.hasNext())
        {
            Element textElement = (Element) iterator.next();
            String value = textElement.getAttributeValue("value");
            if (value.equals("true"))
            {
                String target = textElement.getAttributeValue("target-path");
                String property = textElement.getAttributeValue("target-attribute");
                truePath = new PathInstance(target, property);
            }
            else
            {
                String target = textElement.getAttributeValue("target-path");
                String property = textElement.getAttributeValue("target-attribute");
                falsePath = new PathInstance(target, property);
            }
        }

        return new BinaryDecoratorFormatter(truePath, falsePath);
    }

    public static TextDecoratorFormatter getDefaultDecoratorFormatter() {
        return textDecoratorFormatter;
    }


	/*
    This method gets all formats, including binary. The binary format gets blank true and false paths.
  */
    public static List getAllFormats()
    {
        // Builds a fresh list on each call, in the order text, time, decimal, integer, binary. The
        // binary entry is a new instance every time.
        List list = new ArrayList();

        list.add(textDecoratorFormatter);
        list.add(timeDecoratorFormatter);
        list.add(decimalDecoratorFormatter);
        list.add(integerDecoratorFormatter);
        list.add(new BinaryDecoratorFormatter(new PathInstance("",""),new PathInstance("","")));

        return list;
    }
}
