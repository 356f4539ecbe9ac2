/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;
import org.dom4j.Element;

/**
 * Marks placed in front of text.
 */
public class Markers {

    /**
     * Puts the text it marks into the document's table of contents at an outline level.
     */
    public static class TableOfContentsMark {
        private final int level;

        public TableOfContentsMark(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Adds a table-of-contents mark for the text to the paragraph.
         */
        public void render(Element paragraph, String text) {
            Element mark = paragraph.addElement(Odf.text("toc-mark"));
            mark.addAttribute(Odf.text("string-value"), text == null ? "" : text);
            mark.addAttribute(Odf.text("outline-level"), Integer.toString(level));
        }
    }
}
