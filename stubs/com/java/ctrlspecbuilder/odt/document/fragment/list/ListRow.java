/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment.list;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.fragment.Fragment;
import com.java.ctrlspecbuilder.odt.document.fragment.FragmentContainer;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers;
import com.java.ctrlspecbuilder.odt.document.fragment.Paragraph;
import com.java.ctrlspecbuilder.odt.document.fragment.TextSpan;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of a list: its text (with an optional table-of-contents mark) and the fragments under
 * it (paragraphs, nested lists, tables).
 */
public class ListRow implements FragmentContainer {
    private final String text;
    private final Markers.TableOfContentsMark mark;
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    ListRow(String text, Markers.TableOfContentsMark mark) {
        this.text = text;
        this.mark = mark;
    }

    public String getText() {
        return text;
    }

    @Override
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    void render(Element list, String paragraphStyle) {
        Element item = list.addElement(Odf.text("list-item"));
        Element paragraph = null;
        if (text != null || mark != null || fragments.isEmpty() || fragments.get(0) instanceof TextSpan) {
            paragraph = newParagraph(item, paragraphStyle);
            if (mark != null)
                mark.render(paragraph, text);
            Odf.appendText(paragraph, text);
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof TextSpan) {
                if (paragraph == null)
                    paragraph = newParagraph(item, paragraphStyle);
                paragraph = fragment.renderInline(paragraph);
            } else if (fragment instanceof Paragraph) {
                Element p = newParagraph(item, paragraphStyle);
                paragraph = fragment.renderInline(p);
            } else {
                fragment.render(item);
                paragraph = null;
            }
        }
    }

    private static Element newParagraph(Element item, String paragraphStyle) {
        Element paragraph = item.addElement(Odf.text("p"));
        if (paragraphStyle != null)
            paragraph.addAttribute(Odf.text("style-name"), paragraphStyle);
        return paragraph;
    }
}
