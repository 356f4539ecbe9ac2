/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment.list;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.fragment.Fragment;
import com.java.ctrlspecbuilder.odt.document.fragment.FragmentContainer;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers;
import org.dom4j.Element;

import java.util.ArrayList;

/**
 * A list (text:list) in the style of a list template. Fragments added to the list itself go under
 * its last row, so a nested list follows the row it belongs to.
 */
public class List extends Fragment implements FragmentContainer {
    private final ListTemplate template;
    private final boolean restartNumbering;
    private boolean continueNumbering;
    private final java.util.List<ListRow> rows = new ArrayList<ListRow>();

    public List(ListTemplate template) {
        this(template, false);
    }

    /**
     * @param restartNumbering true to number this list from 1 whatever came before
     */
    public List(ListTemplate template, boolean restartNumbering) {
        this.template = template;
        this.restartNumbering = restartNumbering;
    }

    /**
     * @param continueNumbering true to go on from the numbering of the previous list of the style
     */
    public void continueNumbering(boolean continueNumbering) {
        this.continueNumbering = continueNumbering;
    }

    public ListRow addRow() {
        return addRow(null, null);
    }

    public ListRow addRow(String text) {
        return addRow(text, null);
    }

    public ListRow addRow(String text, Markers.TableOfContentsMark mark) {
        ListRow row = new ListRow(text, mark);
        rows.add(row);
        return row;
    }

    @Override
    public void addFragment(Fragment fragment) {
        if (rows.isEmpty())
            addRow();
        rows.get(rows.size() - 1).addFragment(fragment);
    }

    @Override
    public void render(Element container) {
        Element list = container.addElement(Odf.text("list"));
        if (template.getListStyleName() != null)
            list.addAttribute(Odf.text("style-name"), template.getListStyleName());
        if (continueNumbering && !restartNumbering)
            list.addAttribute(Odf.text("continue-numbering"), "true");
        for (ListRow row : rows)
            row.render(list, template.getParagraphStyleName());
    }
}
