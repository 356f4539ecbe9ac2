package com.callazo.green.report.layout.util;

import java.util.Properties;

/**
 * The declarations of a CSS style text as properties, name to value: for
 * ".defaultFont { word-wrap:break-word;font-size:10pt }" the properties are word-wrap=break-word and
 * font-size=10pt. Selectors and braces are skipped, names are lower case, values trimmed; a later
 * declaration of a name replaces an earlier one.
 */
public class CssStyleParser extends Properties
{
    public CssStyleParser(String styleText)
    {
        if (styleText == null)
            return;
        StringBuilder body = new StringBuilder();
        int depth = 0;
        // Without braces, the whole text is taken as declarations, as in an inline style:
        // "color:red" gives color=red.
        boolean hasBraces = styleText.indexOf('{') >= 0;
        for (char c : styleText.toCharArray())
        {
            if (c == '{')
                depth++;
            else if (c == '}')
            {
                depth = Math.max(0, depth - 1);
                // Ends a block's last declaration even when it has no semicolon. A stray closing
                // brace never drives depth below 0.
                body.append(';');
            }
            else if (!hasBraces || depth > 0)
                body.append(c);
        }
        for (String declaration : body.toString().split(";"))
        {
            int colon = declaration.indexOf(':');
            // Skips parts that have no colon or an empty name.
            if (colon <= 0)
                continue;
            String name = declaration.substring(0, colon).trim().toLowerCase();
            String value = declaration.substring(colon + 1).trim();
            if (name.length() > 0 && value.length() > 0)
                setProperty(name, value);
        }
    }
}
