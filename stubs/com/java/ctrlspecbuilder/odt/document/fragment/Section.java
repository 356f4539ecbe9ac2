/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A named section (text:section) of the template; fragments added to it are appended to its end
 * when the document is written out.
 */
public class Section implements FragmentContainer {
    private final String name;
    private final Element element;
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    public Section(String name, Element element) {
        this.name = name;
        this.element = element;
    }

    public String getName() {
        return name;
    }

    @Override
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    /**
     * Renders the added fragments into the section (once).
     */
    public void apply() {
        for (Fragment fragment : fragments)
            fragment.render(element);
        fragments.clear();
    }
}
