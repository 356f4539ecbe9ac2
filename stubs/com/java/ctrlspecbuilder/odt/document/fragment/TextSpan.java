/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;
import org.dom4j.Element;

/**
 * A run of text inside a paragraph; "\n" becomes a line break.
 */
public class TextSpan extends Fragment {
    private final String text;
    private final UpdateEntry updateEntry;

    public TextSpan(String text, UpdateEntry updateEntry) {
        this.text = text == null ? "" : text;
        this.updateEntry = updateEntry;
    }

    public String getText() {
        return text;
    }

    public UpdateEntry getUpdateEntry() {
        return updateEntry;
    }

    @Override
    public void render(Element container) {
        Odf.appendText(container.addElement(Odf.text("p")), text);
    }

    @Override
    public Element renderInline(Element paragraph) {
        Odf.appendText(paragraph, text);
        return paragraph;
    }
}
