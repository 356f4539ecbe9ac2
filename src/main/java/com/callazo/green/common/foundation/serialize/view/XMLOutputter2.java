package com.callazo.green.common.foundation.serialize.view;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XMLOutputter that also escapes line feeds, carriage returns and tabs in attribute values, so
 * they survive reading the document back (a parser turns them into spaces otherwise).
 */
public class XMLOutputter2 extends XMLOutputter
{
    public XMLOutputter2()
    {
        super();
    }

    public XMLOutputter2(Format format)
    {
        super(format);
    }

    public String escapeAttributeEntities(String value)
    {
        // The base class has already escaped the markup characters. Only the three whitespace
        // characters are handled here.
        String escaped = super.escapeAttributeEntities(value);
        // Most values contain none of them, so the string is returned unchanged without copying.
        if (escaped.indexOf('\n') < 0 && escaped.indexOf('\r') < 0 && escaped.indexOf('\t') < 0)
        {
            return escaped;
        }
        // Some spare room for the growth. For example, one tab becomes "&#9;", which turns one
        // character into four.
        StringBuilder builder = new StringBuilder(escaped.length() + 16);
        for (int index = 0; index < escaped.length(); index++)
        {
            char character = escaped.charAt(index);
            switch (character)
            {
                case '\n':
                    // A character reference keeps the exact character. A literal one in an
                    // attribute is normalised to a space when read back.
                    builder.append("&#10;");
                    break;
                case '\r':
                    builder.append("&#13;");
                    break;
                case '\t':
                    builder.append("&#9;");
                    break;
                default:
                    builder.append(character);
            }
        }
        return builder.toString();
    }
}
