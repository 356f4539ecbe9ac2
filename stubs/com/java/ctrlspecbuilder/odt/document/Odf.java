/*
 * Part of the stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which
 * no package registry serves: the OpenDocument names its classes use.
 */
package com.java.ctrlspecbuilder.odt.document;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * OpenDocument namespaces and qualified names, and text helpers.
 */
public final class Odf {
    public static final Namespace OFFICE = Namespace.get("office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
    public static final Namespace TEXT = Namespace.get("text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0");
    public static final Namespace TABLE = Namespace.get("table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0");
    public static final Namespace STYLE = Namespace.get("style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0");

    private Odf() {
    }

    public static QName text(String name) {
        return QName.get(name, TEXT);
    }

    public static QName table(String name) {
        return QName.get(name, TABLE);
    }

    public static QName style(String name) {
        return QName.get(name, STYLE);
    }

    public static QName office(String name) {
        return QName.get(name, OFFICE);
    }

    /**
     * Appends text to an element: "\n" becomes a line break, "\t" a tab, and runs of spaces
     * text:s elements, as OpenDocument requires.
     */
    public static void appendText(Element target, String text) {
        if (text == null || text.isEmpty())
            return;
        StringBuilder run = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\t') {
                flush(target, run);
                target.addElement(c == '\n' ? text("line-break") : text("tab"));
                i++;
            } else if (c == '\r') {
                i++;
            } else if (c == ' ' && i + 1 < text.length() && text.charAt(i + 1) == ' ') {
                run.append(' ');
                int count = 0;
                i++;
                while (i < text.length() && text.charAt(i) == ' ') {
                    count++;
                    i++;
                }
                flush(target, run);
                Element s = target.addElement(text("s"));
                if (count > 1)
                    s.addAttribute(text("c"), Integer.toString(count));
            } else {
                run.append(c);
                i++;
            }
        }
        flush(target, run);
    }

    private static void flush(Element target, StringBuilder run) {
        if (run.length() > 0) {
            target.addText(run.toString());
            run.setLength(0);
        }
    }

    /**
     * @return the style or display name attribute of a style element
     */
    public static boolean hasStyleName(Element styleElement, String name) {
        return name.equals(styleElement.attributeValue(style("name")))
                || name.equals(styleElement.attributeValue(style("display-name")));
    }
}
