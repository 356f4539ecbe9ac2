/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;
import org.dom4j.Element;

/**
 * A piece of document content built by the caller and rendered into the document's XML when the
 * document is written out.
 */
public abstract class Fragment {

    /**
     * Appends this fragment as block content (paragraphs, lists, tables) to the container.
     */
    public abstract void render(Element container);

    /**
     * Renders this fragment where a paragraph is open. Block content closes the paragraph: it is
     * appended after it, and a new paragraph of the same style is opened for what follows.
     * @return the paragraph that following inline content goes into
     */
    public Element renderInline(Element paragraph) {
        Element parent = paragraph.getParent();
        render(parent);
        Element next = parent.addElement(Odf.text("p"));
        String style = paragraph.attributeValue(Odf.text("style-name"));
        if (style != null)
            next.addAttribute(Odf.text("style-name"), style);
        return next;
    }
}
