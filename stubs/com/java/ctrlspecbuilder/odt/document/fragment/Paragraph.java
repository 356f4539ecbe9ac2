/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A paragraph: its leading text ("\n" is a line break) followed by its fragments. A paragraph
 * added to another paragraph continues inside it.
 */
public class Paragraph extends Fragment implements FragmentContainer {
    private final String text;
    private final UpdateEntry updateEntry;
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    public Paragraph(String text, UpdateEntry updateEntry) {
        this.text = text == null ? "" : text;
        this.updateEntry = updateEntry;
    }

    @Override
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    public UpdateEntry getUpdateEntry() {
        return updateEntry;
    }

    @Override
    public void render(Element container) {
        renderInline(container.addElement(Odf.text("p")));
    }

    @Override
    public Element renderInline(Element paragraph) {
        Odf.appendText(paragraph, text);
        Element current = paragraph;
        for (Fragment fragment : fragments)
            current = fragment.renderInline(current);
        return current;
    }
}
